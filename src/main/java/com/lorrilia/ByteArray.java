/*
 * Holds one byte array by reference, reading or writing single bytes in it or handing back the
 * same array; out-of-range indexes throw from the array itself.
 */
package com.lorrilia;

/**
 * A simple wrapper class for a byte array.
 * 
 */
public class ByteArray {
    
    private byte[] byteArray;
    
    public ByteArray(byte[] byteArray) {
        
        this.byteArray = byteArray;
    }
    
    public byte get(int i) {
        
        return byteArray[i];
    }
    
    public void set(int i, byte b) {
        
        byteArray[i] = b;
    }
    
    public byte[] getByteArray() {
        
        return byteArray;
    }
}
