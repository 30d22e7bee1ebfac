/*
 * Starts an embedded Apache FTP server on loopback, with one user whose writable home is a
 * temporary "remote" folder. The tests then call JABFTPApplet's putFile and getFile against it.
 * Results are checked against the server's files on disk, and results for a missing file or a
 * wrong password are also checked. The server, directory and host string are static and set up
 * once, so both tests share the remote folder.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ftp.JABFTPApplet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpTest {

    /**
     * Static so the server's home folder lives for the whole class rather than one test.
     */
    @TempDir
    static Path dir;
    static FtpServer server;
    static String host;

    @BeforeAll
    static void startServer() throws Exception {
        Files.createDirectories(dir.resolve("remote"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the chosen one is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("jab");
        user.setPassword("secret");
        user.setHomeDirectory(dir.resolve("remote").toString());
        // Without WritePermission the user could log in but uploads would be refused.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // Only after start() does the listener know its real port, so host is built here as
        // address and port.
        host = "127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void putAndGetAFileThroughTheApplet() throws Exception {
        // 70000 bytes with the pattern i*31 cover every byte value and are larger than a small
        // single read, so a truncated or altered transfer shows up.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31);
        }
        File local = dir.resolve("local.bin").toFile();
        Files.write(local.toPath(), data);
        JABFTPApplet applet = new JABFTPApplet();
        assertTrue(applet.putFile(host, "jab", "secret", "stored.bin", local.getPath()));
        assertArrayEquals(data, Support.bytes(dir.resolve("remote/stored.bin").toFile()));

        File back = dir.resolve("back.bin").toFile();
        // The final true asks for a binary transfer, so the bytes must match exactly.
        assertTrue(applet.getFile(host, "jab", "secret", "stored.bin", back.getPath(), true));
        assertArrayEquals(data, Support.bytes(back));

        // Two uploads on the same applet instance run at once on the common pool, checking that
        // each call gets its own result.
        CompletableFuture<Boolean> first = CompletableFuture.supplyAsync(
                () -> applet.putFile(host, "jab", "secret", "first.bin", local.getPath()));
        CompletableFuture<Boolean> second = CompletableFuture.supplyAsync(
                () -> applet.putFile(host, "jab", "secret", "second.bin", local.getPath()));
        assertTrue(first.get(60, TimeUnit.SECONDS), "concurrent calls each get their own answer");
        assertTrue(second.get(60, TimeUnit.SECONDS));
    }

    @Test
    void asciiGetWritesLinesAndFailuresAnswerFalse() throws Exception {
        // The remote file uses CRLF line ends, so the ASCII transfer must turn them into LF on the
        // local side.
        Files.writeString(dir.resolve("remote/notes.txt"), "one\r\ntwo\r\n");
        File local = dir.resolve("notes.txt").toFile();
        JABFTPApplet applet = new JABFTPApplet();
        assertTrue(applet.getFile(host, "jab", "secret", "notes.txt", local.getPath(), false));
        assertEquals("one\ntwo\n", Files.readString(local.toPath()));

        // A missing remote file or a wrong password answers false rather than throwing.
        assertFalse(applet.getFile(host, "jab", "secret", "missing.txt", local.getPath(), true));
        assertFalse(applet.putFile(host, "jab", "wrong", "x.bin", local.getPath()));
    }
}
