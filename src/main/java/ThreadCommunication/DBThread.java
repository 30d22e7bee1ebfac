package ThreadCommunication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.SynchronousQueue;

import javax.swing.JApplet;

/**
 * The worker side of a ThreadCommunicator: takes {call, args} requests from its queue, runs the
 * public method of that name and argument count on itself (inherited ones included) and hands
 * the answer back, wrapped so that void and null answers can travel too.
 */
public class DBThread extends Thread {

    final SynchronousQueue<Object[]> calls = new SynchronousQueue<Object[]>();
    final SynchronousQueue<Object[]> answers = new SynchronousQueue<Object[]>();
    private JApplet parentApplet;

    public JApplet getParentApplet() {
        return parentApplet;
    }

    void setParentApplet(JApplet parentApplet) {
        this.parentApplet = parentApplet;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Object[] call = calls.take();
                answers.put(new Object[] { processCall((String) call[0], (Object[]) call[1]) });
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Object processCall(String call, Object[] args) {
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(call) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(this, args);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        System.out.println(getClass().getName() + " has no method " + call + " taking " + args.length + " arguments");
        return null;
    }
}
