/*
 * Holds the utility operations that DBThread's dispatch reaches by method name: a registration
 * lookup, dialogs, file locking, Base64, HTTP requests, reachability checks, downloads and a file
 * picker. Each public method runs on the worker thread. Those that touch files, the network or the
 * desktop catch their own failures and answer a fixed fallback value, so the caller's wait ends
 * with an answer. The two registration methods share the manager field.
 */
package com.lorrilia;

import ThreadCommunication.DBThread;

import filedownload.FileDownload;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The work behind Jabutil's calls.
 */
public class JabutilThread extends DBThread {

    /**
     * Built by isComputerRegistered and read by getLicenseByteArray, so the registration check
     * must run first on this thread.
     */
    private JABRegistrationManager manager;

    public String isComputerRegistered() {
        manager = new JABRegistrationManager(getParentApplet());
        return manager.isComputerRegistered();
    }

    public String getLicenseByteArray() {
        return manager.getLicenseByteArray();
    }

    /**
     * A modal password dialog; the text typed, or null on cancel.
     */
    public String promptForPassword(Component parent, String question, String title) {
        JPasswordField field = new JPasswordField(20);
        // Two grid rows stack the question above the field.
        JPanel panel = new JPanel(new GridLayout(2, 1));
        panel.add(new JLabel(question));
        panel.add(field);
        // Closing the dialog and pressing Cancel both give something other than OK_OPTION, so
        // either one yields null.
        int answer = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
    }

    public void beep() {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * True when another program holds the file, so that an exclusive lock can't be had.
     */
    public Boolean isFileInUse(String filenameAndPath) {
        // Opening for WRITE throws when the file is missing or can't be written; that lands in the
        // last catch and answers true.
        try (FileChannel channel = FileChannel.open(new File(filenameAndPath).toPath(), StandardOpenOption.WRITE)) {
            // tryLock answers null when another process holds a lock on the file. A lock held
            // elsewhere in this JVM throws OverlappingFileLockException instead, which also counts
            // as in use.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                return true;
            }
            // The lock is released at once; only whether it could be taken matters.
            lock.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public String base64EncodeString(String content) {
        return Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
    }

    public String decodeBase64String(String content) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped input also decodes.
        return new String(Base64.getMimeDecoder().decode(content), StandardCharsets.UTF_8);
    }

    public String sendGetRequest(String passedUrl) {
        return sendHttpRequest(passedUrl, "", null, "GET");
    }

    /**
     * Sends content as the body of a POST, or as the query of a GET, and returns the response
     * body; null when the request fails.
     */
    public String sendHttpRequest(String passedUrl, String content, String contentType, String getOrPost) {
        try {
            boolean post = "POST".equalsIgnoreCase(getOrPost);
            String url = passedUrl;
            if (!post && content != null && !content.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + content;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (post) {
                connection.setDoOutput(true);
                if (contentType != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                }
                OutputStream out = connection.getOutputStream();
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getInputStream throws for error statuses such as 404, so those requests also answer
            // null rather than the error body.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the URL with the desktop's program; false where there is none.
     */
    public Boolean openFile(String url) {
        try {
            // Throws on platforms without desktop support and on a malformed URI; both cases
            // answer false.
            Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Boolean isServerReachable(String passedUrl) {
        try {
            // Any URL that opens, of any scheme, counts as reachable; failures are not printed.
            InputStream in = new URL(passedUrl).openStream();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when a TCP connection to "host" or "host:port" (80 otherwise) opens.
     */
    public Boolean pseudoPing(String server) {
        // "host:3306" splits into the host and port 3306; a bare "host" uses port 80.
        String[] hostAndPort = server.split(":");
        try (Socket socket = new Socket()) {
            // The connect waits at most 3000 ms; a refused, unresolved or timed-out connection
            // answers false.
            socket.connect(new InetSocketAddress(hostAndPort[0],
                    hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 80), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public Boolean downloadFile(String source, String destination) {
        FileDownload download = new FileDownload();
        try {
            download.downloadFile(source, destination);
            // Success is judged by checkForFile on the destination, not by the download call
            // returning.
            return download.checkForFile(destination);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The files and folders picked, empty on cancel.
     */
    public String[] FileChooser() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);
        // A null parent centres the dialog on the screen; cancel and an error both give the empty
        // array.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return new String[0];
        }
        File[] files = chooser.getSelectedFiles();
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Absolute paths, in the order the chooser reports the selection.
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }
}
