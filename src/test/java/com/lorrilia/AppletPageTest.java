/*
 * Drives the applets end to end through a separate JVM. page starts the AppletPage runner with an
 * applet class and its parameters, feeds it one JSON call per line on standard input and collects
 * the answer lines from standard output. The first test builds and queries a SQLite database
 * through those lines. The second checks that each applet starts and answers, with the gated calls
 * returning their unregistered values.
 */
package com.lorrilia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Each applet started by the AppletPage stand-in as the README shows, answering call lines; the
 * gated ones give their unregistered answers, since the licence check stays in force.
 */
class AppletPageTest {

    /** Runs a page for the applet and returns the lines that answer the calls (the last ones printed). */
    static List<String> page(String applet, List<String> parameters, String... calls) throws Exception {
        // The child JVM takes extra options from stubs/jvm.args, shares this JVM's home folder and
        // runs on the test classpath, using Surefire's property when Maven runs the test.
        List<String> command = new ArrayList<String>(List.of("java", "@stubs/jvm.args",
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "AppletPage", applet));
        command.addAll(parameters);
        // Discarding standard error keeps the child from blocking on an unread pipe.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        process.getOutputStream().write((String.join("\n", calls) + "\n").getBytes(StandardCharsets.UTF_8));
        // Closing standard input ends the list of calls.
        process.getOutputStream().close();
        // Output is read to its end before waitFor, so the child can't stall on a full pipe; the
        // wait then allows 60 seconds.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        List<String> lines = out.lines().toList();
        // Other printed lines may come first, so only the last lines, one per call, are kept.
        return lines.subList(lines.size() - calls.length, lines.size());
    }

    @Test
    void mySQLiteAccessorPageCreatesADatabaseFromCallLines() throws Exception {
        File file = Support.freshSQLite("page.db");
        List<String> answers = page("com.lorrilia.MySQLiteAccessor", List.of(),
                "[\"setDatabaseType\", \"SQLite\"]",
                "[\"connectToDatabase\", \"page.db\", \"\", \"\", \"c1\", \"localhost\"]",
                "[\"executeStatement\", \"create table person (person_rn integer primary key, name text)\"]",
                "[\"executeStatement\", \"insert into person (name) values ('Ada')\"]",
                "[\"getTableNames\"]",
                "[\"executeStatement\", \"select name from person\"]",
                "[\"noSuchCall\"]");
        // Plain calls answer a bare true; statements answer a two-element array led by true.
        assertEquals(List.of("true", "true", "[true,\"0\"]", "[true,\"1\"]"), answers.subList(0, 4));
        assertTrue(answers.get(4).contains("[\"\",\"\",\"person\",\"TABLE\""), answers.get(4));
        // A select answers its column types, headings and rows as one JSON object after the
        // success flag.
        assertEquals("[true,{\"columnTypes\":[\"TEXT\"],\"columnHeadings\":[\"name\"],\"resultRows\":[[\"Ada\"]]}]",
                answers.get(5));
        // An unknown call still produces an answer line, prefixed "error: ".
        assertTrue(answers.get(6).startsWith("error: "));
        assertTrue(file.isFile());
    }

    @Test
    void everyAppletStartsAndAnswersACallLineTheGatedOnesUnregistered() throws Exception {
        // Ten arguments in the converter's order, source then target, each as host, database,
        // user, password and type.
        String tenArgs = "[\"moveStructureOnly\",\"localhost\",\"a.db\",\"\",\"\",\"SQLite\",\"localhost\",\"b.db\",\"\",\"\",\"SQLite\"]";
        assertEquals(List.of("false"), page("com.lorrilia.ProgressBar", List.of("FILE=http://127.0.0.1:1/x.zip"),
                "[\"getRegistered\"]"));
        // Each answer is the unregistered one for its call, even for setDatabaseType, which the
        // ungated SQLite accessor answers true further down.
        assertEquals(List.of("false", "false", "false", "null", "null", "false", "null", "false"),
                page("com.lorrilia.MyDatabaseAccessor", List.of("databaseType=SQLite"),
                        "[\"setDatabaseType\", \"SQLite\"]",
                        "[\"connectToDatabase\", \"a.db\", \"\", \"\", \"c1\", \"localhost\"]",
                        "[\"connectToDatabase\", \"a.db\", \"\", \"\", \"c1\", \"http://127.0.0.1:1/\", \"SQLite\"]",
                        "[\"executeStatement\", \"select 1\"]",
                        "[\"getTableNames\"]",
                        "[\"isMySQLEnabled\"]",
                        "[\"checkAutoIncrement\", \"t\"]",
                        "[\"moveTableRns\", \"a.db\", \"c1\", \"b.db\", \"c2\", \"{}\"]"));
        assertEquals(List.of("null", "false", "false"), page("com.lorrilia.FileArchiveApplet",
                List.of("externalURL=", "host=localhost", "dataSource=archive.db", "databaseType=SQLite", "user=", "password="),
                "[\"getBase64String\", \"pom.xml\"]", "[\"storeFile\", \"pom.xml\"]",
                "[\"connectToDatabase\", \"archive.db\", \"\", \"\"]"));
        // Without the externalURL parameter the applet still starts and answers storeFile with
        // false.
        assertEquals(List.of("false"), page("com.lorrilia.FileArchiveApplet",
                List.of("host=localhost", "dataSource=archive.db", "databaseType=SQLite"), "[\"storeFile\", \"pom.xml\"]"));
        assertEquals(List.of("false"), page("com.lorrilia.DatabaseConverterApplet", List.of(), tenArgs));
        assertEquals(List.of("Not Registered"), page("com.lorrilia.JABRegistrationApplet", List.of(),
                "[\"getExpirationDate\"]"));
        assertEquals(List.of("null", "false", "false"), page("com.lorrilia.Jabutil", List.of(),
                "[\"base64EncodeString\", \"x\"]", "[\"pseudoPing\", \"127.0.0.1:1\"]", "[\"isFileInUse\", \"pom.xml\"]"));
        assertEquals(List.of("true"), page("com.lorrilia.MySQLiteAccessor", List.of(), "[\"setDatabaseType\", \"SQLite\"]"));
        assertEquals(List.of(""), page("com.lorrilia.sign", List.of(), "[\"signature\"]"));
        assertEquals(List.of("false"), page("ftp.JABFTPApplet", List.of(),
                "[\"putFile\", \"127.0.0.1:1\", \"u\", \"p\", \"r.txt\", \"pom.xml\"]"));
        assertEquals(List.of("true"), page("lorrilia.FileChooser", List.of(), "[\"isActive\"]"));
    }
}
