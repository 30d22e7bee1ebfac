/*
 * Exposes FTP upload and download by handing each request to a background ThreadWorker started in
 * the constructor. Requests and answers travel through one SynchronousQueue: call packs the method
 * name and arguments into a map, puts it on the queue, then takes the reply from the same queue.
 * destroy interrupts the worker.
 */
package ftp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.SynchronousQueue;

import javax.swing.JApplet;

public class JABFTPApplet extends JApplet {

    private ThreadWorker myThreadWorker;


    /**
     * Carries requests to the worker and results back; a SynchronousQueue hands each item straight
     * from putter to taker, so every put blocks until the other side takes it.
     */
    private SynchronousQueue myQueue = new SynchronousQueue();

    // Constructors ==========================================================
    public JABFTPApplet() {

        myThreadWorker = new ThreadWorker(myQueue);
        myThreadWorker.start();               // start the ThreadWorker

    }

    // Instance methods ======================================================
    public boolean putFile(String host, String username, String password, String remoteFilename, String localFilename) {
        // A null result means call was interrupted while waiting, and it is reported as a failed
        // transfer.
        Object result = call("putFile", host, username, password, remoteFilename, localFilename);
        if (result == null) {
            return false;
        }
        return (Boolean) result;
    }

    public boolean getFile(String host, String username, String password, String remoteFilename, String localFilename, boolean isBinary) {

        // isBinary is autoboxed here, and the worker reads it back at index 5.
        Object result = call("getFile", host, username, password, remoteFilename, localFilename, isBinary);

        if (result == null) {
            return false;
        }

        return (Boolean) result;
    }

    @Override
    public void destroy() {
        myThreadWorker.interrupt();           // stop the ThreadWorker with the applet
    }

    private synchronized Object call(String call, Object... params) {     // thread work request processed "synchronously", one call at a time                                                        
        // The argument order must match the indexes that ThreadWorker.putFile and getFile read.
        ArrayList args = new ArrayList();
        for (int i = 0; i < params.length; i++) {
            args.add(params[i]);
        }

        HashMap hm = new HashMap();
        // These two keys are the ones the worker's run loop reads.
        hm.put("call", call);
        hm.put("args", args);

        try {
            myQueue.put(hm);
        } catch (InterruptedException e) {
            return null;
        }
        try {
            return myQueue.take();     // waits for the transfer's answer, however long it takes
        } catch (InterruptedException e) {
            return null;
        }
    }

}
