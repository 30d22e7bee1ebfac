/*
 * Applet that hands file choosing to a FileChooserThread worker through a ThreadCommunicator. init
 * builds the communicator from that worker class and prints a version line. showFileChooser then
 * asks the communicator to run the worker method named "FileChooser" with a start directory and
 * returns its answer, so init must run first.
 */
package lorrilia;

import ThreadCommunication.ThreadCommunicator;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

public class FileChooser extends JApplet {

    private ThreadCommunicator thread;
    private Object threadPlaying;

    @Override
    public void init() {
        // Each failure from the communicator's constructor is only logged, and thread then stays
        // null.
        try {
            thread = new ThreadCommunicator(FileChooserThread.class);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(FileChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(FileChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(FileChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(FileChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(FileChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(FileChooser.class.getName()).log(Level.SEVERE, null, ex);
        }

        System.out.println("File Chooser Version:  1.001.0001");
    }



    public String showFileChooser(String dir) {
        // The string must match the worker's method name exactly. The result is cast to String,
        // and an empty string means no selection was approved.
        Object result = thread.invokeMethod("FileChooser", dir);
        return (String) result;
    }
}
