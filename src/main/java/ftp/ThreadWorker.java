/*
 * Runs FTP transfers on its own thread for requests received through a SynchronousQueue shared
 * with JABFTPApplet. run takes each request map, finds the named method of this class by
 * reflection, invokes it with the argument list, and puts the result back on the same queue for
 * the waiting caller. One FtpBean serves every request, and because run handles requests one at a
 * time, connect, transfer and close never overlap. Interrupting the thread ends run.
 */
package ftp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadWorker extends Thread {

    private SynchronousQueue myQueue;

    /**
     * Reused for every transfer; each transfer connects and then closes before returning, on both
     * success and failure.
     */
    private FtpBean ftp;

    // Constructors ==========================================================
    public ThreadWorker(SynchronousQueue queue) {
        super();
        myQueue = queue;
        ftp = new FtpBean();

    }

    // Instance methods ======================================================
    @Override
    public void run() 
    {
        while (true) {
            // An InterruptedException while waiting to take a request or to put a result ends the
            // thread.
            try {
                while (true) 
                {
                    HashMap hm = (HashMap) myQueue.take();                  // blocking synchronous queue
                    String call = (String) hm.get("call");
                    ArrayList args = (ArrayList) hm.get("args");

                    // This put blocks until the caller takes the result, so the next request is
                    // read only after the answer is delivered.
                    myQueue.put(processCall(call, args));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    private Method getMethod(String methodName) {

        // getDeclaredMethods includes this class's private methods but no inherited ones. The
        // first method with a matching name is used, so overloads are not told apart.
        Method methods[] = getClass().getDeclaredMethods();
        for (Method m : methods) {
            if (m.getName().equals(methodName)) {
                return m;
            }
        }
        return null;
    }

    private Object processCall(String call, ArrayList args) {
        // args are not printed because they contain the password
        System.out.println("ThreadWorker is executing: " + call);
        try {
            // The whole ArrayList goes in as one argument, so each target takes a single
            // ArrayList. An unknown name makes getMethod return null, and the resulting
            // NullPointerException is caught below.
            return getMethod(call).invoke(this, args);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("ThreadWorker exited abnormally");
            // Returning false keeps the caller's Boolean cast valid whatever failed.
            return false;
        }
    }

    private String getSystemProperty(ArrayList args) {
        String key = (String) args.get(0);
        return System.getProperty(key);
    }

    public boolean putFile(ArrayList params) {
        // The indexes follow the order the applet passes: host, user, password, remote name, local
        // name.
        String host = (String) params.get(0);
        String username = (String) params.get(1);
        String password = (String) params.get(2);
        String remoteFilename = (String) params.get(3);
        String localFilename = (String) params.get(4);

        try {
            ftp.ftpConnect(host, username, password);
            ftp.putBinaryFile(localFilename, remoteFilename);
            ftp.close();

            return true;
        } catch (Exception ex) {
            Logger.getLogger(JABFTPApplet.class.getName()).log(Level.SEVERE, null, ex);
            try { ftp.close(); } catch (Exception closeEx) { }   // leave no connection open on the shared bean
            return false;
        }
    }

    public boolean getFile(ArrayList params) {

        String host = (String) params.get(0);
        String username = (String) params.get(1);
        String password = (String) params.get(2);
        String remoteFilename = (String) params.get(3);
        String localFilename = (String) params.get(4);
        boolean isBinary = (Boolean) params.get(5);

        try {
            ftp.ftpConnect(host, username, password);

            if (isBinary) {
                ftp.getBinaryFile(remoteFilename, localFilename);
            } else {
                // The non-binary path uses ASCII mode with a newline as the line terminator.
                ftp.getAsciiFile(remoteFilename, localFilename, "\n");
            }
            ftp.close();
            return true;
        } catch (Exception ex) {
            Logger.getLogger(JABFTPApplet.class.getName()).log(Level.SEVERE, null, ex);
            try { ftp.close(); } catch (Exception closeEx) { }   // leave no connection open on the shared bean
            return false;
        }
    }

}
