/*
 * Calls JabutilThread through a ThreadCommunicator for base64 coding, HTTP requests against a
 * loopback server, a file-lock check, a password prompt and a file chooser. Calls that open a
 * dialog block until answered, so they run on a pool thread while the test thread finds the Swing
 * component and acts on it through the event thread. The last test drives the lorrilia.FileChooser
 * applet the same way and checks that its answer is a semicolon-joined string rather than an
 * array.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ThreadCommunication.ThreadCommunicator;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JabutilThread through a ThreadCommunicator, as Jabutil joins it behind the licence gate, and the file chooser applet. */
class JabutilTest {

    @TempDir
    Path dir;

    @Test
    void base64RoundTrip() throws Exception {
        ThreadCommunicator tc = Support.communicator(JabutilThread.class);
        // "héllo" is six UTF-8 bytes, since é takes two, and six bytes encode to eight base64
        // characters with no padding.
        assertEquals("aMOpbGxv", tc.invokeMethod("base64EncodeString", "héllo"));
        assertEquals("héllo", tc.invokeMethod("decodeBase64String", "aMOpbGxv"));
    }

    @Test
    void httpCallsAgainstALoopbackServer() throws Exception {
        HttpServer server = Support.httpServer(Map.of("/file.txt", "hello".getBytes()));
        // A port found free but never bound gives a target that refuses connections.
        int closedPort = Support.freePort();
        try {
            ThreadCommunicator tc = Support.communicator(JabutilThread.class);
            assertEquals("hello", tc.invokeMethod("sendGetRequest", Support.url(server, "/file.txt")));
            // The expected answers are the request method followed by the data sent. The GET case
            // shows the data is still delivered when the method is GET.
            assertEquals("POST a=1&b=2", tc.invokeMethod("sendHttpRequest", Support.url(server, "/form"), "a=1&b=2",
                    "application/x-www-form-urlencoded", "POST"));
            assertEquals("GET q=2", tc.invokeMethod("sendHttpRequest", Support.url(server, "/search"), "q=2", "text/plain", "GET"));
            // A request that cannot connect answers null instead of throwing.
            assertNull(tc.invokeMethod("sendGetRequest", "http://127.0.0.1:" + closedPort + "/"));

            assertEquals(true, tc.invokeMethod("isServerReachable", Support.url(server, "/file.txt")));
            assertEquals(false, tc.invokeMethod("isServerReachable", "http://127.0.0.1:" + closedPort + "/"));
            // pseudoPing takes host and port without a scheme, unlike isServerReachable which
            // takes a URL.
            assertEquals(true, tc.invokeMethod("pseudoPing", "127.0.0.1:" + server.getAddress().getPort()));
            assertEquals(false, tc.invokeMethod("pseudoPing", "127.0.0.1:" + closedPort));

            File copy = dir.resolve("copy.txt").toFile();
            assertEquals(true, tc.invokeMethod("downloadFile", Support.url(server, "/file.txt"), copy.getPath()));
            assertEquals("hello", Files.readString(copy.toPath()));
            // The failed download answers false, and the next assertion shows the file from the
            // earlier download is left as it was.
            assertEquals(false, tc.invokeMethod("downloadFile", Support.url(server, "/missing.txt"), copy.getPath()));
            assertEquals("hello", Files.readString(copy.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void fileInUseWhileAnotherHolderLocksIt() throws Exception {
        Path file = Files.writeString(dir.resolve("held.txt"), "x");
        ThreadCommunicator tc = Support.communicator(JabutilThread.class);
        // The lock is held by this test's channel, so isFileInUse must report a lock held by
        // another channel. It answers false once try-with-resources releases it.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE); FileLock lock = channel.lock()) {
            assertEquals(true, tc.invokeMethod("isFileInUse", file.toString()));
        }
        assertEquals(false, tc.invokeMethod("isFileInUse", file.toString()));
    }

    /**
     * The call runs on the common pool, so a modal dialog it opens does not block the test thread
     * that must answer it.
     */
    private static CompletableFuture<Object> inBackground(ThreadCommunicator tc, String method, Object... args) {
        return CompletableFuture.supplyAsync(() -> tc.invokeMethod(method, args));
    }

    /**
     * The button is found first, then clicked later on the event thread, so the test thread does
     * not wait on a dialog that may block.
     */
    private static void click(String text) throws Exception {
        JButton button = Support.waitForComponent(JButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeLater(button::doClick);
    }

    @Test
    void promptForPasswordAnswersWhatIsTyped() throws Exception {
        ThreadCommunicator tc = Support.communicator(JabutilThread.class);
        // A null parent leaves the dialog without an owner window; the next two strings are the
        // message and the title.
        CompletableFuture<Object> answer = inBackground(tc, "promptForPassword", null, "Database password?", "Login");
        JPasswordField field = Support.waitForComponent(JPasswordField.class, f -> true);
        Support.onEventThread(() -> field.setText("s3cret"));
        click("OK");
        assertEquals("s3cret", answer.get(30, TimeUnit.SECONDS));

        answer = inBackground(tc, "promptForPassword", null, "Database password?", "Login");
        click("Cancel");
        // Cancelling the prompt answers null rather than an empty string.
        assertNull(answer.get(30, TimeUnit.SECONDS));
    }

    /**
     * With no files the chooser is cancelled; otherwise the given files are selected and approved
     * on the event thread.
     */
    private static void pick(File... files) throws Exception {
        JFileChooser chooser = Support.waitForComponent(JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            if (files.length == 0) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFiles(files);
                chooser.approveSelection();
            }
        });
    }

    @Test
    void fileChoosersAnswerWhatIsPicked() throws Exception {
        File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
        File folder = Files.createDirectories(dir.resolve("folder")).toFile();

        ThreadCommunicator tc = Support.communicator(JabutilThread.class);
        CompletableFuture<Object> picked = inBackground(tc, "FileChooser");
        pick(a, folder);
        // The paths are compared as sets because the order of the answer is not checked.
        assertEquals(Set.of(a.getPath(), folder.getPath()), Set.of((String[]) picked.get(30, TimeUnit.SECONDS)));
        picked = inBackground(tc, "FileChooser");
        pick();
        // Cancelling answers an empty array, not null.
        assertArrayEquals(new String[0], (String[]) picked.get(30, TimeUnit.SECONDS));

        lorrilia.FileChooser applet = new lorrilia.FileChooser();
        // init() runs before showFileChooser, as a browser would call it on an applet.
        applet.init();
        CompletableFuture<String> shown = CompletableFuture.supplyAsync(() -> applet.showFileChooser(dir.toString()));
        pick(a, folder);
        // The applet joins the chosen paths with ";" and answers "" when the chooser is cancelled.
        assertEquals(Set.of(a.getPath(), folder.getPath()), Set.of(shown.get(30, TimeUnit.SECONDS).split(";")));
        shown = CompletableFuture.supplyAsync(() -> applet.showFileChooser(dir.toString()));
        pick();
        assertEquals("", shown.get(30, TimeUnit.SECONDS));
    }
}
