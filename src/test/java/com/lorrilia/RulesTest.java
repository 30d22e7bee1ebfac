/*
 * Checks three lower-level rules directly, without a thread: the dblib SQLite accessor's JSON
 * answers and error reports, Zip.UnZip on an archive holding an entry whose name climbs above the
 * target folder, and ResourceLib.extractResource on rows whose path climbs out or that belong to
 * another area. The last two write under the per-test temporary folder and check that nothing
 * lands beside the target.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import JAB.ResourceLib;

import dblib.IDatabaseAccessor;
import dblib.SQLite;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zip.Zip;

/** Rules the jobs rest on. */
class RulesTest {

    @TempDir
    Path dir;

    @Test
    void databaseAccessorAnswers() {
        IDatabaseAccessor db = new SQLite();
        // The file does not exist yet and connecting still succeeds; user and password are null
        // here.
        assertTrue(db.connectToDatabase(" ", dir.resolve("rules.db").toString(), null, null, "c"));
        // A statement that changes no rows answers [true,"0"].
        assertEquals("[true,\"0\"]", db.executeStatement("create table t (id integer, name text)"));
        assertEquals("[true,[1,1]]", db.executeBatch("[\"insert into t values (1, ' x ')\", \"insert into t values (2, null)\"]"));
        // Both rows change, so the count is "2"; ids become 11 and 12.
        assertEquals("[true,\"2\"]", db.executeStatement("update t set id = id + 10"));
        JSONObject result = new JSONArray(db.executeStatement("select id, name from t order by id")).getJSONObject(1);
        assertEquals("[\"id\",\"name\"]", result.getJSONArray("columnHeadings").toString());
        // Values come back trimmed and a SQL null as an empty string: ' x ' reads as "x" and the
        // null name as "".
        assertEquals("[[\"11\",\"x\"],[\"12\",\"\"]]", result.getJSONArray("resultRows").toString());
        assertEquals("[\"INTEGER\",\"TEXT\"]", result.getJSONArray("columnTypes").toString());
        // The parameter is the string "12" and still matches the integer id, so one row is
        // deleted.
        assertEquals("[true,\"1\"]", db.executeParameterizedStatement("delete from t where id = ?", "[\"12\"]"));

        // A failure answers [false, message], where the message names the missing table.
        JSONArray bad = new JSONArray(db.executeStatement("select * from missing"));
        assertFalse(bad.getBoolean(0));
        assertTrue(bad.getString(1).contains("missing"));
        assertFalse(new JSONArray(db.executeBatch("[\"insert into missing values (1)\"]")).getBoolean(0));
        assertFalse(db.isExternal());
    }

    @Test
    void unzipRefusesAnEntryLeadingOutsideTheTargetFolder() throws Exception {
        Path archive = dir.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive.toFile()))) {
            out.putNextEntry(new ZipEntry("docs/ok.txt"));
            out.write("fine".getBytes());
            out.putNextEntry(new ZipEntry("docs/deep/er.txt"));
            out.write("deeper".getBytes());
            // The name starts with ../, so writing it as given would put it in dir, the target's
            // parent.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("bad".getBytes());
        }
        Path target = Files.createDirectories(dir.resolve("target"));
        Zip zip = new Zip();
        // UnZip answers false, yet the two entries before the bad one are written, including the
        // nested deep folder.
        assertFalse(zip.UnZip(target.toString(), archive.toString()));
        assertEquals("fine", Files.readString(target.resolve("docs/ok.txt")));
        assertEquals("deeper", Files.readString(target.resolve("docs/deep/er.txt")));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
    }

    @Test
    void resourceExtractionSkipsRowsWhosePathLeavesTheFolder() throws Exception {
        String path = dir.resolve("resources.db").toString();
        try (Connection c = Support.sqlite(new java.io.File(path))) {
            Support.runScript(c, Support.resource("/fileArchive/sqlite.sql"));
            // Resource values are stored as Base64 text; the extracted file must hold the decoded
            // bytes, data.
            String value = Base64.getEncoder().encodeToString("data".getBytes());
            // Three rows for release 3: one plain, one whose path /../ leads out of the folder,
            // and one in the Docs area.
            c.createStatement().execute("insert into resource (resource_id, resource_vle, release_number_rn, resource_path,"
                    + " resource_type, resource_jab_area) values ('kept.txt', '" + value + "', 3, '/', 'file', 'Code'),"
                    + " ('escaped.txt', '" + value + "', 3, '/../', 'file', 'Code'),"
                    + " ('other.txt', '" + value + "', 3, '/', 'file', 'Docs')");
        }
        IDatabaseAccessor db = new SQLite();
        assertTrue(db.connectToDatabase(" ", path, "", "", "c"));
        Path out = Files.createDirectories(dir.resolve("out"));
        // Built for area Code, the extraction still answers true although one row is not written.
        assertTrue(new ResourceLib("Code").extractResource("3", out.toString(), db, "1"));
        assertEquals("data", Files.readString(out.resolve("kept.txt")));
        // escaped.txt would have landed in dir, the parent of out, had /../ been followed.
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        assertFalse(Files.exists(out.resolve("other.txt")), "another area's rows are not extracted");
    }
}
