/*
 * Stand-in for the FtpBean library that ftp.ThreadWorker uses; it hands on to commons-net's
 * FTPClient in passive mode. The host may carry a port as "host:port" (21 otherwise). Failures
 * throw.
 */
package ftp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpBean {

    private FTPClient client;

    public void ftpConnect(String host, String user, String password) throws IOException {
        client = new FTPClient();
        String[] hostAndPort = host.split(":");
        client.connect(hostAndPort[0], hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 21);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(user, password)) {
            String reply = client.getReplyString();
            close();
            throw new IOException("FTP login to " + host + " refused: " + reply);
        }
        client.enterLocalPassiveMode();
    }

    public void putBinaryFile(String localFile, String remoteFile) throws IOException {
        client.setFileType(FTP.BINARY_FILE_TYPE);
        try (InputStream in = new FileInputStream(localFile)) {
            check(client.storeFile(remoteFile, in));
        }
    }

    public void getBinaryFile(String remoteFile, String localFile) throws IOException {
        client.setFileType(FTP.BINARY_FILE_TYPE);
        try (OutputStream out = new FileOutputStream(localFile)) {
            check(client.retrieveFile(remoteFile, out));
        }
    }

    /**
     * Fetches the file in ASCII mode and writes its lines with the given separator.
     */
    public void getAsciiFile(String remoteFile, String localFile, String separator) throws IOException {
        client.setFileType(FTP.ASCII_FILE_TYPE);
        InputStream in = client.retrieveFileStream(remoteFile);
        if (in == null) {
            check(false);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                Writer writer = new FileWriter(localFile)) {
            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line + separator);
            }
        }
        check(client.completePendingCommand());
    }

    public void close() throws IOException {
        if (client.isConnected()) {
            try {
                client.logout();
            } finally {
                client.disconnect();
            }
        }
    }

    private void check(boolean done) throws IOException {
        if (!done) {
            throw new IOException("FTP transfer failed: " + client.getReplyString());
        }
    }
}
