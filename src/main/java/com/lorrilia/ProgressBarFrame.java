/*
 * Shows a Swing window that downloads a zip file from a URL into a local sandbox directory,
 * unpacks it there, and reports progress on one bar split into a download half and an extraction
 * half. The caller enters through getProgressBarFrame, which learns the server's content length,
 * sets up the sandbox paths, shows the window and then blocks, polling finished and canceled once
 * a second. Pressing Start launches two threads: one runs doTask (size file, then zip download,
 * then unzip) and the other turns file lengths on disk into bar movement. The static executeFlag,
 * the finished and canceled flags and the downloader's and unzipper's shouldRun fields are the
 * shared state through which the buttons, the threads and the waiting caller stop or release each
 * other.
 */
package com.lorrilia;

import ThreadCommunication.ThreadCommunicator;

import filedownload.FileDownload;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import zip.Zip;

public class ProgressBarFrame extends javax.swing.JFrame  {
    /**
     * Name of the marker file written into the sandbox; it holds In Progress while a run is active
     * and Download Complete once the user presses Finish.
     */
    private String downloadCheck = "JAB Download Progress.txt";
    /**
     * Full path of the downloaded archive, always temp.zip inside the sandbox.
     */
    private String sZipfile;
    /**
     * Sandbox directory the archive is unpacked into.
     */
    private String sUnzipFile;
    /**
     * URL the archive is fetched from; getUnzippedSize also derives the size-file URL from it.
     */
    private String downloadFile;
    /**
     * URL of the text file whose leading digits give the total unpacked byte count.
     */
    private String sizeFile;
    private Thread downloadThread;
    private Thread updateThread;
    /**
     * Static, so one flag is shared by every instance in the JVM; each worker sets it true when it
     * starts and Cancel clears it to stop them.
     */
    private static volatile boolean executeFlag;  //Run control for all threads
    /**
     * Set by doTask once the unzip returns and by the update thread when it fills the bar; the
     * waiting loop in getProgressBarFrame returns true as soon as it sees it.
     */
    public volatile boolean finished = false;
    /**
     * Set when a worker throws, when the server size lookup fails, or when Exit is pressed outside
     * a run; any of these ends the caller's wait with false.
     */
    public volatile boolean canceled = false;
    /**
     * True from Start until a Cancel completes; it decides whether the second button cancels a run
     * or closes the window.
     */
    private boolean running;
    /**
     * Content length reported by the server, -1 when the server sends none; the download half of
     * the bar compares the temp file's length to it.
     */
    private int serverFileSize;
    /**
     * Total unpacked byte count read from the size file; stays 0 if that file can't be fetched.
     */
    private int unzippedSize;
    /**
     * Handle on the temp archive, polled for its length during download and deleted after a run or
     * on cancel.
     */
    private File Zipfile;
    public ThreadCommunicator threadCommunicator;
    FileDownload fileDownload = new FileDownload();
    DBFileSystemObject sys_object = new DBFileSystemObject();
    Zip zip = new Zip();

    
    /**
     * Blocks the calling thread until the run ends and returns true if download and unzip
     * finished, false if the user exited, a worker failed, the server size lookup failed, the wait
     * was interrupted or an IllegalArgumentException escaped the setup.
     */
    public boolean getProgressBarFrame(ThreadCommunicator threadCommunicator, String download)
    
            {
        try{
        
        // Look-and-feel failures are only printed, so the window still opens with the default
        // look.
        try {
            javax.swing.UIManager.setLookAndFeel(
                    javax.swing.UIManager.getSystemLookAndFeelClassName());        //Set Look and Feel to OS native     
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (javax.swing.UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
        
        //This is the calling class so it needs to know when to stop waiting...
        finished = false;
        // Both flags are cleared before getServerFileSize runs, so a failed lookup that sets
        // canceled is kept and makes the wait below return false at once.
        canceled = false;



        this.threadCommunicator = threadCommunicator;
        // Builds the label, bar and buttons before the window is shown further down.
        initComponents();

        // Runs before the Start button can be pressed, so serverFileSize is known when the update
        // thread begins comparing lengths.
        getServerFileSize(download);
        downloadFile = download;

        // init is called before getSandbox, whose result fixes both the unzip directory and the
        // temp.zip path.
        sys_object.init();
        sUnzipFile = sys_object.getSandbox();
        sZipfile = sys_object.getSandbox() + "temp.zip";   
        Zipfile = new File(sZipfile);

        setVisible(true);
        
        //Now we need to hold up this thread until it's done. When the thread is notified, it will
        //need to set the finished flag based on what happened.
        while (finished == false && canceled == false) {
            try {
                // Polls once a second; since the workers set finished right after the unzip, this
                // returns before the user presses Finish, while canceled ends it with false.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex) {
                // An interrupt ends the wait with false; the window and any started threads are
                // left as they are.
                Logger.getLogger(ProgressBarFrame.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
        }

        return finished;}
        catch(IllegalArgumentException ex) {
                Logger.getLogger(ProgressBarFrame.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
    }
    
    /**
     * Single handler for both buttons, told apart by event source; the first button's meaning
     * depends on finished (Start or Restart before, Finish after) and the second's on running
     * (Cancel during a run, Exit otherwise).
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == button && finished == false) {     //if start and not finished           
            // Re-arms the unzipper in case an earlier Cancel cleared its shouldRun.
            zip.shouldRun = true;                               //set to run
            running = true;                                     //update running flag
            writeToFile(sys_object.getSandbox() + downloadCheck, "In Progress", true);  //Add progress flagger
            button.setEnabled(false);                           //disable start button

            button2.setText("Cancel");
            button2.setEnabled(true);

            //Download thread (set before it starts, for a cancel that comes at once)
            (downloadThread = new Thread() {
                @Override
                public void run() {
                    downloadThread = this;
                    // Each worker sets the shared flag true on start, which also undoes a previous
                    // Cancel when the user restarts.
                    executeFlag = true;                         //Set execution flag                   
                    try {
                        // Any exception from doTask marks the run canceled, which releases the
                        // waiting caller with false.
                        doTask();
                    } catch (Exception e) {
                        System.out.println(e);
                        canceled = true;
                    }
                }
            }).start();
            //Updated progress thread
            (updateThread = new Thread() {
                @Override
                public void run() {
                    updateThread = this;
                    executeFlag = true;                         //Set execution flag 
                    try {
                        // The body completes once: it either returns on a cleared executeFlag or
                        // ends by setting finished.
                        while (executeFlag == true && finished == false) {
                            int value = 0;
                            // Skipped entirely when serverFileSize is 0 or -1, since no file
                            // length is below those.
                            while ((Zipfile.length() < serverFileSize) && executeFlag == true) {   //While the zipped file size is less than the full download
                                // The label shows the percentage computed on the previous pass,
                                // starting from 0.
                                label1.setText("Step 1 of 2 - Downloading: " + value + "%");
                                double progressValue = Zipfile.length();
                                progressValue /= serverFileSize;
                                // Example: 500,000 of 2,000,000 bytes gives 0.25, value 25 and bar
                                // 12 by integer halving, while the bar's text shows 25.
                                value = (int) (progressValue * 100);
                                String completed = Integer.toString(value);
                                progress.setValue(value / 2);
                                progress.setString(completed);
                            }
                            if (executeFlag == false) {
                                return;
                            }
                            // Past the download the bar sits at the halfway mark until extraction
                            // reports a file.
                            progress.setValue(50);
                            double baseLineProgressValue = 0;
                            String lastFile = "";
                            while (finished == false) {
                                // Waits in half-second steps for the unzipper to publish the name
                                // of the file it is writing.
                                while (zip.currentFileName == null && executeFlag == true && finished == false) {   //give some time while it gets set
                                    Thread.sleep(500);
                                }
                                if (zip.currentFileName == null) {  //cancelled, or the unzip ended without a file
                                    break;
                                }
                                // When the unzipper moves to a new file, the final size of the
                                // previous one joins the baseline; on the first change lastFile is
                                // empty and File.length returns 0 for it, so the baseline starts
                                // at 0.
                                if (!lastFile.equals(zip.currentFileName)) {
                                    File f = new File(lastFile);
                                    baseLineProgressValue += (double) f.length();
                                    lastFile = zip.currentFileName;
                                }
                                File f = new File(zip.currentFileName);
                                if (executeFlag == false || finished == true) {
                                    break;
                                }
                                // As in the download phase the label shows the previous pass's
                                // percentage, here the raw extraction share rather than the bar
                                // position.
                                label1.setText("Step 2 of 2 - Extracting: " + value + "%");
                                double progressValue = f.length();
                                progressValue += baseLineProgressValue;
                                // Example: baseline 300,000 plus 100,000 written so far over an
                                // unzippedSize of 1,000,000 gives 0.4, value 40, bar 70 and text
                                // 70.
                                progressValue /= unzippedSize;
                                value = (int) (progressValue * 100);
                                progress.setValue(value / 2 + 50);
                                String completed = Integer.toString(value / 2 + 50);
                                progress.setString(completed);
                            }
                            if (executeFlag == false) {
                                return;
                            }
                            progress.setValue(100);       //ensure complete
                            label1.setText("Finished downloading.");
                            button.setText("Finish");
                            button.setEnabled(true);
                            button2.setEnabled(false);
                            // Marks completion here as well as in doTask, so the outer loop ends
                            // and the waiting caller returns true.
                            finished = true;
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                        canceled = true;
                    }
                }
            }).start();
        } else if (event.getSource() == button && finished == true) {   //If finished and you hit the complete button, just close the window
            // Finish path: finished is already true, so the caller's wait has returned; only the
            // marker and the window remain to handle.
            writeToFile(sys_object.getSandbox() + downloadCheck, "Download Complete", true); //Remove progress flagger
            setVisible(false);
            dispose();
        }
        if (event.getSource() == button2) {
            if (running == true) {                              //If running and cancel is pressed
                executeFlag = false;                            //set execution flag to false so threads die
                label1.setText("Canceling...");
                fileDownload.shouldRun = false;                 //have download stop
                zip.shouldRun = false;                          //have unzip stop
                // Spins until both workers have ended, so the archive is deleted only after
                // neither is still writing or measuring it.
                while (downloadThread.isAlive()) {
                }
                while (updateThread.isAlive()) {                //Wait for threads to die before moving on
                }
                Zipfile.delete();                               //Delete zipfile which is now corrupted
                button.setEnabled(true);                        //Enable start button
                button.setText("Restart");
                button2.setText("Exit");
                label1.setText("Canceled.  Waiting to restart download or to end.");
                // Clearing running and finished makes the first button take the Start path again
                // and the second button act as Exit.
                running = false;
                finished = false;

            } else {
                
                // Exit outside a run closes the window and sets canceled so the caller's wait
                // returns false.
                setVisible(false);
                dispose();
                
                
                canceled = true;
            }
        }
    }
    
    /**
     * Writes contents as the whole file; returns false without writing when the file exists and
     * overwrite is false, false on any exception, and true otherwise.
     */
    public Boolean writeToFile(String filenameAndPath, String contents, Boolean overwrite) {
        try {
            java.io.File file = new java.io.File(filenameAndPath);
            // A null overwrite is unboxed only when the file exists; the resulting exception lands
            // in the catch and gives false.
            if (file.exists() && overwrite == false) {
                return false;
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            // FileWriter without an append flag truncates, so the file ends up holding only
            // contents.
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
     * Returns the file's text with each line ended by the platform line separator, the last
     * included; a missing file or a read error gives an empty string. Example: a file holding 42
     * and a newline comes back as 42 plus the separator.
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
     * Runs on the download thread; the size file comes first so unzippedSize is set before
     * extraction progress is computed, then the archive, then the unzip only if Cancel has not
     * cleared executeFlag meanwhile.
     */
    private void doTask() {
        try {
            getUnzippedSize();
            fileDownload.downloadFile(downloadFile, sZipfile);
            if (executeFlag == true) {
                zip.UnZip(sUnzipFile, sZipfile);
                // finished goes true only after UnZip returns, which releases the caller's wait.
                finished = true;
            } else {
                File f = new File(sZipfile);
                f.delete();
            }
            // The temp archive and the downloaded size file are removed after either outcome.
            Zipfile.delete();
            File f = new File(sys_object.getSandbox() + "Download File Size.txt");
            f.delete();
        } catch (Exception e) {
            // A failure anywhere marks the run canceled and skips the cleanup above.
            canceled = true;
            System.out.println(e);
        }
    }
    
    private void getUnzippedSize() {
        // Example: a URL ending in pack.zip yields one ending in packREADME.txt, since exactly
        // four characters are cut and no separator is inserted.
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
        // Collects the leading run of digits and stops at the first other character. Example:
        // 123456 bytes followed by a line separator yields 123456.
        for (int counter = 0; true; counter++) {
            char c = contents.charAt(counter);
            if (c >= '0' && c <= '9') {
                numberString += c;
            } else {
                break;
            }
        }
        unzippedSize = Integer.parseInt(numberString);

    }
    
    /**
     * Reads the Content-Length through a URLConnection. A malformed URL or an I/O failure leaves
     * serverFileSize unchanged and sets canceled, which ends the caller's wait at once.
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
                canceled = true;
                Logger.getLogger(ProgressBarThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (MalformedURLException ex) {
            canceled = true;
            Logger.getLogger(ProgressBarThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /** This method is called from getProgressBarFrame to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        label1 = new javax.swing.JLabel();
        progress = new javax.swing.JProgressBar();
        button = new javax.swing.JButton();
        button2 = new javax.swing.JButton();

        // Closing the window by its title bar exits the whole JVM rather than going through the
        // Exit button's handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("JAB Demo Download");
        setName("frame"); // NOI18N

        label1.setText("Waiting to start download...");

        button.setText("Start");
        // Both buttons feed the same handler, which tells them apart by event source.
        button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        button2.setText("Exit");
        button2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonActionPerformed(evt);
            }
        });

        // Places the two buttons in a row under the label and bar, which share one stretchable
        // column with the bar at least 282 pixels wide.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(94, 94, 94)
                        .addComponent(button)
                        .addGap(29, 29, 29)
                        .addComponent(button2))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(31, 31, 31)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(label1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(progress, javax.swing.GroupLayout.DEFAULT_SIZE, 282, Short.MAX_VALUE))))
                .addContainerGap(34, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addComponent(label1, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(button)
                    .addComponent(button2))
                .addContainerGap(20, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Forwards each button event to actionPerformed.
     */
    private void buttonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonActionPerformed
        actionPerformed(evt);
    }//GEN-LAST:event_buttonActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Constructs a frame on the Swing event thread; setup, display and the download flow come
        // only through getProgressBarFrame.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new ProgressBarFrame();
            }
        });
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton button;
    private javax.swing.JButton button2;
    private javax.swing.JLabel label1;
    /**
     * Keeps the default 0 to 100 range; the update thread maps download to 0-50 and extraction to
     * 50-100.
     */
    private javax.swing.JProgressBar progress;
    // End of variables declaration//GEN-END:variables
}
