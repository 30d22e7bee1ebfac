/*
 * Worker methods reached by name through the thread communication layer. One checks registration
 * of the computer for the parent applet. The other shows a Swing file chooser and returns the
 * chosen paths as one string.
 */
package lorrilia;

import ThreadCommunication.DBThread;

import com.lorrilia.JABRegistrationManager;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class FileChooserThread extends DBThread {
    private JABRegistrationManager manager;

    public String isComputerRegistered() {
        // A new manager is built on every call and replaces the previous one in the field.
        manager = new JABRegistrationManager(getParentApplet());
        return manager.isComputerRegistered();
    }


    public String FileChooser(String dir) {
        JFileChooser fileopen = new JFileChooser(dir);
        fileopen.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileopen.setMultiSelectionEnabled(true);
        try {
            // The look is set after the chooser is built, so updateUI below is needed to redraw
            // it. On failure the exception is only printed and the default look stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {    //Caught for multiple different errors
            System.out.println(e);
        }

        fileopen.updateUI();

        int ret = fileopen.showDialog(null, "Open file");
        // Stays empty unless the dialog is approved; choosing /x/a and /x/b yields "/x/a;/x/b".
        String fileNames = "";
        if (ret == JFileChooser.APPROVE_OPTION) {
            File[] file = fileopen.getSelectedFiles();
            // Join the selected paths with ';'
            for(int i=0; i<file.length; i++)
                if(i!=0)
                    fileNames += ";" + file[i].getAbsolutePath();
                else
                    fileNames = file[i].getAbsolutePath();

        }

        return fileNames;
    }

  
    
}
