/*
 * Builds a zip download-and-unpack window by hand as a thread subclass that also exposes a
 * registration check, without blocking its caller. setFiles records the URL, reads the server's
 * content length, derives the sandbox paths, and then ProgressBarConstruction shows the frame.
 * From there the button handler starts a download thread running doTask and an update thread that
 * turns on-disk file lengths into a two-half progress bar. The threads coordinate through the
 * static executeFlag, the public finished and canceled flags and the downloader's and unzipper's
 * shouldRun fields. Cancel clears these flags and waits for both threads before deleting the
 * partial archive.
 */
package com.lorrilia;

import ThreadCommunication.DBThread;

import filedownload.FileDownload;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import zip.Zip;

/***
 A download window.  This ProgressBar has a button to start, and a progress bar that displays
 progress for the currently downloading file.
 ***/
public class ProgressBarThread extends DBThread implements ActionListener {

    private JFrame frame = new JFrame();
    private JLabel label1;
    private JButton button;
    private JButton button2;
    private JPanel topPanel;
    private JProgressBar progress;
    private Thread downloadThread;
    private Thread updateThread;
    private String downloadCheck = "JAB Download Progress.txt";
    private String sZipfile;
    private String sUnzipFile;
    private String downloadFile;
    private String sizeFile;
    private File Zipfile;
    /**
     * Static, so one value is shared by all instances; each worker sets it true on start and
     * Cancel clears it.
     */
    private static volatile boolean executeFlag;  //Run control for all threads
    /**
     * Volatile and public so other threads see it; doTask sets it after the unzip and the update
     * thread after filling the bar.
     */
    public volatile boolean finished = false;
    /**
     * Set by a failing worker or by Exit outside a run; a failed server size lookup leaves it
     * false.
     */
    public volatile boolean canceled = false;
    /**
     * True from Start until a Cancel completes; decides whether the second button cancels or
     * closes.
     */
    private boolean running;
    private int serverFileSize;
    private int unzippedSize;
    /**
     * Assigned only by isComputerRegistered, so getLicenseByteArray relies on that call coming
     * first.
     */
    private JABRegistrationManager manager;
    public String isComputerRegistered() {
        // Creates a new manager from the parent applet on every call, replacing the one
        // getLicenseByteArray will use.
        manager = new JABRegistrationManager(this.getParentApplet());
        return manager.isComputerRegistered();
    }

    public String getLicenseByteArray() {
        return manager.getLicenseByteArray();
    }
    
    
    FileDownload fileDownload = new FileDownload();
    DBFileSystemObject sys_object = new DBFileSystemObject();
    Zip zip = new Zip();

    /**
     Sets the download and destinations files, and creates a ProgressBar window
     @param download Full website path the file is to be downloaded from.
     */
    public boolean setFiles(String download) {

        // Looks up the server size before the sandbox paths exist and before the window is built;
        // a failure leaves serverFileSize at 0. The method always returns true.
        getServerFileSize(download);
        downloadFile = download;

        sys_object.init();
        sUnzipFile = sys_object.getSandbox();
        sZipfile = sys_object.getSandbox() + "temp.zip";   //Always downloads to temp.zip
        Zipfile = new File(sZipfile);

        // Shows the window last, once downloadFile and the paths the Start handler needs are set.
        ProgressBarConstruction();
        return true;

    }

    /**
     Constructs the ProgressBar object
     */
    public boolean ProgressBarConstruction() {
        finished = false;   //Reset the threads through this flag..
        canceled = false;

        frame.setTitle("Download");             //Title
        frame.setSize(350, 150);                //Window size
        frame.setLocationRelativeTo(null);      //Center
        frame.setBackground(Color.gray);
        frame.setVisible(true);


        topPanel = new JPanel();                            //Generic something that gives a blank panel
        topPanel.setPreferredSize(new Dimension(310, 130)); //Sets the panel size
        frame.getContentPane().add(topPanel);               //Adds to the frame


        label1 = new JLabel("Waiting to start download..."); //Message to user
        label1.setPreferredSize(new Dimension(280, 24));
        topPanel.add(label1);


        progress = new JProgressBar();                     //Progress bar
        progress.setPreferredSize(new Dimension(300, 20));
        // A 0 to 100 range, halved between the download and extraction phases.
        progress.setMinimum(0);
        progress.setMaximum(100);
        progress.setValue(0);
        progress.setBounds(20, 35, 260, 20);

        topPanel.add(progress);

        button = new JButton("Start");                      //Start Button
        button2 = new JButton("Exit");                      //Exit Button
        topPanel.add(button);                               //Add the buttons to the panel
        topPanel.add(button2);

        // Registers this object for both buttons; actionPerformed tells them apart by source.
        button.addActionListener(this);                     //Make the buttons active
        button2.addActionListener(this);


        return true;

    }

    /**
     Handles button events for the ProgressBar
     */
    public void actionPerformed(ActionEvent event) {
        // Start runs only while finished is false, so the same button acts as Restart after a
        // Cancel and as Finish after a run.
        if (event.getSource() == button && finished == false) {     //if start and not finished           
            zip.shouldRun = true;                               //set to run
            running = true;                                     //update running flag
            writeToFile(sys_object.getSandbox() + downloadCheck, "In Progress", true);  //Add progress flagger
            button.setEnabled(false);                           //disable start button

            button2.setText("Cancel");
            button2.setEnabled(true);

            //Download thread (set before it starts, for a cancel that comes at once)
            (downloadThread = new Thread() {
                public void run() {
                    downloadThread = this;
                    // Setting the shared flag on start also re-enables work after an earlier
                    // Cancel.
                    executeFlag = true;                         //Set execution flag                   
                    try {
                        // An exception escaping doTask marks the run canceled.
                        doTask();
                    } catch (Exception e) {
                        System.out.println(e);
                        canceled = true;
                    }
                }
            }).start();
            //Updated progress thread
            (updateThread = new Thread() {
                public void run() {
                    updateThread = this;
                    executeFlag = true;                         //Set execution flag 
                    try {
                        // The body completes once: it returns when executeFlag is cleared or ends
                        // by setting finished.
                        while (executeFlag == true && finished == false) {
                            int value = 0;
                            // Skipped entirely when serverFileSize is 0 or -1, since no file
                            // length is below those. Example: 750,000 of 1,000,000 bytes gives
                            // value 75 and bar 37.
                            while ((Zipfile.length() < serverFileSize) && executeFlag == true) {   //While the zipped file size is less than the full download
                                label1.setText("Step 1 of 2 - Downloading: " + value + "%");
                                double progressValue = Zipfile.length();
                                progressValue /= serverFileSize;
                                value = (int) (progressValue * 100);
                                progress.setValue(value / 2);
                                // Repaints the bar at once instead of waiting for a queued
                                // repaint.
                                Rectangle progressRect = progress.getBounds();
                                progress.paintImmediately(progressRect);
                            }
                            if (executeFlag == false) {
                                return;
                            }
                            progress.setValue(50);
                            double baseLineProgressValue = 0;
                            String lastFile = "";
                            while (finished == false) {
                                while (zip.currentFileName == null && executeFlag == true && finished == false) {   //give some time while it gets set
                                    Thread.sleep(500);
                                }
                                if (zip.currentFileName == null) {  //cancelled, or the unzip ended without a file
                                    break;
                                }
                                // On each switch to a new file the previous file's final length
                                // joins the baseline; the first switch adds 0, as File.length
                                // returns 0 for the empty path.
                                if (!lastFile.equals(zip.currentFileName)) {
                                    File f = new File(lastFile);
                                    baseLineProgressValue += (double) f.length();
                                    lastFile = zip.currentFileName;
                                    System.out.println("baseLineProgressValue now " + baseLineProgressValue);
                                }
                                File f = new File(zip.currentFileName);
                                if (executeFlag == false || finished == true) {
                                    break;
                                }
                                // The label carries the percentage from the previous pass, whereas
                                // the bar uses value/2+50.
                                label1.setText("Step 2 of 2 - Extracting: " + value + "%");
                                double progressValue = f.length();
                                progressValue += baseLineProgressValue;
                                // Example: baseline 600,000 plus 200,000 over an unzippedSize of
                                // 1,000,000 gives value 80 and bar 90. If unzippedSize stayed 0,
                                // the division yields Infinity, or NaN when nothing is written
                                // yet, which the int cast turns into Integer.MAX_VALUE or 0.
                                progressValue /= unzippedSize;
                                value = (int) (progressValue * 100);
                                progress.setValue(value / 2 + 50);
                                Rectangle progressRect = progress.getBounds();
                                progress.paintImmediately(progressRect);
                            }
                            if (executeFlag == false) {
                                return;
                            }
                            progress.setValue(100);       //ensure complete
                            label1.setText("Finished downloading.");
                            button.setText("Finish");
                            button.setEnabled(true);
                            button2.setEnabled(false);
                            // Sets finished alongside doTask, ending the outer loop and leaving
                            // the first button on its Finish path.
                            finished = true;
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                        canceled = true;
                    }
                }
            }).start();
        } else if (event.getSource() == button && finished == true) {   //If finished and you hit the complete button, just close the window
            writeToFile(sys_object.getSandbox() + downloadCheck, "Download Complete", true); //Remove progress flagger
            frame.setVisible(false);
            frame.dispose();
        }
        if (event.getSource() == button2) {
            if (running == true) {                              //If running and cancel is pressed
                executeFlag = false;                            //set execution flag to false so threads die
                label1.setText("Canceling...");
                fileDownload.shouldRun = false;                 //have download stop
                zip.shouldRun = false;                          //have unzip stop
                // Spins on the event thread until both workers end, so the archive is deleted only
                // after they stop touching it.
                while (downloadThread.isAlive()) {
                }
                while (updateThread.isAlive()) {                //Wait for threads to die before moving on
                }
                Zipfile.delete();                               //Delete zipfile which is now corrupted
                button.setEnabled(true);                        //Enable start button
                button.setText("Restart");
                button2.setText("Exit");
                label1.setText("Canceled.  Waiting to restart download or to end.");
                // Clearing running and finished returns both buttons to their Start and Exit
                // roles.
                running = false;
                finished = false;

            } else {
                // Exit outside a run closes the window and marks the run canceled for any thread
                // reading the flag.
                frame.setVisible(false);
                frame.dispose();
                canceled = true;
            }
        }
    }

    /**
     * Replaces the file's text with contents; returns false if the file exists and overwrite is
     * false, or on any exception, else true.
     */
    public Boolean writeToFile(String filenameAndPath, String contents, Boolean overwrite) {
        try {
            java.io.File file = new java.io.File(filenameAndPath);
            if (file.exists() && overwrite == false) {
                return false;
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            java.io.FileWriter fos = new java.io.FileWriter(filenameAndPath);

            fos.write(contents, 0, contents.length());
            fos.close();
        } catch (Exception e) {
            System.out.println("Exception e = " + e);
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Returns the text with a platform line separator after every line, the last included; a
     * missing file or read failure yields an empty string.
     */
    public String readFile(String filenameAndPath) {
        String contents;
        try {
            java.io.File file = new java.io.File(filenameAndPath);
            if (!file.exists()) {
                return "";
            }
            StringBuffer contentBuffer = new StringBuffer();
            java.io.BufferedReader input = new java.io.BufferedReader(new java.io.FileReader(file));
            String line = null; //not declared within while loop
            while ((line = input.readLine()) != null) {
                contentBuffer.append(line);
                contentBuffer.append(System.getProperty("line.separator"));
            }
            input.close();
            contents = contentBuffer.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return contents;
    }

    /**
     * The size file is fetched first so unzippedSize exists before extraction progress is
     * measured, and the unzip runs only if executeFlag survived the download.
     */
    private void doTask() {
        try {
            getUnzippedSize();
            fileDownload.downloadFile(downloadFile, sZipfile);
            if (executeFlag == true) {
                zip.UnZip(sUnzipFile, sZipfile);
                finished = true;
            } else {
                File f = new File(sZipfile);
                f.delete();
            }
            // The temp archive and size file are deleted whether the run was unzipped or cut
            // short.
            Zipfile.delete();
            File f = new File(sys_object.getSandbox() + "Download File Size.txt");
            f.delete();
        } catch (Exception e) {
            // Any failure sets canceled and skips the cleanup above.
            canceled = true;
            System.out.println(e);
        }
    }

    /**
     * Stores the server's Content-Length, which URLConnection reports as -1 when absent; a
     * malformed URL or I/O error is logged and leaves serverFileSize unchanged.
     */
    private void getServerFileSize(String url) {
        try {
            URL urlFile = new URL(url);
            try {
                URLConnection urlConnection = urlFile.openConnection();
                int fileSize = urlConnection.getContentLength();
                System.out.println("FILE SIZE: " + fileSize);
                serverFileSize = fileSize;
            } catch (IOException ex) {
                Logger.getLogger(ProgressBarThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(ProgressBarThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void getUnzippedSize() {

        // Example: a URL ending in data.zip gives one ending in dataREADME.txt, since exactly four
        // characters are cut and nothing is inserted.
        sizeFile = downloadFile.substring(0, downloadFile.length() - 4);    //Get the zip destination minus the ".zip"
        sizeFile += "README.txt";                                           //Add "README"
        try {

            fileDownload.downloadFile(sizeFile, sys_object.getSandbox() + "Download File Size.txt");                  //store that sucker
        } catch (IOException ex) {
            Logger.getLogger(ProgressBarThread.class.getName()).log(Level.SEVERE, null, ex);
            return;     //no size file: the download goes on without the unzipped size
        }


        String contents = readFile(sys_object.getSandbox() + "Download File Size.txt");
        String numberString = "";
        // Takes only the leading digits: 2048 followed by text becomes 2048, as the scan stops at
        // the first non-digit.
        for (int counter = 0; true; counter++) {
            char c = contents.charAt(counter);
            if (c >= '0' && c <= '9') {
                numberString += c;
            } else {
                break;
            }
        }
        // Keeps its previous value when the size file fetch failed above.
        unzippedSize = Integer.parseInt(numberString);

    }
}
