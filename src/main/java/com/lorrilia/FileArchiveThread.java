/*
 * Does the database and file work behind the applet: its public methods are reached by name
 * through the applet's communicator and return a Boolean, String or Image, with many failures
 * logged and reported as false or null. A connect method must run first, since it loads the dblib
 * accessor class named by the database type into databaseAccessor, which every picture query and
 * resource call then uses. Pictures live in a picture table keyed by picture_rn, with the image
 * held as base64 text that is decoded into bytes for display, for saving to a file or for opening
 * in the associated program. isComputerRegistered likewise must precede getLicenseByteArray,
 * because it creates the registration manager.
 */
package com.lorrilia;

import JAB.ResourceLib;

import ThreadCommunication.DBThread;

import dblib.IDatabaseAccessor;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.json.JSONArray;
import org.json.JSONException;

import sun.awt.shell.ShellFolder;
import sun.misc.BASE64Decoder;

public class FileArchiveThread extends DBThread {
    
    private IDatabaseAccessor databaseAccessor;
    private String connectionName;    
    /**
     * Kept lowercase because isValidImageExtension lowercases its argument before looking it up;
     * an upper-case entry here would never match.
     */
    private static Vector validImageExtentions = new Vector();
    private JABRegistrationManager manager;

    static {
        validImageExtentions.add("gif");
        validImageExtentions.add("jpg");
        validImageExtentions.add("jpeg");
        validImageExtentions.add("png");
    }
    
    /**
     * Creates a new registration manager on each call and keeps it in manager, which
     * getLicenseByteArray reads; calling that method first finds manager still null.
     */
    public String isComputerRegistered() {
        manager = new JABRegistrationManager(getParentApplet());
        return manager.isComputerRegistered();
    }
    
    public String getLicenseByteArray() {
        return manager.getLicenseByteArray();
    }
    
    public String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * A new ResourceLib is built for the given area on each call; SQL, missing-file and JSON
     * errors are logged and give false, while other exceptions reach the caller.
     */
    public Boolean extractResourcesForRelease(String releaseNumberRn, String folderPath, String teamMemberRn, String resourceJABArea) {
        
        try {
            ResourceLib resourceLib = new ResourceLib(resourceJABArea);
            return resourceLib.extractResource(releaseNumberRn, folderPath, databaseAccessor, teamMemberRn);
        } catch (SQLException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JSONException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;        
    }
    
    /**
     * Unlike extractResourcesForRelease, nothing is caught here, so any exception from ResourceLib
     * reaches the caller.
     */
    public Boolean addResource(String fileOrFolder, String teamMemberRn, String releaseNumberRn, String enhancementRn, String resourceJABArea) {
        
        ResourceLib resourceLib = new ResourceLib(resourceJABArea);
        return resourceLib.addResource(fileOrFolder, teamMemberRn, releaseNumberRn, enhancementRn, databaseAccessor);
    }
    
    public String getBase64String(String filenameAndPath) {
        return new ResourceLib().getBase64String(filenameAndPath);
    }

    public Boolean writeBase64StringToFile(String base64String, String filePathAndName) {
        
        try {
            // A decoding or write error arrives as an IOException, which is logged and turned into
            // false.
            byte[] buf = new BASE64Decoder().decodeBuffer(base64String);
            
            File f = new File(filePathAndName);
            // createNewFile does nothing when the file already exists; the stream below still
            // replaces its contents, so an existing file is overwritten.
            f.createNewFile();
            
            try (FileOutputStream s = new FileOutputStream(f)) {
                s.write(buf);
            }
            
            System.gc();
            
            return true;
        } catch (IOException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    public Boolean externalConnectToDatabase(String dataSource, String user, String password, String url, String databaseType) {
        
        try {
            DBFileSystemObject sandbox;
            
            try {
                sandbox = new DBFileSystemObject();
                sandbox.init();
                
                // For SQLite the name is resolved inside the sandbox folder: dataSource "notes.db"
                // becomes the value of getSandbox followed by "SQLiteDatabases/notes.db".
                if(databaseType.equals("SQLite"))
                    dataSource = sandbox.getSandbox() + "SQLiteDatabases/" + dataSource;
                
                // The connection is named by the current time in milliseconds, so each connect
                // call gets a new name.
                connectionName = String.valueOf(Calendar.getInstance().getTimeInMillis());
                
                // The accessor class is chosen by name, so databaseType "SQLite" loads
                // dblib.SQLite through its no-argument constructor; an unknown type gives
                // ClassNotFoundException and false.
                databaseAccessor = (IDatabaseAccessor)Class.forName("dblib." + databaseType).newInstance();
                // Uses the six-argument form with the URL; connectToDatabase below passes the host
                // instead.
                databaseAccessor.connectToDatabase(dataSource, user, password, connectionName, url, databaseType);
                
                return true;
            } catch (InstantiationException ex) {
                Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    public Boolean connectToDatabase(String host, String dataSource, String user, String password, String databaseType) {
        
        try {
            DBFileSystemObject sandbox;

            try {
                sandbox = new DBFileSystemObject();
                sandbox.init();

                if(databaseType.equals("SQLite"))
                    dataSource = sandbox.getSandbox() + "SQLiteDatabases/" + dataSource;

                connectionName = String.valueOf(Calendar.getInstance().getTimeInMillis());

                databaseAccessor = (IDatabaseAccessor)Class.forName("dblib." + databaseType).newInstance();
                databaseAccessor.connectToDatabase(host, dataSource, user, password, connectionName);
                
                return true;
            } catch (InstantiationException ex) {
                Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex) {
                Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Writes the image stored in the database with the given RN to a file.
     * @param rn RN of the image
     * @param destinationPath path of the file to be written
     * @return <code>true</code> if the file was written, <code>false</code> otherwise.
     */
    public Boolean writeImageToFile(String rn, String destinationPath) {
        
        try {
            // Null covers a missing record, a false success flag or undecodable data, and gives
            // false before anything is written to disk.
            byte[] b = getByteArrayForImage(rn);
            if(b == null)
                return false;
            
            File f = new File(destinationPath);
            f.createNewFile();
            
            try (FileOutputStream s = new FileOutputStream(f)) {
                s.write(b);
            }
            
            return true;
        } catch (IOException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    /**
     * Checks if the given extension is a valid extension for images. The list of valid
     * extensions is stored in the member <code>validImageExtentions</code>.
     * @param extension A possible image extension
     * @return <code>true</code> if the extension is valid, <code>false</code> otherwise.
     */
    public boolean isValidImageExtension(String extension) {
        // Matching is exact after lowercasing, so "JPG" is accepted but ".jpg" or "tiff" are not.
        return validImageExtentions.indexOf(extension.toLowerCase()) != -1;
    }
    
    /**
     * Returns the image stored in the database with the given RN, or a file type icon
     * if the file is not an image.
     * @param rn RN of the image
     * @return image for the given RN
     */
    public Image getImageFromDatabase(String rn) {
        
        String imageName = getNameForRn(rn);
        if(imageName == null)
            return null;
        int dot = imageName.lastIndexOf('.');
        // The extension is the text after the last dot, so "Photo.JPG" gives "JPG"; a name without
        // a dot falls back to its last three characters, so "readme" gives "ame".
        String extension = dot >= 0 ? imageName.substring(dot + 1) : imageName.substring(imageName.length() - 3, imageName.length());
        
        if(isValidImageExtension(extension)) {
            byte[] b = getByteArrayForImage(rn);
            if(b == null)
                return null;
            
            ImageIcon i = new ImageIcon(b);
            return i.getImage();
        }
        
        // Names that are not pictures get a 30x30 shell icon for their extension instead of their
        // contents.
        return getNoPreviewImage(extension, 30, 30);
    }
    
    public Boolean openFileForRn(String rn) {
        // Builds a Windows-style temp folder path ending in a backslash, so "/tmp" becomes "\tmp\"
        // and the file name can be appended directly.
        String tempDir = System.getProperty("java.io.tmpdir").replace("/", "\\");
        if(tempDir.charAt(tempDir.length() - 1) != '\\')
            tempDir += "\\";
        // Only the last name element is kept, so a stored name like "C:\docs\a.png" is written as
        // a.png in the temp folder.
        String imageName = fileNameOnly(getNameForRn(rn));
        String imageNameAndPath = tempDir + imageName;
        
        // The file is opened only if writing succeeded; the returned value reports the write, not
        // whether a program started.
        boolean written = writeImageToFile(rn, imageNameAndPath);
        if(written)
            openFile(imageNameAndPath);
        
        return written;
    }
    
    // Returns the last element of a stored name, without any folder or drive part.
    private static String fileNameOnly(String name) {
        if(name == null)
            return null;
        // Cuts after the last slash, backslash or colon; when none occurs the index is -1 and the
        // whole name is kept.
        int cut = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf('\\'), name.lastIndexOf(':')));
        return name.substring(cut + 1);
    }
    
    // Opens the file with its associated Windows program.
    private void openFile(String nameAndPath) {
        try {   
            // Passing the path as a separate array element keeps any spaces in it intact; the call
            // then blocks until rundll32 exits.
            Process p = Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", nameAndPath });   
            // If the wait is interrupted, the interrupt flag is set again so that callers can
            // still see it.
            try { p.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        } catch (IOException ex) { }     
    } 
      
    private Image getNoPreviewImage(String extension, int width, int height) {
        File file;
        try {
            // A temporary file with the extension gives the shell a file to report the icon for;
            // it is deleted once the large icon has been read, and an IOException gives null.
            file = ShellFolder.createTempFile(String.valueOf(Calendar.getInstance().getTimeInMillis()), "." + extension);
            ShellFolder sf = ShellFolder.getShellFolder(file);
            ImageIcon icon = new ImageIcon(sf.getIcon(true), sf.getFolderType());
            file.delete();
            return icon.getImage().getScaledInstance(width, height, 0);    
        } catch (IOException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    // Doubles single quotes so the value can be placed inside a SQL string literal.
    private static String escapeSql(String value) {
        // For example, O'Brien becomes O''Brien; null stays null.
        return value == null ? null : value.replace("'", "''");
    }
    
    private String getNameForRn(String rn) {
        try {
            String SQL = "SELECT name FROM picture " +
                         "WHERE picture_rn = '" + escapeSql(rn) + "' ";

            // The accessor returns JSON text in which element 1 holds resultRows, and the first
            // column of the first row is the name; a missing row raises JSONException, which is
            // logged and gives null.
            JSONArray result = new JSONArray(databaseAccessor.executeStatement(SQL));
            return result.getJSONObject(1).getJSONArray("resultRows").getJSONArray(0).getString(0);
        } catch (JSONException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    private byte[] getByteArrayForImage(String rn) {
        try {
            String SQL = "SELECT image FROM picture " +
                         "WHERE picture_rn = '" + escapeSql(rn) + "' ";

            String jsonResult = databaseAccessor.executeStatement(SQL);
            JSONArray result = new JSONArray(jsonResult);
            
            // Element 0 is the query's success flag; when it is false no bytes are read and null
            // is returned.
            if(!result.getBoolean(0))
                return null;
            
            String base64String = result.getJSONObject(1).getJSONArray("resultRows").getJSONArray(0).getString(0);
            return new BASE64Decoder().decodeBuffer(base64String);
        } catch (IOException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JSONException ex) {
            Logger.getLogger(FileArchiveThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public Boolean storeImage(String imagePath) {
        
        // Used only for its file name; ResourceLib reads the contents as base64, and a null result
        // there means nothing is stored.
        File image = new File(imagePath);
        
        String base64String = new ResourceLib().getBase64String(imagePath);        
        if(base64String == null)
            return false;
        
        // Name and path are quote-escaped, and backslashes in the path are doubled first, so
        // C:\img\a.png appears as C:\\img\\a.png in the SQL text.
        String sql = "INSERT INTO picture (image, name, path) VALUES ('" + base64String + "', '" + escapeSql(image.getName()) + "', '" + escapeSql(imagePath.replace("\\", "\\\\")) + "')";
        // Success is the flag in element 0 of the JSON that the accessor returns.
        return new JSONArray(databaseAccessor.executeStatement(sql)).getBoolean(0);
    }
}
