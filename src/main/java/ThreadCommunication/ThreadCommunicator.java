package ThreadCommunication;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JApplet;

/**
 * Starts a DBThread subclass and hands it calls by method name, one at a time, waiting for each
 * answer (the pattern of ftp.JABFTPApplet.call and ftp.ThreadWorker).
 */
public class ThreadCommunicator {

    private final DBThread thread;

    public ThreadCommunicator(Class threadClass) throws ClassNotFoundException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        this(threadClass, null);
    }

    public ThreadCommunicator(Class threadClass, JApplet parentApplet) throws ClassNotFoundException,
            NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        thread = (DBThread) threadClass.getConstructor().newInstance();
        thread.setParentApplet(parentApplet);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns what the thread's public method of that name and argument count returned; null
     * when there is none, or when it threw.
     */
    public synchronized Object invokeMethod(String name, Object... args) {
        try {
            thread.calls.put(new Object[] { name, args });
            return thread.answers.take()[0];
        } catch (InterruptedException e) {
            return null;
        }
    }
}
