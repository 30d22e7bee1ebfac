package JAB;

import dblib.IDatabaseAccessor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Uploads file trees as Base64 rows of the resource table and extracts them back to disk, with
 * every query scoped by resourceJABArea. Each public operation has a direct and an external path,
 * and inside each, SQLite gets built SQL text while other databases get stored-procedure calls.
 */
public class ResourceLib {

    /**
     * Default area used when the no-argument constructor is used. Every insert and extract query
     * filters on it.
     */
    String resourceJABArea = "Code";

    public ResourceLib() {
        System.out.println("ResourceLib: 2010-12-20 10:52am");
    }

    /**
     * Constructor that takes an area parameter. This parameter is used
     * throughout the queries in these functions.
     * @param resourceJABArea           The JAB area for the resources.
     */
    public ResourceLib(String resourceJABArea) {
        this();
        this.resourceJABArea = resourceJABArea;
    }

    /**
     * Takes a String representing the resource file or folder to upload. Uploads
     * this resource to the database using the given database accessor.
     *
     * @param fileOrFolder          String for the file or folder to add as a resource
     * @param teamMemberRn          Name of the team member adding this resource
     * @param releaseNumberRn       Release number that this resource was created in
     * @param enhancementRn         Enhancement that is adding this resource (if in
     *                              JAB_area == code)
     * @param databaseAccessor      Database accessor to use in uploading the file contents
     */
    public Boolean addResource(String fileOrFolder,
            String teamMemberRn,
            String releaseNumberRn,
            String enhancementRn,
            IDatabaseAccessor databaseAccessor) {

        // Any exception, including one from isExternal, ends as false without being logged.
        try {
            // test which database if given here:
            if (databaseAccessor.isExternal())
                return addResourceExternal(fileOrFolder, teamMemberRn, releaseNumberRn,
                    enhancementRn, databaseAccessor);
            else
                return addResourceDirect(fileOrFolder, teamMemberRn, releaseNumberRn,
                    enhancementRn, databaseAccessor);
        }
        catch (Exception e) {
            return false;
        }

    }

    /**
     * Takes a String representing the resource file or folder to upload. Uploads
     * this resource to the database using the given database accessor.
     *
     * @param fileOrFolder          String for the file or folder to add as a resource
     * @param teamMemberRn          Name of the team member adding this resource
     * @param releaseNumberRn       Release number that this resource was created in
     * @param enhancementRn         Enhancement that is adding this resource (if in
     *                              JAB_area == code)
     * @param databaseAccessor      Database accessor to use in uploading the file contents
     */
    public Boolean addResourceExternal(String fileOrFolder,
            String teamMemberRn,
            String releaseNumberRn,
            String enhancementRn,
            IDatabaseAccessor databaseAccessor) {

        try {

            File file = new File(fileOrFolder);

            if (!file.exists()) {
                return false;
            }
            
            // The root gets path "/", and its children are stored under "/" plus its name.
            if (insertResourceExternal(file, databaseAccessor, teamMemberRn, releaseNumberRn,
                    enhancementRn, "/"))
                return true;

        }
        catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return false;

    }

    /**
     * Helper function for addResourceExternal that takes a File instead of a
     * String. Called recursively from directory objects to handle possibly
     * nested folders. Also stores the relative path for every file and
     * directory.
     *
     * @param fileOrFolder      File to store in database
     * @param databaseAccessor  DatabaseAccessor object
     * @param resourcePath      Path of this resource
     * @return                  True if resource stored correctly
     * @throws SQLException
     */
    private boolean insertResourceExternal(File fileOrFolder,
            IDatabaseAccessor databaseAccessor,
            String teamMemberRn,
            String releaseNumberRn,
            String enhancementRn,
            String resourcePath) throws SQLException {

        try {

            System.out.println ("Processing " + fileOrFolder.getAbsolutePath());

            // for file or folder, store this item in the database
            // this piece stays the same whether db is external or direct
            String resourceType = fileOrFolder.isDirectory()?"directory":"file";
            String resourceId = fileOrFolder.getName();
            // Date.toString() text in the JVM's default time zone, a different format from the UTC
            // stamp used by insertResourceDirect.
            String resourceDateCreated = Calendar.getInstance().getTime().toString();
            // The value is "" for a directory and null when the file has vanished or could not be
            // read. With null, getBytes throws, and the catch below returns false.
            String resourceValue = getResourceValue(fileOrFolder);
            InputStream in = new ByteArrayInputStream(resourceValue.getBytes("UTF-8"));

            if (databaseAccessor.externalDatabaseType.equals("SQLite")) {
                // resourceValue is embedded without escapeSql because Base64 text contains no
                // single quote. escapeSql passes null through, and concatenation then writes the
                // text null inside quotes, whereas the CallableStatement branch binds a real SQL
                // NULL.
                String sql = "insert into resource (resource_dte_crtd, " +
                        "team_member_rn, resource_id, resource_vle, " +
                        "enhancement_rn, release_number_rn, resource_path, " +
                        "resource_type, resource_jab_area) values ('" +
                        resourceDateCreated + "', '" + escapeSql(teamMemberRn) + "', '" +
                        escapeSql(resourceId) + "', '" + resourceValue + "', '" +
                        escapeSql(enhancementRn) + "', '" + escapeSql(releaseNumberRn) + "', '" +
                        escapeSql(resourcePath) + "', '" + resourceType + "', '" +
                        escapeSql(resourceJABArea) + "')";
                databaseAccessor.executeStatement(sql);
            }
            else {
                CallableStatement cs =
                        databaseAccessor.getCurrentConnection().prepareCall
                        (" { call insertResourceExternal_query(?, ?, ?, ?, ?, ?, ?, ?, ?) }");
                cs.setString(1, resourceDateCreated);
                cs.setString(2, teamMemberRn);
                cs.setString(3, resourceId);
                // The parameter gets the UTF-8 bytes of the Base64 text, not the raw file bytes,
                // so both branches store the same encoded text.
                cs.setBinaryStream(4, in);
                cs.setString(5, enhancementRn);
                cs.setString(6, releaseNumberRn);
                cs.setString(7, resourcePath);
                cs.setString(8, resourceType);
                cs.setString(9, resourceJABArea);
                cs.execute();
                cs.close();
            }

            // if it's a folder, loop through its children
            if (fileOrFolder.isDirectory()) {

                // Recursion stops at the first child that fails, and this method returns false. No
                // transaction is opened here, so rows already written are not undone by this
                // method.
                File[] filesAndFolders = fileOrFolder.listFiles();

                for (int i = 0; i < filesAndFolders.length; i++) {

                    // Each child gets this folder's path plus its name and a slash. Uploading
                    // /home/u/proj gives proj the path "/", proj/src the path "/proj/", and
                    // proj/src/A.java the path "/proj/src/", so extraction rebuilds proj under the
                    // target folder.
                    File childFileOrFolder = filesAndFolders[i];

                    // yes, we are calling it recursively here
                    if (!insertResourceExternal(childFileOrFolder, databaseAccessor,
                            teamMemberRn, releaseNumberRn, enhancementRn,
                            resourcePath + fileOrFolder.getName() + "/"))
                        return false;

                }

            }
            else
                return true;

        }
        catch (Exception e) {
            return false;
        }

        return true;

    }

    /**
     * Takes a String representing the resource file or folder to upload. Uploads
     * this resource to the database using the given database accessor, batching
     * the inserts in a single transaction.
     *
     * @param fileOrFolder          String for the file or folder to add as a resource
     * @param teamMemberRn          Name of the team member adding this resource
     * @param releaseNumberRn       Release number that this resource was created in
     * @param enhancementRn         Enhancement that is adding this resource (if in
     *                              JAB_area == code)
     * @param databaseAccessor      Database accessor to use in uploading the file contents
     */
    public Boolean addResourceDirect(String fileOrFolder,
            String teamMemberRn,
            String releaseNumberRn,
            String enhancementRn,
            IDatabaseAccessor databaseAccessor) {

        try {

            // Autocommit is switched off before anything else so the whole tree is committed once.
            // Commit is reached only when every node succeeded; the finally block below puts the
            // connection back in autocommit mode, whatever the outcome.
            databaseAccessor.getCurrentConnection().setAutoCommit(false);

            File file = new File(fileOrFolder);

            // A missing path returns false before any row is written.
            if (!file.exists()) {
                return false;
            }

            Statement statement =
                    databaseAccessor.getCurrentConnection().createStatement();

            if (insertResourceDirect(file, statement, databaseAccessor, teamMemberRn,
                    releaseNumberRn, enhancementRn, "/")) {

                // SQLite inserts were only queued by addBatch, and nothing reaches the database
                // before this call. Stored-procedure calls have already run during the walk and
                // become permanent only with the commit below.
                statement.executeBatch();
                statement.close();
                databaseAccessor.getCurrentConnection().commit();

                return true;

            }
            statement.close();
            
        }
        catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            // Rows not committed above are rolled back before autocommit is switched on again.
            try {
                databaseAccessor.getCurrentConnection().rollback();
                databaseAccessor.getCurrentConnection().setAutoCommit(true);
            }
            catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }

        return false;

    }

    /**
     * Helper function for addResourceDirect that takes a File and the Statement
     * created from the DatabaseAccessor object. For SQLite the inserts are
     * added to the statement's batch.
     *
     * @param fileOrFolder      File or folder to store in database
     * @param statement         Statement object created from database accessor
     * @param databaseAccessor  DatabaseAccessor object
     * @param resourcePath      Path of this resource
     * @return                  True if resource stored correctly
     * @throws SQLException
     */
    private boolean insertResourceDirect(File fileOrFolder,
            Statement statement,
            IDatabaseAccessor databaseAccessor,
            String teamMemberRn,
            String releaseNumberRn,
            String enhancementRn,
            String resourcePath) throws SQLException,
            UnsupportedEncodingException {

        System.out.println ("Processing " + fileOrFolder.getAbsolutePath());

        // for file or folder, store this item in the database
        // this piece stays the same whether db is external or direct
        String resourceType = fileOrFolder.isDirectory()?"directory":"file";
        String resourceId = fileOrFolder.getName();
        // The value is "" for a directory and null when the file could not be read. With null,
        // getBytes throws, and the exception reaches addResourceDirect, which logs it and returns
        // false.
        String resourceValue = getResourceValue(fileOrFolder);
        InputStream in = new ByteArrayInputStream(resourceValue.getBytes("UTF-8"));

        // Timestamps on this path are UTC in the form yyyy-MM-dd HH:mm:ss followed by " UTC",
        // while insertResourceExternal stores Date.toString() in the JVM's default zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String resourceDateCreated = f.format(new Date());
        resourceDateCreated += " UTC";  // denote UTC time

        if (databaseAccessor.externalDatabaseType.equals("SQLite")) {
            // resourceValue is Base64 or empty, so it carries no quote to escape. A null argument
            // becomes the quoted text null here, unlike the stored-procedure branch. Nothing runs
            // until addResourceDirect calls executeBatch.
            String sql = "insert into resource (resource_dte_crtd, " +
                    "team_member_rn, resource_id, resource_vle, " +
                    "enhancement_rn, release_number_rn, resource_path, " +
                    "resource_type, resource_jab_area) values ('" +
                    resourceDateCreated + "', '" + escapeSql(teamMemberRn) + "', '" +
                    escapeSql(resourceId) + "', '" + resourceValue + "', '" +
                    escapeSql(enhancementRn) + "', '" + escapeSql(releaseNumberRn) + "', '" +
                    escapeSql(resourcePath) + "', '" + resourceType + "', '" +
                    escapeSql(resourceJABArea) + "')";

            statement.addBatch(sql);
        }
        else {
            CallableStatement cs =
                    databaseAccessor.getCurrentConnection().prepareCall
                    ("{ call insertResourceDirect_query(?, ?, ?, ?, ?, ?, ?, ?, ?) }");
            cs.setString(1, resourceDateCreated);
            cs.setString(2, teamMemberRn);
            cs.setString(3, resourceId);
            cs.setBinaryStream(4, in);
            cs.setString(5, enhancementRn);
            cs.setString(6, releaseNumberRn);
            cs.setString(7, resourcePath);
            cs.setString(8, resourceType);
            cs.setString(9, resourceJABArea);
            cs.execute();
            cs.close();
        }

        // if it's a folder, loop through its children
        if (fileOrFolder.isDirectory()) {

            File[] filesAndFolders = fileOrFolder.listFiles();

            for (int i = 0; i < filesAndFolders.length; i++) {

                // Each child gets this folder's path plus its name and a slash. Under a root
                // "proj", file proj/src/A.java is stored with path "/proj/src/" and id "A.java".
                File childFileOrFolder = filesAndFolders[i];

                // yes, we are calling it recursively here
                if (!insertResourceDirect(childFileOrFolder, statement,
                        databaseAccessor, teamMemberRn, releaseNumberRn, enhancementRn,
                        resourcePath + fileOrFolder.getName() + "/"))
                    return false;

            }

        }
        else
            return true;

        return true;

    }
    
    /**
     * For a given File object, returns a base64 string that represents the
     * contents. If the File is a directory, then an empty string is returned.
     *
     * @param fileOrFolder          File to get base64 contents of
     * @return
     */
    private String getResourceValue(File fileOrFolder) {

        if (fileOrFolder.isDirectory())
            return "";

        return getBase64String(fileOrFolder.getAbsolutePath());

    }

    /**
     * Takes a filename and path parameter and gives back a base64-encoded
     * string that represents the contents of the given file. This base64
     * string can then be stored in a column in the database and used when
     * exporting resources.
     * 
     * This code uses the non-standard sun.misc encoder, which may not be
     * available on all JVMs.
     * 
     * @param filenameAndPath
     * @return
     */
    public String getBase64String(String filenameAndPath) {

        // Returns null, never throws, when the file is missing or reading fails. Callers that call
        // getBytes on the result then fail.
        File file = new File(filenameAndPath);
        if (!file.exists())
            return null;

        byte[] b;

        try {
            b = getBytesFromFile(file);
        }
        catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        return (new BASE64Encoder()).encode(b);

    }

    /**
     * Returns a byte array for the given File object.
     * 
     * @param file  file to get bytes for
     * @return      byte array of contents of file
     * @throws IOException
     */
    private static byte[] getBytesFromFile(File file) throws IOException {
        // The array size is file.length() narrowed to int, so a file longer than Integer.MAX_VALUE
        // bytes does not fit.
        FileInputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        // A single read may fill only part of the array, so offset advances until the array is
        // full or read returns -1 at end of file. A file shorter than its reported length then
        // fails the check below.
        int numRead = 0;
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            is.close();
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Returns whether or not we can extract this resource. Resources will be
     * written over if they exist UNLESS the current_release_number matches the
     * release_number of the existing contents.
     *
     * @param file                  File object associated with this resource
     * @param releaseNumberRn       The release_number that was returned back
     *                              for this resource
     * @return
     */
    private boolean canExtractResource(File file, String releaseNumberRn)
            throws IOException, FileNotFoundException, JSONException {

        // if this file or directory does not exist, it can be extracted
        if (!file.exists())
            return true;

        // get the release number of the existing contents

        String existingReleaseNumberRn = getReleaseNumberForResource(file);

        // if there is no existing release_number info for this resource,
        // it's a safe bet that it can be overwritten, so go ahead and
        // extract it
        if (existingReleaseNumberRn == null)
            return true;

        // if the current release_number matches that of the existing version
        // of this resource, it can NOT be extracted (overwritten)
        return !releaseNumberRn.equals(existingReleaseNumberRn);

    }

    /**
     * Opens up the release info file for this resource and returns the release
     * number associated with that resource.
     *
     * @param file          File-type object for this resource
     * @return
     */
    private String getReleaseNumberForResource(File file)
            throws FileNotFoundException, IOException, JSONException {

        String filename = file.getName();
        String path = file.getParent();

        // The info file sits beside the resource and is keyed by the resource's own name. It is
        // the same file that storeResourceInfo writes into folderPath + resourcePath.
        String releaseInfoFilename = path + File.separator + getJABReleaseInfoFilename();

        File releaseInfoFile = new File(releaseInfoFilename);
        if (!releaseInfoFile.exists())
            return null;

        String releaseInfoString = getFileContents(releaseInfoFile);

        try {
            JSONObject json = new JSONObject(releaseInfoString);
            // org.json throws JSONException for a missing key or malformed file. Both give null,
            // so the resource counts as never extracted and may be overwritten.
            return json.getString(filename);
        }
        catch (JSONException ex) {
            return null;
        }
        
    }

    /**
     * Returns a string for the contents of the given File object.
     * @param file          File object to get contents for
     * @return              String containing contents of file
     */
    private String getFileContents(File file) throws IOException {

        StringBuffer contents = new StringBuffer();
        BufferedReader input = new BufferedReader(new FileReader(file));

        String line = null;

        while ((line = input.readLine())  != null) {
            contents.append(line);
            contents.append(System.getProperty("line.separator"));
        }

        input.close();

        return contents.toString();

    }

    /**
     * Returns in a String the name of the release info file that keeps track
     * of the JAB release number for a resource at a given location.
     * @return
     */
    private String getJABReleaseInfoFilename() {
        return "_jabResourcesReleaseInfo";
    }

    /**
     * Returns whether the given file lies within (or is) the given folder,
     * after resolving "..", "." and links.
     */
    private static boolean isWithinFolder(File folder, File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before the prefix test. They can
        // throw IOException, which the extract methods turn into false.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(folderPath))
            return true;
        // The separator is appended so that a sibling sharing the same prefix does not match. With
        // folder "/out", "/out/x" passes and "/outside/x" fails.
        if (!folderPath.endsWith(File.separator))
            folderPath += File.separator;
        return filePath.startsWith(folderPath);
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL
     * string literal.
     */
    private static String escapeSql(String value) {
        // A null passes through unchanged. Example: it's becomes it''s.
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    /**
     * Returns the initial query to use against the database for resources.
     * This is used for both extractResource and extractResourceDirect.
     * 
     * @param releaseNumberRn       Release number to use in query (every resource in this release)
     * @param teamMemberRn          Resources from ongoing (not completed) enhancements
     *                              belonging to other team members, and from
     *                              cancelled enhancements, will NOT be returned
     *                              in the resultset.
     * @return
     */
    private String getResourceQuery(String releaseNumberRn, String teamMemberRn) {

        // Rows tied to an enhancement that is not COMPLETED and is owned by someone other than
        // teamMemberRn are dropped, and so are rows of any CANCELLED enhancement, whoever owns it.
        // A row whose enhancement_rn matches no enhancement fails both inner joins and is kept.
        // Within each resource_id the highest resource_rn comes first, which the extract loops
        // depend on.
        return "select resource_rn, resource_type, resource_path, resource_id " +
                "       from resource " +
                "      where release_number_rn = '" + escapeSql(releaseNumberRn) + "' " +
                " and resource_jab_area = '" + escapeSql(resourceJABArea) + "' " +
                " and resource_rn not in (select resource_rn " +
                "                                    from resource, enhancement, enhancement_status " +
                "                                  where resource.enhancement_rn = enhancement.enhancement_rn " +
                "                                   and enhancement.enhancement_status_rn = enhancement_status.enhancement_status_rn " +
                "                                  and enhancement_status_id != 'COMPLETED' and enhancement.team_member_rn != '" + escapeSql(teamMemberRn) + "' )" +
                " and resource_rn not in (select resource_rn " +
                "                                 from resource, enhancement, enhancement_status " +
                "                               where resource.enhancement_rn = enhancement.enhancement_rn " +
                "                                and enhancement.enhancement_status_rn = enhancement_status.enhancement_status_rn " +
                "                               and enhancement_status_id = 'CANCELLED' )" +
                "      order by resource_id, resource_rn desc ";

    }

    /**
     * Extracts the resources of a given release number and puts them at the
     * location specified by folderPath.
     *
     * @param releaseNumberRn           Release number to extract resources
     *                                  for
     * @param folderPath                String representing the folder to put
     *                                  these resources in. Resources at sub-
     *                                  folder's will be created using their
     *                                  resource_path. (The resource_path
     *                                  specifies the folders BELOW this
     *                                  folder to put the resources).
     * @param databaseAccessor          Database accessor to use
     * @param teamMemberRn              Resources from ongoing (not completed)
     *                                  enhancements belonging to other team
     *                                  members, and from cancelled enhancements,
     *                                  will NOT be returned in the resultset.
     *
     * @throws SQLException
     * @throws FileNotFoundException
     * @throws JSONException
     */
    public Boolean extractResource(String releaseNumberRn,
            String folderPath,
            IDatabaseAccessor databaseAccessor,
            String teamMemberRn) throws SQLException, FileNotFoundException,
            JSONException {

        try {

            // decide whether direct or external

            if (!databaseAccessor.isExternal())
                return extractResourceDirect(releaseNumberRn, folderPath,
                        databaseAccessor, teamMemberRn);

            try {

                // Backslashes become "/" and one trailing "/" is dropped because every stored
                // resource_path starts and ends with "/" and is appended directly. Example:
                // "C:\work\" becomes "C:/work", and path "/proj/src/" with id "A.java" gives
                // "C:/work/proj/src/A.java". An empty folderPath makes charAt throw, and the outer
                // catch turns that into false.
                folderPath = folderPath.replace("\\", "/");

                // strip the trailing slash on the folder path
                if (folderPath.charAt(folderPath.length() - 1) ==
                        '/')
                    folderPath = folderPath.substring(0, folderPath.length() -
                            1);

                File baseFolder = new File(folderPath + "/");

                long t1 = Calendar.getInstance().getTimeInMillis();

                ResultSet rs = null;
                CallableStatement cs = null;

                // get all of the resources in the given release number
                if (databaseAccessor.externalDatabaseType.equals("SQLite")) {
                    // exclude resources from ongoing enhancements belonging to
                    // other team members, or cancelled enhancements
                    String sql = getResourceQuery(releaseNumberRn, teamMemberRn);
                    Statement statement = databaseAccessor.getCurrentConnection().createStatement();
                    rs = statement.executeQuery(sql);
                }
                else {
                    cs = databaseAccessor.getCurrentConnection().prepareCall(
                        " { call extractResource_query(?, ?, ?) } ");
                    cs.setString(1, releaseNumberRn);
                    cs.setString(2, resourceJABArea);
                    cs.setString(3, teamMemberRn);
                    rs = cs.executeQuery();
                }

                // A null result set gives false before any file is touched.
                if (rs == null)
                    return false;

                long t2 = Calendar.getInstance().getTimeInMillis();
                // Whole seconds, truncated: 1999 ms prints 1.
                System.out.println((t2 - t1) / 1000 + " seconds for resource query.");

                // put resultset into array, then start looping
                t1 = Calendar.getInstance().getTimeInMillis();

                // Rows are copied out before any per-resource content query runs on the same
                // connection.
                ArrayList resultRows = new ArrayList();
                while (rs.next()) {

                    HashMap row = new HashMap();
                    row.put("resourceRn", rs.getString("resource_rn"));
                    row.put("resourceType", rs.getString("resource_type"));
                    row.put("resourcePath", rs.getString("resource_path"));
                    row.put("resourceId", rs.getString("resource_id"));

                    resultRows.add(row);

                }

                // iterate over array
                for (int i = 0; i < resultRows.size(); i++) {

                    HashMap row = (HashMap)resultRows.get(i);

                    String resourceType = (String)row.get("resourceType");
                    String resourcePath = (String)row.get("resourcePath");
                    String resourceId = (String)row.get("resourceId");
                    String resourceRn = (String)row.get("resourceRn");

                    // Rows are sorted by resource_id, not by path, so a file can arrive before its
                    // folder's own row. The parent is therefore created for the file, and the
                    // later directory row finds the folder already present.
                    File parentFolder = new File(folderPath + resourcePath);
                    // Both this file and its parent are tested below because resourcePath or
                    // resourceId can hold ".." segments or links that resolve outside folderPath.
                    // Such rows are logged and skipped, and extraction goes on.
                    File file = new File(folderPath + resourcePath + resourceId);

                    // only extract resources that stay inside the given folder
                    if (!isWithinFolder(baseFolder, parentFolder) ||
                            !isWithinFolder(baseFolder, file)) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                "Skipping resource outside of " + folderPath + ": " +
                                resourcePath + resourceId);
                        continue;
                    }

                    // create the folder (or maybe subfolders) if it doesn't already exist
                    parentFolder.mkdirs();

                    // Determine whether we can (or should) extract this resource to the
                    // given location and recreate its contents there.
                    if (!canExtractResource(file, releaseNumberRn))
                        continue;

                    // The type is trimmed and lowercased before comparing, and anything other than
                    // "directory" is written as file content. An existing directory is skipped
                    // before storeResourceInfo, so it gets no release entry.
                    if (resourceType.trim().toLowerCase().equals("directory")) {

                        // don't do anything if it's already there
                        if (file.exists())
                            continue;

                        // create the folder (if can't, must return error!)
                        if (!file.mkdir())
                            return false;

                    }
                    else {

                        // get contents of this resource item (base64) and store in
                        // file for this resource
                        if (!storeResourceContents(file, databaseAccessor, resourceRn))
                            return false;

                    }

                    // store any info about this resource in the current os folder
                    try {
                        // Recording releaseNumberRn here makes canExtractResource skip every later
                        // row with the same resource_id in this folder. Because the query returns
                        // the highest resource_rn first for each resource_id, that row is the one
                        // written, and older rows for the same name in the same release never
                        // overwrite it.
                        storeResourceInfo(resourceId, releaseNumberRn, folderPath + resourcePath);
                    }
                    catch (JSONException ex) {
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        return false;
                    }

                }

                t2 = Calendar.getInstance().getTimeInMillis();
                System.out.println((t2 - t1) / 1000 + " seconds for iterating over resource resultset and performing" +
                        " release_number checks.");

                if (cs != null)
                    cs.close();
                else
                    rs.getStatement().close();

            }
            catch (IOException ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                return false;
            }

            return true;

        }
        catch (Exception e) {
            return false;
        }

    }

    /**
     * Extracts the resources of a given release number and puts them at the
     * location specified by folderPath.
     *
     * @param releaseNumberRn           Release number to extract resources
     *                                  for
     * @param folderPath                String representing the folder to put
     *                                  these resources in. Resources at sub-
     *                                  folder's will be created using their
     *                                  resource_path. (The resource_path
     *                                  specifies the folders BELOW this
     *                                  folder to put the resources).
     * @param databaseAccessor          Database accessor to use
     * @param teamMemberRn              Resources from ongoing (not completed)
     *                                  enhancements belonging to other team
     *                                  members, and from cancelled enhancements,
     *                                  will NOT be returned in the resultset.
     *
     * @throws SQLException
     * @throws FileNotFoundException
     * @throws JSONException
     */
    public Boolean extractResourceDirect(String releaseNumberRn,
            String folderPath,
            IDatabaseAccessor databaseAccessor,
            String teamMemberRn) throws SQLException, FileNotFoundException,
            JSONException {

        try {

            // strip the trailing slash on the folder path
            folderPath = folderPath.replace("\\", "/");
            // Every resource_path starts with "/", so the folder must not end with one. An empty
            // folderPath makes charAt throw StringIndexOutOfBoundsException, which neither catch
            // below handles, so it leaves this method.
            if (folderPath.charAt(folderPath.length() - 1) == '/')
                folderPath = folderPath.substring(0, folderPath.length() - 1);

            File baseFolder = new File(folderPath + "/");

            ResultSet rs = null;
            CallableStatement cs = null;

            // get all of the resources in the given release number
            if (databaseAccessor.externalDatabaseType.equals("SQLite")) {
                // exclude resources from ongoing enhancements belonging to
                // other team members, or cancelled enhancements
                String sql = getResourceQuery(releaseNumberRn, teamMemberRn);
                long t1 = Calendar.getInstance().getTimeInMillis();
                Statement statement = databaseAccessor.getCurrentConnection().createStatement();
                rs = statement.executeQuery(sql);
                long t2 = Calendar.getInstance().getTimeInMillis();
                System.out.println ((t2-t1)/1000 + " seconds for resource query");
            }
            else {
                cs = databaseAccessor.getCurrentConnection().prepareCall(
                    "{ call extractResource_query(?, ?, ?) }");
                cs.setString(1, releaseNumberRn);
                cs.setString(2, resourceJABArea);
                cs.setString(3, teamMemberRn);
                long t1 = Calendar.getInstance().getTimeInMillis();
                rs = cs.executeQuery();
                long t2 = Calendar.getInstance().getTimeInMillis();
                System.out.println((t2 - t1) / 1000 + " seconds for resource query.");
            }

            // store all the rows off into an arraylist of hashmaps before
            // closing the resultset, so the connection is free for the
            // per-resource content queries below

            long t1 = Calendar.getInstance().getTimeInMillis();

            ArrayList resourceRows = new ArrayList();

            while (rs.next()) {

                HashMap row = new HashMap();

                row.put("resourceRn", rs.getString("resource_rn"));
                row.put("resourceType", rs.getString("resource_type"));
                row.put("resourcePath", rs.getString("resource_path"));
                row.put("resourceId", rs.getString("resource_id"));

                resourceRows.add(row);
            }

           // close the database stuff ... we're done with all of them
            if (cs == null)
                rs.getStatement().close();
            rs.close();

            if (cs != null)
                cs.close();

            // Go through each resource
            for (int i = 0; i < resourceRows.size(); i++) {

                HashMap row = (HashMap)resourceRows.get(i);

                String resourceRn = (String)row.get("resourceRn");
                String resourceType = (String)row.get("resourceType");
                String resourcePath = (String)row.get("resourcePath");
                String resourceId = (String)row.get("resourceId");

                // Rows are sorted by resource_id, not by path, so a file can come before its
                // folder's own row. Both the parent and the file are tested below because either
                // part of the stored path can resolve outside folderPath. Such rows are skipped,
                // not treated as failure.
                File parentFolder = new File(folderPath + resourcePath);
                File file = new File(folderPath + resourcePath + resourceId);

                // only extract resources that stay inside the given folder
                if (!isWithinFolder(baseFolder, parentFolder) ||
                        !isWithinFolder(baseFolder, file)) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING,
                            "Skipping resource outside of " + folderPath + ": " +
                            resourcePath + resourceId);
                    continue;
                }

                // create the folder (or maybe subfolders) if it doesn't already exist
                parentFolder.mkdirs();

                // Determine whether we can (or should) extract this resource to the
                // given location and recreate its contents there.
                if (!canExtractResource(file, releaseNumberRn))
                    continue;

                // if it's a subfolder they're looking for,
                if (resourceType.trim().toLowerCase().equals("directory")) {

                    // don't do anything if it's already there
                    if (file.exists())
                        continue;

                    // create the folder (if can't, must return error!)
                    if (!file.mkdir())
                        return false;

                }
                else {

                    // get contents of this resource item (base64) and store in
                    // file for this resource
                    if (!storeResourceContentsDirect(file, databaseAccessor, resourceRn))
                        return false;

                }

                // store any info about this resource in the current os folder
                try {
                    // Recording releaseNumberRn here makes canExtractResource skip every later row
                    // with the same resource_id in this folder, so the first row per name in the
                    // query's ordering, the highest resource_rn, is the one kept on disk.
                    storeResourceInfo(resourceId, releaseNumberRn, folderPath + resourcePath);
                }
                catch (JSONException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    return false;
                }

            }

            long t2 = Calendar.getInstance().getTimeInMillis();
            System.out.println((t2 - t1) / 1000 + " seconds for iterating over resource resultset and performing" +
                    " release_number checks.");

            return true;

        }
        catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        catch (SQLException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        return false;

    }

    /**
     * Stores information about the extracted resource. Specifically, this will
     * store the release_number for this item and its directory, using the
     * resource_id as the key, in a single JSON file named
     * "_jabResourcesReleaseInfo" located in the current resource folder.
     *
     * WARNING: The extracted resource MUST always exist before storing the
     * resource info! This function assumes they do.
     *
     * @param resourceId                resource_id of object we are extracting
     * @param releaseNumberRn           releaseNumberRn that this resource
     *                                  belongs to
     * @param path                      Path of the folder holding the resource
     */
    private void storeResourceInfo(String resourceId, String releaseNumberRn, String path)
            throws IOException, JSONException {

        // path already ends with "/" because resource_path does, so no separator is added here.
        // Example: "C:/work/proj/src/" gives "C:/work/proj/src/_jabResourcesReleaseInfo".
        String infoNameAndPath = path + getJABReleaseInfoFilename();
        File infoFile = new File(infoNameAndPath);

        String contents;

        if (infoFile.exists())
            contents = getFileContents(infoFile);
        else
            contents = "{}";

        // Read-modify-write: entries for other resources in this folder are kept, and only
        // resourceId's value is replaced before the whole object is rewritten.
        JSONObject j = new JSONObject(contents);
        j.put(resourceId, releaseNumberRn);
        writeToFile(infoFile, j.toString());

    }

    /**
     * Writes to the given file the contents in the second parameter.
     * @param file          Path information for the file to write to.
     * @param contents      The contents to write out to the given file.
     */
    private void writeToFile(File file, String contents) throws IOException {

        // The FileWriter below truncates an existing file and writes in the platform default
        // charset. The parent folder must already exist.
        if (!file.exists())
            file.createNewFile();

        // get a file writer for this file
        FileWriter fos = new FileWriter(file);

        // write out the contents
        fos.write(contents, 0, contents.length());
        fos.close();

    }

    /**
     * Takes an OS file object and a resource_rn and stores the decoded
     * contents of that resource in the OS file.
     *
     * @param file          OS file to write out contents
     * @param d             DatabaseAccessor to use
     * @param resourceRn    ResourceRn value for this resource (used to query
     *                      the database table for the BLOB content)
     * @return
     * @throws IOException
     */
    private boolean storeResourceContents(File file, IDatabaseAccessor d,
            String resourceRn) throws IOException, JSONException, SQLException {

        // get the base64 contents for this resource
        ResultSet rs = null;
        CallableStatement cs = null;
        if (d.externalDatabaseType.equals("SQLite")) {
            String sql = "select resource_vle from resource where resource_rn = '" +
                    escapeSql(resourceRn) + "' ";
            Statement statement = d.getCurrentConnection().createStatement();
            rs = statement.executeQuery(sql);
        }
        else {
                cs = d.getCurrentConnection().prepareCall("{ call storeResourceContents_query(?) }");
                cs.setString(1, resourceRn);
                rs = cs.executeQuery();
        }

        // A null result set gives false and leaves the target file untouched.
        if (rs == null)
            return false;

        // The result of next() is ignored. When no row has this resource_rn, getString throws
        // SQLException, which extractResource turns into false.
        rs.next();
        String base64Contents = rs.getString("resource_vle");

        // The statement is closed only after the value has been read from its result set.
        if (cs != null)
            cs.close();
        else
            rs.getStatement().close();

        BASE64Decoder decoder = new BASE64Decoder();
        // This reverses getBase64String. FileOutputStream truncates any existing file, so the
        // decoded bytes replace its contents entirely.
        byte[] decodedBytes = decoder.decodeBuffer(base64Contents);

        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(decodedBytes);
        }

        return true;

    }

    /**
     * Takes an OS file object and a resource_rn and stores the decoded
     * contents of that resource in the OS file.
     *
     * @param file              OS file to write out contents
     * @param d                 DatabaseAccessor to use
     * @param resourceRn        ResourceRn value for this resource (used to query
     *                          the database table for the BLOB content)
     * @return
     * @throws IOException
     */
    private boolean storeResourceContentsDirect(File file, IDatabaseAccessor d,
            String resourceRn) throws IOException, SQLException {

        // get the base64 contents for this resource
        ResultSet rs = null;
        CallableStatement cs = null;

        if (d.externalDatabaseType.equals("SQLite")) {
            String sql = "select resource_vle from resource where resource_rn = '" +
                    escapeSql(resourceRn) + "' ";
            Statement statement = d.getCurrentConnection().createStatement();
            rs = statement.executeQuery(sql);
        }
        else {
            cs = d.getCurrentConnection().prepareCall("{ call storeResourceContentsDirect_query(?) }");
            cs.setString(1, resourceRn);
            rs = cs.executeQuery();
        }

        // The result of next() is ignored. When no row matches, getString throws SQLException,
        // which extractResourceDirect logs before returning false.
        rs.next();
        String base64Contents = rs.getString("resource_vle");
        
        if (cs == null)
            rs.getStatement().close();
        rs.close();

        if (cs != null)
            cs.close();

        BASE64Decoder decoder = new BASE64Decoder();
        byte[] decodedBytes = decoder.decodeBuffer(base64Contents);

        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(decodedBytes);
        }

        return true;

    }

}
