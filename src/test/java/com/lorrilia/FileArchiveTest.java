/*
 * Drives FileArchiveThread through a ThreadCommunicator against a freshly created SQLite or MySQL
 * database loaded with the schema script for that type. A direct JDBC connection opened by the
 * test alongside the thread's own is used to seed rows and to check what the thread wrote. Image
 * tests store PNG files, read them back as images, files and base64, and check that an upper-case
 * extension still yields the image. Resource tests archive folder trees under enhancements,
 * extract them for a release, and check that CANCELLED enhancements are skipped and that a release
 * already extracted is left alone. A last pair checks that rows stored after addResource are
 * visible to a new connection.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ThreadCommunication.ThreadCommunicator;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileArchiveThread through a ThreadCommunicator, as FileArchiveApplet joins it, on a SQLite
 * database in the sandbox and on MariaDB, each with the shipped schema.
 */
class FileArchiveTest {

    /**
     * JUnit gives each test its own empty directory, so files like pic.png never collide between
     * tests.
     */
    @TempDir
    Path dir;

    /** Loads the schema into a fresh database and connects the thread to it; also answers a JDBC connection. */
    private Connection connect(ThreadCommunicator tc, String type) throws Exception {
        // The schema is loaded through this JDBC connection before the thread connects, so the
        // thread sees the tables at once.
        Connection c;
        Object connected;
        if (type.equals("SQLite")) {
            c = Support.sqlite(Support.freshSQLite("archive.db"));
            Support.runScript(c, Support.resource("/fileArchive/sqlite.sql"));
            // The thread receives only the name "archive.db", which must lead it to the same file
            // freshSQLite prepared for the JDBC connection.
            connected = tc.invokeMethod("connectToDatabase", "localhost", "archive.db", "", "", "SQLite");
        } else {
            c = Support.mysql(Support.freshMySQL("jab_archive"));
            Support.runScript(c, Support.resource("/fileArchive/mysql.sql"));
            connected = tc.invokeMethod("connectToDatabase", Support.MYSQL_HOST, "jab_archive", Support.MYSQL_USER,
                    Support.MYSQL_PASSWORD, "MySQL");
        }
        assertEquals(true, connected);
        return c;
    }

    private void storesAndReadsBackAnImage(String type) throws Exception {
        ThreadCommunicator tc = Support.communicator(FileArchiveThread.class);
        Connection c = connect(tc, type);
        File png = dir.resolve("pic.png").toFile();
        // A blank 30 by 20 RGB image is enough, since only its size and bytes are compared.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);

        assertEquals(true, tc.invokeMethod("storeImage", png.getPath()));
        // The row number is read straight from the table because storeImage answers only true or
        // false.
        ResultSet rs = c.createStatement().executeQuery("select picture_rn, name from picture");
        assertTrue(rs.next());
        String rn = rs.getString(1);
        assertEquals("pic.png", rs.getString(2));
        rs.close();

        Image image = (Image) tc.invokeMethod("getImageFromDatabase", rn);
        assertEquals(30, image.getWidth(null));
        assertEquals(20, image.getHeight(null));
        File copy = dir.resolve("copy.png").toFile();
        assertEquals(true, tc.invokeMethod("writeImageToFile", rn, copy.getPath()));
        assertArrayEquals(Support.bytes(png), Support.bytes(copy));
        // The MIME decoder skips characters outside the base64 alphabet, so the comparison still
        // holds if the answer is split into lines.
        assertArrayEquals(Support.bytes(png),
                Base64.getMimeDecoder().decode((String) tc.invokeMethod("getBase64String", png.getPath())));

        File upper = dir.resolve("UP.PNG").toFile();
        // Width 31 differs from the first image, so the later width check can only pass if this
        // row's image is decoded.
        ImageIO.write(new BufferedImage(31, 20, BufferedImage.TYPE_INT_RGB), "png", upper);
        assertEquals(true, tc.invokeMethod("storeImage", upper.getPath()));
        rs = c.createStatement().executeQuery("select picture_rn from picture where name = 'UP.PNG'");
        assertTrue(rs.next());
        Image shown = (Image) tc.invokeMethod("getImageFromDatabase", rs.getString(1));
        assertEquals(31, shown.getWidth(null), "an upper-case image extension shows the image, not an icon");
        c.close();
    }

    private void addsAndExtractsResources(String type) throws Exception {
        ThreadCommunicator tc = Support.communicator(FileArchiveThread.class);
        Connection c = connect(tc, type);
        // enhancement_status rows 1 and 2 let the two enhancements below differ only in status:
        // enhancement 5 is COMPLETED and 6 is CANCELLED, both for team member 7.
        c.createStatement().execute("insert into enhancement_status (enhancement_status_rn, enhancement_status_id) values (1, 'COMPLETED')");
        c.createStatement().execute("insert into enhancement_status (enhancement_status_rn, enhancement_status_id) values (2, 'CANCELLED')");
        c.createStatement().execute("insert into enhancement (enhancement_rn, enhancement_status_rn, team_member_rn) values (5, 1, 7)");
        c.createStatement().execute("insert into enhancement (enhancement_rn, enhancement_status_rn, team_member_rn) values (6, 2, 7)");
        Path proj = Files.createDirectories(dir.resolve("in/proj/src"));
        Files.writeString(proj.resolve("A.java"), "class A {}\n");
        // A binary file holding byte 255 checks that non-text content comes back byte for byte.
        Files.write(dir.resolve("in/proj/logo.bin"), new byte[] { 0, 1, 2, (byte) 255 });
        Files.writeString(Files.createDirectories(dir.resolve("in/old")).resolve("gone.txt"), "cancelled");

        // The second string matches the release later passed to extractResourcesForRelease, and
        // the third ties the folder to enhancement 5. The in/old folder is tied to the CANCELLED
        // enhancement 6.
        assertEquals(true, tc.invokeMethod("addResource", dir.resolve("in/proj").toString(), "7", "2", "5", "Code"));
        assertEquals(true, tc.invokeMethod("addResource", dir.resolve("in/old").toString(), "7", "2", "6", "Code"));

        Path out = Files.createDirectories(dir.resolve("out"));
        assertEquals(true, tc.invokeMethod("extractResourcesForRelease", "2", out.toString(), "7", "Code"));
        // Extraction keeps the archived folder's own name, so in/proj lands as out/proj with its
        // subfolders.
        assertEquals("class A {}\n", Files.readString(out.resolve("proj/src/A.java")));
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, Files.readAllBytes(out.resolve("proj/logo.bin")));
        assertFalse(Files.exists(out.resolve("old")), "a CANCELLED enhancement's rows are left out");
        // A JSON file written into the extracted folder maps each file name to the release it came
        // from, here "2" for logo.bin.
        assertEquals("2", new JSONObject(Files.readString(out.resolve("proj/_jabResourcesReleaseInfo"))).getString("logo.bin"));

        // Editing an extracted file and extracting the same release again shows whether the second
        // call rewrites files.
        Files.writeString(out.resolve("proj/src/A.java"), "edited");
        assertEquals(true, tc.invokeMethod("extractResourcesForRelease", "2", out.toString(), "7", "Code"));
        assertEquals("edited", Files.readString(out.resolve("proj/src/A.java")), "the same release is not extracted again");
        c.close();
    }

    /** addResource leaves the connection in autocommit, so a later image is stored for good. */
    private void storesAnImageAfterAResource(String type) throws Exception {
        ThreadCommunicator tc = Support.communicator(FileArchiveThread.class);
        Connection first = connect(tc, type);
        // The URL is kept so a new connection can be opened later. This first connection is closed
        // so only committed rows can show through the later one.
        String url = first.getMetaData().getURL();
        first.close();
        File png = dir.resolve("pic.png").toFile();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        Files.writeString(Files.createDirectories(dir.resolve("in")).resolve("a.txt"), "a");

        // The folder holds one file, so the resource table gains a row for the folder and one for
        // a.txt.
        assertEquals(true, tc.invokeMethod("addResource", dir.resolve("in").toString(), "7", "70", "4", "Code"));
        assertEquals(true, tc.invokeMethod("storeImage", png.getPath()));
        // A new connection sees only committed data. For SQLite the MySQL user and password are
        // passed as well.
        try (Connection c = DriverManager.getConnection(url, Support.MYSQL_USER, Support.MYSQL_PASSWORD)) {
            ResultSet rs = c.createStatement().executeQuery(
                    "select (select count(*) from resource), (select count(*) from picture)");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1), "the folder and its file");
            assertEquals(1, rs.getInt(2));
        }
    }

    @Test
    void imageOnSQLite() throws Exception {
        storesAndReadsBackAnImage("SQLite");
    }

    @Test
    void imageOnMySQL() throws Exception {
        storesAndReadsBackAnImage("MySQL");
    }

    @Test
    void resourcesOnSQLite() throws Exception {
        addsAndExtractsResources("SQLite");
    }

    @Test
    void resourcesOnMySQL() throws Exception {
        addsAndExtractsResources("MySQL");
    }

    @Test
    void imageAfterResourceOnSQLite() throws Exception {
        storesAnImageAfterAResource("SQLite");
    }

    @Test
    void imageAfterResourceOnMySQL() throws Exception {
        storesAnImageAfterAResource("MySQL");
    }
}
