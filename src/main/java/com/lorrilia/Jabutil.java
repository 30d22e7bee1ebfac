/*
 * Exposes desktop utilities to the page as public methods of an applet: password prompts, beeps,
 * Base64 conversion, HTTP requests, file checks, downloads, reachability tests, waits and cursor
 * changes. Most methods first call getRegistered() and return null, false or nothing when it is
 * false. They then pass a method name and arguments to threadCommunicator.invokeMethod and turn a
 * null result into a method-specific default. ping, waitFor, getJavaVersion and the cursor methods
 * do their work directly in this class.
 */
package com.lorrilia;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Jabutil extends JABApplet {

   public Jabutil()
   {
	 version = "04.001.0042";
   }
  
   //begin jab applet code
   
   public void init()
   {
	     super.init();
	     
   }
   
   public void working()
   {      
	   // The wait cursor goes on the nearest enclosing Frame, which is found by walking up the
	   // parent containers.
	   Component frame = getParent();
	   while (!(frame instanceof Frame) && (frame != null))
	      frame = frame.getParent();
	   Frame jf = (Frame)frame;
	   jf.setCursor(new Cursor(Cursor.WAIT_CURSOR));
   }
   public String promptForPassword(String question, String title){
	     if (getRegistered() == false)
	         return null;
	     // The result is cast to String, so a null result from the communicator is passed on as
	     // null.
	     return (String)threadCommunicator.invokeMethod("promptForPassword", this, question, title);
   }
   public void beep(){
	     if (getRegistered() == false)
	         return ;
	     threadCommunicator.invokeMethod("beep");
   }
   public void notWorking()
   {
       if (getRegistered() == false)
        return ;
	   Component frame = getParent();
	   while (!(frame instanceof Frame) && (frame != null))
	      frame = frame.getParent();
	   if (frame != null)
	      frame.setCursor(Cursor.getDefaultCursor());
	   // Both the enclosing frame and the applet itself are reset, because either one may be
	   // showing the wait cursor.
	   this.setCursor(Cursor.getDefaultCursor());
   }
   
   public String getJavaVersion(){
	   return System.getProperty("java.version");
   }
   
   public boolean isFileInUse(String filenameAndPath){
        if (getRegistered() == false) return false;
        Boolean returnVal = (Boolean)threadCommunicator.invokeMethod("isFileInUse",
                                                                     filenameAndPath);
        // A null result is reported as true, so an unknown state counts as the file being in use.
        if (returnVal == null) return true;
        return returnVal.booleanValue();
  }
  
  public String base64EncodeString(String content){
        if (getRegistered() == false) return null;
        return (String)threadCommunicator.invokeMethod("base64EncodeString",content);
  }
  
  public String decodeBase64String(String content){
     if (getRegistered() == false) return null;
        return (String)threadCommunicator.invokeMethod("decodeBase64String",content);
  }
  
  public String sendGetRequest(String passedUrl)
  {
	 if (getRegistered() == false) return null;
	  Object check = threadCommunicator.invokeMethod("sendGetRequest", passedUrl);
	    // A null result becomes a string shaped as a two-element list, a false flag followed by a
	    // message, so callers always get the same format.
	    if (check == null) return "[false, 'Unknown error occurred']"; 
		return (String)check;
  }
  
  public String sendHttpRequest(String passedUrl, String content, String contentType, String getOrPost){
	  if (getRegistered() == false) return null;
	    Object check = threadCommunicator.invokeMethod("sendHttpRequest", passedUrl , content , contentType, getOrPost);
	    // Null is replaced with the same error string used by sendGetRequest.
	    if (check == null) return "[false, 'Unknown error occurred']"; 
		return (String)check;
	  
  }
      
  public boolean openFile(String url){
	if (getRegistered() == false) return false;
        Object check = threadCommunicator.invokeMethod("openFile",url);
        // A null result counts as failure.
        if (check == null) return false;
	return ((Boolean)check).booleanValue();	
  }  
  
   public boolean isServerReachable(String servername)
   {
         if (getRegistered() == false) return false;
     Object isItReachable = threadCommunicator.invokeMethod("isServerReachable", servername);
	 // A null result counts as unreachable.
	 if (isItReachable == null) return false;    
	 return ((Boolean)isItReachable).booleanValue();
   }
   
  public boolean pseudoPing(String servername){
    if (getRegistered() == false) return false;
     Object isItReachable = threadCommunicator.invokeMethod("pseudoPing", servername);
	 if (isItReachable == null) return false;    
	 return ((Boolean)isItReachable).booleanValue();
  }
  public boolean ping(String servername){
         if (getRegistered() == false) return false;
         try {
        	 InetAddress address= InetAddress.getByName(servername);

        	    // Waits up to 3000 ms for a reply, and both caught exceptions also give false.
        	    boolean reachable = address.isReachable(3000);
        	    return  reachable; 
        	    
		} catch (UnknownHostException e) {
			e.printStackTrace();
              return false;
		} catch (IOException e) 
		{e.printStackTrace();
		   return false;
		}

         
  	}
  
   public void waitFor(String milis){
       if (getRegistered() == false) return ;
      try {
			// milis is parsed as a long, so "1500" sleeps 1.5 seconds. A non-numeric string is
			// caught and no wait happens, and an interrupt ends the sleep early.
			Thread.sleep(Long.valueOf(milis).longValue());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        return ;
	  
   }
   public boolean downloadFile(String source, String destination) {
        if (getRegistered() == false) return false;
	  
	    Object returnObject =  threadCommunicator.invokeMethod("downloadFile", source, destination);
	    // A null result counts as a failed download.
	    if (returnObject == null) return false;
	    return ((Boolean)returnObject).booleanValue();
} //downloadFile()



public String  [] FileChooser(){
    
    // Unlike most methods, this one skips the registration check. Each returned path is printed to
    // standard output before the array is returned.
    String [] paths = (String[])threadCommunicator.invokeMethod("FileChooser");
    if (paths == null) return null;
    for (int i = 0; i < paths.length; i++)
        System.out.println(paths[i]);
    
	return paths;
}
    

   
   Class getThreadCommunicatorClass()
   {
	   // Names JabutilThread as the class this applet supplies when asked for its thread
	   // communicator class.
	   return JabutilThread.class;
   }
   
   
 
}
