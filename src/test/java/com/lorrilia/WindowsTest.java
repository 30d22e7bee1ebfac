/*
 * Drives two Swing windows by finding components and clicking them: ProgressBarFrame, which
 * downloads a zip from a loopback HTTP server and unpacks it into the sandbox, and the sign
 * signature pad. getProgressBarFrame blocks, so it runs on another thread while the test clicks
 * Start, Exit, Cancel or Finish through button, which waits up to ten seconds for a showing button
 * with that text. The download test covers a full run, an exit, a 404 and a zip without its size
 * file; the pad test feeds mouse events, then checks the stroke text, redrawing from it, clearing
 * and image scaling.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The download window, as ProgressBar.init joins it, and the signature pad, under Xvfb. */
class WindowsTest {

    private static JButton button(String text) throws Exception {
        return Support.waitForComponent(JButton.class, b -> text.equals(b.getText()));
    }

    @Test
    void downloadWindowFetchesAndUnpacksTheZipIntoTheSandbox() throws Exception {
        // Random bytes barely compress, so the zip stays about 3 MB; seed 7 gives the same content
        // each run.
        byte[] big = new byte[3_000_000];
        new Random(7).nextBytes(big);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("demo/big.bin"));
            out.write(big);
            out.putNextEntry(new ZipEntry("demo/small.txt"));
            out.write("small".getBytes());
        }
        // /x.zip and /z.zip serve the same archive; only x has xREADME.txt, holding the unpacked
        // size 3,000,000 + 5 = 3,000,005, while /y.zip answers 404 though yREADME.txt exists.
        HttpServer server = Support.httpServer(Map.of("/x.zip", zip.toByteArray(), "/z.zip", zip.toByteArray(),
                "/xREADME.txt", (big.length + 5 + " bytes unzipped\n").getBytes(), "/yREADME.txt", "5\n".getBytes()));
        DBFileSystemObject sandbox = new DBFileSystemObject();
        try {
            // The future's Boolean is the method's answer: true once the zip is unpacked, false
            // after Exit or a failed download.
            CompletableFuture<Boolean> call = CompletableFuture.supplyAsync(() -> new ProgressBarFrame()
                    .getProgressBarFrame(null, Support.url(server, "/x.zip")));
            // The click is queued on the event thread rather than made from the test thread.
            SwingUtilities.invokeLater(button("Start")::doClick);
            // true arrives before Finish is clicked, so the answer does not wait for the window to
            // close.
            assertEquals(true, call.get(60, TimeUnit.SECONDS));
            JButton finish = button("Finish");
            SwingUtilities.invokeAndWait(finish::doClick);
            // Finish disposes the window, so it is no longer displayable.
            assertFalse(SwingUtilities.getWindowAncestor(finish).isDisplayable());
            assertArrayEquals(big, Files.readAllBytes(Path.of(sandbox.getSandbox(), "demo/big.bin")));
            assertEquals("small", Files.readString(Path.of(sandbox.getSandbox(), "demo/small.txt")));
            assertFalse(Files.exists(Path.of(sandbox.getSandbox(), "Download File Size.txt")), "the size file is deleted");

            call = CompletableFuture.supplyAsync(() -> new ProgressBarFrame().getProgressBarFrame(null, Support.url(server, "/x.zip")));
            // Start is only waited for, not clicked; Exit before starting makes the call answer
            // false.
            button("Start");
            SwingUtilities.invokeLater(button("Exit")::doClick);
            assertEquals(false, call.get(30, TimeUnit.SECONDS));

            ProgressBarFrame missing = new ProgressBarFrame();
            call = CompletableFuture.supplyAsync(() -> missing.getProgressBarFrame(null, Support.url(server, "/y.zip")));
            SwingUtilities.invokeLater(button("Start")::doClick);
            assertEquals(false, call.get(30, TimeUnit.SECONDS), "a zip that answers 404 ends cancelled");
            // The test reads canceled directly; the 404 run sets it.
            assertEquals(true, missing.canceled);
            // Cancel then shows a Restart button, which the test only waits for.
            SwingUtilities.invokeLater(button("Cancel")::doClick);
            button("Restart");
            // Disposing this frame keeps later button searches, which look through every showing
            // window, from finding its buttons.
            SwingUtilities.invokeAndWait(missing::dispose);

            ProgressBarFrame unsized = new ProgressBarFrame();
            call = CompletableFuture.supplyAsync(() -> unsized.getProgressBarFrame(null, Support.url(server, "/z.zip")));
            SwingUtilities.invokeLater(button("Start")::doClick);
            assertEquals(true, call.get(60, TimeUnit.SECONDS), "a zip without its size file still downloads");
            SwingUtilities.invokeAndWait(unsized::dispose);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Sends a left-button event with click count 1 straight to the panel, without a real pointer.
     */
    private static void mouse(JPanel panel, int id, int x, int y) {
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
                MouseEvent.BUTTON1));
    }

    /**
     * The text is groups of four numbers x1 y1 x2 y2, strokes ended by b; each group with distinct
     * ends becomes one string, and the set ignores order and repeats after a redraw.
     */
    private static Set<String> segments(String signature) {
        Set<String> segments = new HashSet<String>();
        // Swapping b for a space lets one split read every stroke as one run of numbers; the
        // double space before b collapses under split(" +").
        String[] numbers = signature.replace("b", " ").trim().split(" +");
        // i + 3 < length stops at the last full group of four.
        for (int i = 0; i + 3 < numbers.length; i += 4) {
            // zero-length dots mark points that lie on the strokes' lines
            if (!(numbers[i] + numbers[i + 1]).equals(numbers[i + 2] + numbers[i + 3])) {
                segments.add(numbers[i] + " " + numbers[i + 1] + " " + numbers[i + 2] + " " + numbers[i + 3]);
            }
        }
        return segments;
    }

    @Test
    void signaturePadRecordsRestoresAndClearsStrokes() throws Exception {
        sign pad = new sign();
        JFrame frame = new JFrame("signature");
        // The frame is shown and the pad initialised on the event thread before any events are
        // sent.
        Support.onEventThread(() -> {
            frame.add(pad);
            frame.setSize(400, 200);
            frame.setVisible(true);
            pad.init();
            frame.validate();
        });
        // The drawing panel is the first JPanel inside the pad with any mouse listener.
        JPanel panel = Support.find(pad, JPanel.class, p -> p.getMouseListeners().length > 0);
        // Two strokes: press at 10,20 and drag to 12,22; then press at 30,40 and drag to 35,45 and
        // 40,50.
        Support.onEventThread(() -> {
            mouse(panel, MouseEvent.MOUSE_PRESSED, 10, 20);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, 12, 22);
            mouse(panel, MouseEvent.MOUSE_RELEASED, 12, 22);
            mouse(panel, MouseEvent.MOUSE_PRESSED, 30, 40);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, 35, 45);
            mouse(panel, MouseEvent.MOUSE_DRAGGED, 40, 50);
            mouse(panel, MouseEvent.MOUSE_RELEASED, 40, 50);
        });
        String signature = pad.signature();
        // The first stroke reads 10 20 10 20, a dot at the press, then 10 20 12 22 for the drag,
        // ending in two spaces and b; the second has a dot at 30 40, then segments to 35 45 and 40
        // 50.
        assertEquals("10 20 10 20 10 20 12 22  b30 40 30 40 30 40 35 45 35 45 40 50  b", signature);

        // After redrawing from the text, a drag with no press at 50,60 must add no segment to the
        // original three.
        Support.onEventThread(() -> pad.parseAndDrawSignatureString(signature));
        Support.onEventThread(() -> mouse(panel, MouseEvent.MOUSE_DRAGGED, 50, 60));
        assertEquals(Set.of("10 20 12 22", "30 40 35 45", "35 45 40 50"), segments(pad.signature()));
        Support.onEventThread(pad::clear);
        assertEquals("", pad.signature());

        // Width 450 from 900 keeps the 3:1 shape, so the height is 300 × 450 / 900 = 150.
        BufferedImage resized = pad.resizeImageToWidth(new BufferedImage(900, 300, BufferedImage.TYPE_INT_RGB), 450);
        assertEquals(450, resized.getWidth());
        assertEquals(150, resized.getHeight());
        frame.dispose();
    }
}
