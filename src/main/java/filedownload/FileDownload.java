/*
 * Copies the bytes at a URL into a local file in 8192-byte chunks, and also checks, measures or
 * deletes a file by its path. The public shouldRun flag is checked before each chunk is written,
 * so a caller that clears it ends the copy early and leaves a partly written file.
 */
package filedownload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class FileDownload {

    public boolean shouldRun;

    public void downloadFile(String url, String fileToSaveTo) throws IOException {
        // Reset at each start so that a stop left over from an earlier download does not cancel
        // this one.
        shouldRun = true;
        try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
                FileOutputStream fos = new FileOutputStream(fileToSaveTo);
                BufferedOutputStream bout = new BufferedOutputStream(fos, 8192)) {
            byte data[] = new byte[8192];
            int x;
            // stops early once shouldRun is cleared
            while ((x = in.read(data)) > 0 && shouldRun) {
                bout.write(data, 0, x);
            }
        } catch (IOException e) {
            System.out.println(e);
            throw e;
        }
    }// download

    public void deleteFile(String fileToSaveTo) {
        File f = new File(fileToSaveTo);
        f.delete();
    }// deleteFile

    public long getFileSize(String fileToSaveto) {
        File f = new File(fileToSaveto);
        System.out.println(f.length());
        return f.length();
    }

    public boolean checkForFile(String fileToSaveTo) {
        File f = new File(fileToSaveTo);
        return f.exists();
    }// checkForFile
}// FileDownload
