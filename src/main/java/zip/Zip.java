/*
 * Builds and extracts zip archives with java.util.zip. ZipIntoFolder passes a file or folder to
 * getFiles, which recurses into subfolders and hands each plain file to addFile, all writing into
 * one archive. UnZip reads entries in order into a destination folder and checks each resolved
 * path with entryFile. Any failure during extraction makes it return false. During extraction,
 * shouldRun lets a caller stop the work and currentFileName shows the file being written.
 */
package zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip {

    static final int BUFFER = 1024;
    /**
     * UnZip never sets this back to true, so after a stop it must be reset before the next
     * extraction.
     */
    public boolean shouldRun = true;
    private BufferedOutputStream dest;
    private FileInputStream fis;
    private ZipInputStream zis;
    private String fileName;
    FileOutputStream fos;
    public String currentFileName;

    // Zips the given file or folder into C:/testzipFolders.zip
    public void ZipIntoFolder(String fileToZip) {
        try {
            String[] single_file = new String[1];
            // The archive path is fixed, so each call overwrites the same archive.
            FileOutputStream dest = new FileOutputStream("C:/testzipFolders.zip");
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            File f = new File(fileToZip);
            // list() returns null when the path is not a folder. In that case a one-element array
            // holding the full path is passed instead, and getFiles and addFile detect it by
            // comparing it with main.
            String[] files = f.list();
            if (files == null) {
                single_file[0] = fileToZip;
                getFiles(fileToZip, single_file, out);
            } else {
                getFiles(fileToZip, files, out);
            }
            close(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }// ZipIntoFolder

    public static void getFiles(String main, String[] files, ZipOutputStream out) {
        for (int i = 0; i < files.length; i++) {
            String filename = main;
            // In the single-file case files[0] equals main and the path is used as it is.
            // Otherwise each name is relative to main, e.g. main "C:/a" with "b.txt" gives
            // "C:/a/b.txt".
            if (!main.equals(files[0])) {
                filename = main + "/" + files[i];
            }
            File f = new File(filename);
            if (f.list() == null) {
                addFile(main, files[i], out);
            } else {
                String[] dir = f.list();
                for (int j = 0; j < dir.length; j++) {
                    // Children get their folder's relative path as a prefix so the recursive call
                    // still joins them to main, e.g. folder "sub" with child "x.txt" becomes
                    // "sub/x.txt".
                    dir[j] = files[i].concat("/" + dir[j]);
                }
                getFiles(main, dir, out);
            }
        }
    }// getFiles

    public static void addFile(String main, String file, ZipOutputStream out) {
        try {
            BufferedInputStream origin = null;
            byte data[] = new byte[BUFFER];
            String inputFile = main;
            if (!main.equals(file)) {
                inputFile = main + "/" + file;
            }
            System.out.println("Adding file: " + " " + inputFile);
            FileInputStream fi = new FileInputStream(inputFile);
            origin = new BufferedInputStream(fi, BUFFER);
            ZipEntry entry;
            // Entry names are paths relative to main. For a single file, the text after its first
            // '/' is kept instead, e.g. "C:/dir/f.txt" becomes "dir/f.txt".
            if (!main.equals(file)) {
                entry = new ZipEntry(file);
            } else {
                int x = file.indexOf('/');
                file = file.substring(x + 1, file.length());
                entry = new ZipEntry(file);
            }

            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }// addFile

    /**
     * Closing finishes the archive's central directory. A failure is printed, not thrown.
     */
    public static void close(ZipOutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }// close

    public boolean UnZip(String destination, String fileToZip) {
        try {
            dest = null;
            fis = new FileInputStream(fileToZip);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            fileName = fileToZip;
            File f = new File(destination);
            f.mkdir();
            String root = "---root---";
            // Runs only while shouldRun is true; it starts true, and a caller clears it to stop.
            while ((ze = zis.getNextEntry()) != null && shouldRun) {
                System.out.println("Extracting: " + ze);
                int count;
                byte data[] = new byte[BUFFER];
                String temp = ze.getName();
                // directory entries end with '/'
                if (temp.length() - 1 == ze.toString().lastIndexOf("/")) {
                    File d = entryFile(destination, ze.toString());
                    d.mkdir();
                    continue;
                }
                // A name with '/' that does not contain the current root sets root to its text
                // before the first '/' and creates that folder. E.g. "docs/a.txt" sets root
                // "docs", and "docs/b.txt" then skips this step.
                if (!temp.contains(root) && temp.contains("/")) {
                    root = temp.substring(0, temp.indexOf("/"));
                    File d = entryFile(destination, root + "/");
                    d.mkdir();
                }
                temp = destination + "/" + ze;
                File target = entryFile(destination, ze.getName());
                target.getParentFile().mkdirs();    //its folders, where the archive has no entries for them
                // Kept in a public field so a caller can see which file is being written.
                currentFileName = temp;
                fos = new FileOutputStream(target);
                dest = new BufferedOutputStream(fos, BUFFER);
                // Clearing shouldRun here leaves the current file partly written. The outer loop
                // then ends too, and the method still returns true.
                while ((count = zis.read(data, 0, BUFFER)) != -1 && shouldRun) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (dest != null) dest.close();     //the entry being written and the archive stay open otherwise
                if (zis != null) zis.close();
            } catch (IOException closeFailure) {
                System.out.println(closeFailure);
            }
            return false;
        }
    }// unzip

    private static File entryFile(String destination, String name) throws IOException {
        // Both paths are made canonical so that ".." segments are resolved before the prefix test.
        // An entry such as "../x.txt" lands above destination and throws, which UnZip turns into a
        // false result.
        File base = new File(destination).getCanonicalFile();
        File target = new File(destination + "/" + name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }// entryFile

    public static void main(String[] args) {
        Zip test = new Zip();
        test.UnZip("C:/testzipFolders", "C:/Users/exampleuser/AppData/Roaming/JAB_DBJSLibrary/testzipFolders.zip");
    }// main
}
