/*
 * Shows one stored picture inside a Swing panel and offers file-archive operations. Each operation
 * is forwarded by method name, with its arguments, through the communicator inherited from
 * JABApplet to the matching method of FileArchiveThread. init must run first: it captures that
 * communicator in thread, opens the database connection from the page parameters and, when an rn
 * parameter is given, shows that record and listens for double clicks. The public operations check
 * getRegistered before forwarding and turn a null result into false or null. The rn field links
 * displayImage, which records the record last shown, to mouseClicked, which opens it.
 */
package com.lorrilia;

import ThreadCommunication.ThreadCommunicator;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FileArchiveApplet extends JABApplet implements MouseListener
{
    private JPanel jPanel;
    private ThreadCommunicator thread;
    private String passedWidth;
    private String rn;
    private String passedHeight;
    
    public FileArchiveApplet() {
        version = "03.001.0005";
    }
    
    @Override
    public void init() {
        super.init();
        
        // Read after super.init so that thread holds the inherited communicator; every later
        // invokeMethod call goes through this field, so nothing works before init has run.
        thread = threadCommunicator;
        
        String externalURL = getParameter("externalURL");            
        String host = getParameter("host");
        String dataSource = getParameter("dataSource");
        String databaseType = getParameter("databaseType");
        String user = getParameter("user");
        String password = getParameter("password");
        passedWidth = getParameter("passedwidth");
        // A missing passedheight becomes "-1", and getScaledInstance treats a negative height as
        // keeping the aspect ratio, so a width of 200 on a 400x300 picture gives 200x150.
        passedHeight = getParameter("passedheight") != null ? getParameter("passedheight") : "-1";
        rn = getParameter("rn");
        
        // A non-blank externalURL selects the URL-based connection; otherwise the host parameter
        // is used. Either call runs before the panel exists, and its Boolean result is ignored.
        if(externalURL != null && !externalURL.trim().equals("")) {
            thread.invokeMethod("externalConnectToDatabase", dataSource, user, password, externalURL, databaseType);
        } else {
            System.out.println(host + " " + dataSource + " " + user + " " + databaseType);
            thread.invokeMethod("connectToDatabase", host, dataSource, user, password, databaseType);
        }
        
        jPanel = new JPanel();
        this.add(jPanel);
        
        // The double-click listener is attached only when rn was supplied here, so pictures shown
        // later through displayImage can be opened by double click only in that case.
        if(rn != null) {
            jPanel.addMouseListener(this);
            displayFile(rn);
        }
    }
    
    public boolean extractResourcesForRelease(String releaseNumberRn, String folderPath, String teamMemberRn, String resourceJABArea) {
        // Gated on registration and on getLicenseByte(14) being "1"; if either check fails nothing
        // is forwarded and false is returned.
        if(getRegistered() && getLicenseByte(14).equals("1")) {
            Object result = thread.invokeMethod("extractResourcesForRelease", releaseNumberRn, folderPath, teamMemberRn, resourceJABArea);
            // A null result from the communicator maps to false; anything else must be a Boolean
            // or the cast throws.
            if(result == null)
                return false;
            return (Boolean)result;
        } 
        return false;
    }
    
    public boolean addResource(String fileOrFolder, String teamMemberRn, String releaseNumberRn, String enhancementRn, String resourceJABArea) {
        if(getRegistered() && getLicenseByte(14).equals("1")) {
            Object result = thread.invokeMethod("addResource", fileOrFolder, teamMemberRn, releaseNumberRn, enhancementRn, resourceJABArea);
            if(result == null)
                return false;
            return (Boolean)result;
        } 
        return false;
    }
    
    public String getBase64String(String filenameAndPath) {
        
        // Unlike the resource methods, this needs only registration, not the license byte.
        if(!getRegistered()) {
            System.out.println("No valid registration found.");
            return null;
        }
        
        Object result = thread.invokeMethod("getBase64String", filenameAndPath);
        if(result == null)
            return null;
        
        return (String)result;        
    }
    
    public void displayFile(String rn) {
        if(getRegistered()) {
            displayImage(rn);
        } else {
            System.out.println("No valid registration found.");
        }
    }
    
    /**
     * Displays an image inside the applet.
     * @param rn RN of the image to be displayed.
     */
    public void displayImage(String rn) {
        
        if(getRegistered()) {
            
            // The thread returns the decoded picture, a 30x30 file-type icon, or null; on null the
            // panel keeps whatever it showed before.
            Object result = thread.invokeMethod("getImageFromDatabase", rn);
            if(result == null)
                return;
            
            Image image = (Image)result;
            
            // Scaling happens only when passedwidth was given; a width or height that is not a
            // whole number makes Integer.valueOf throw.
            if(passedWidth != null)
                image = image.getScaledInstance(Integer.valueOf(passedWidth), Integer.valueOf(passedHeight ), -1);
            
            // The panel holds at most one label: the old one is removed before the new picture is
            // added, and revalidate plus repaint make the change visible.
            if(jPanel.getComponentCount() > 0)
                jPanel.removeAll();
            jPanel.add(new JLabel(new ImageIcon(image)));
            jPanel.revalidate();
            jPanel.repaint();
            this.rn = rn;   // a double click opens the file shown now
        } else {
            System.out.println("No valid registration found.");
        }
    }
    
    /**
     * Writes an image in the database to a folder on the users hard drive.
     * @param name The RN of the image to be written.
     * @param destinationPath The path the image should be written to.
     * @return Boolean indicating whether the output was successful or not.
     */
    public boolean writeToFile(String name, String destinationPath) {
        
        if(!getRegistered())
            return false;
        
        Object result = thread.invokeMethod("writeImageToFile", name, destinationPath);
        if(result == null)
            return false;
        return (Boolean)result;
    }
    
    public boolean storeFile(String imagePath) {
        if(!getRegistered())
            return false;
        
        Object result = thread.invokeMethod("storeImage", imagePath);
        if(result == null)
            return false;
        return (Boolean)result;
    }
    
    public boolean connectToDatabase(String datasource, String user, String password) {
        if(!getRegistered())
            return false;
        
        // Host and database type are read from the applet parameters again, so only the data
        // source and credentials can differ from the connection made in init.
        Object result = thread.invokeMethod("connectToDatabase", getParameter("host"), datasource, user, password, getParameter("databaseType"));
        if(result == null)
            return false;
        return (Boolean)result;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Needs exactly two clicks and a shown record; the thread then writes that record to a
        // temp file and opens it.
        if(e.getClickCount() == 2 && rn != null) {
            thread.invokeMethod("openFileForRn", rn);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Returns FileArchiveThread, the class that defines every method named in this applet's
     * invokeMethod calls.
     */
    @Override
    Class getThreadCommunicatorClass() {
        return FileArchiveThread.class;
    }
}
