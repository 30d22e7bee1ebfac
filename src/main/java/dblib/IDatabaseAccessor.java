/*
 * Runs SQL either locally over cached JDBC connections or by forwarding calls as JSON to an HTTP
 * endpoint, and returns results as JSON strings. Subclasses supply only the driver class name and
 * the JDBC URL. The five-argument connectToDatabase loads that driver, opens a connection, caches
 * it under datasource and then connection name, and makes it current. The six-argument overload
 * instead stores an external URL, after which getIndexes, getTableNames, getColumnTypes and
 * executeStatement post a "payload" form field through sendHttpRequest. Local results are wrapped
 * by getJSONResponse as a two-element array of a success flag followed by the data or an error
 * message.
 */
package dblib;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IDatabaseAccessor
{
    /**
     * Every local query method runs on this connection. It is set by connectToDatabase or
     * switchToConnection, and closeConnection sets it to null when it closes this same connection.
     */
    public Connection currentConnection;
    /**
     * Names the datasource whose connections switchToConnection searches, and gives the directory
     * that getConnection uses for SQLite paths. Only switchToDatabase assigns it.
     */
    private String currentDatabase;    
    /**
     * Entries are added by the five-argument connectToDatabase. closeConnection removes single
     * connections and closeConnections clears the whole map.
     */
    private HashMap databaseConnectionMap = new HashMap();  // database name => (connection name => Connection)
    /**
     * These external fields are stored by the six-argument connectToDatabase and read back only by
     * getPayloadWithDatabaseDetails.
     */
    private String externalDataSource;
    private String externalUser;
    private String externalPassword;
    private String externalConnectionName;

    /**
     * Once this is non-null, isExternal turns true and sendHttpRequest posts to this address.
     * Nothing here sets it back to null.
     */
    private String externalUrl;
    /**
     * Both connectToDatabase overloads set this, each by its own rule.
     */
    public String externalDatabaseType;

    public static int SQLITE;
    public static int ODBC;
    public static int MYSQL;
    public static int SQLSERVER;
    public static int SYBASE;

    /**
     * Prints a version banner to standard output each time an accessor is constructed.
     */
    public IDatabaseAccessor()
    {
        System.out.println("DBLib version: 2010-04-15 1132");
    }

    /**
     * Fully qualified JDBC driver class name, loaded by Class.forName before each new local
     * connection is opened.
     */
    public abstract String getDriver();
    /**
     * Builds the JDBC URL for DriverManager.getConnection. A subclass may ignore host or
     * dataSource.
     */
    public abstract String getURL(String host,String dataSource);

    /**
     * Returns true only if the URL parses, opens, connects and yields an input stream. Any
     * exception, including a malformed URL, is printed and gives false.
     */
    public boolean isServerReachable(String passedUrl)
    {
        try
        {
             URL url = new URL(passedUrl);
             URLConnection conn = url.openConnection();
             conn.connect();
             InputStream stream = conn.getInputStream();
             stream.close();
             return true;
        }
        catch (Exception e)
        {
             e.printStackTrace();
             return false;
        }
     }

    /**
     * If the reachability probe fails, this returns false and stores nothing. Past that point the
     * details are stored before the test call, so isExternal stays true even if the call then
     * fails.
     */
    public boolean connectToDatabase(String dataSource,String user,String password,String connectionName,String url,String databaseType){

        if (isServerReachable(url) == false)
        {
            System.out.println("DatabaseAccessor: Could not connect to url: " + url);

            return false;
        }
       
        externalDataSource = dataSource;
        externalUser = user;
        externalPassword = password;
        externalUrl = url;
        externalConnectionName = connectionName;
        externalDatabaseType = databaseType;

        // Attempt to execute a simple statement
        try
        {
            // The details are sent twice: nested under "with" from the fields just stored, and
            // again at the top level below.
            JSONObject payload = getPayloadWithDatabaseDetails();
            payload.put("call","executeStatement");
            
            // DataSource
            payload.put("datasource",dataSource);
            payload.put("databasetype",databaseType);
            payload.put("user",user);
            payload.put("password",password);
            
            // The body is a single form field, payload=<URL-encoded JSON>. If sendHttpRequest
            // fails, it returns [false, ...], so this method also returns false.
            String response = sendHttpRequest("payload=" + URLEncoder.encode(payload.toString()));
            JSONArray responseArray = new JSONArray(response);

            // A reply of [true] gives true. A non-array reply or a non-boolean first element
            // throws JSONException, which the catch below turns into false.
            return responseArray.getBoolean(0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * An open cached connection for the same dataSource and connectionName is reused as is; host,
     * user and password are then ignored. Closed connections have left the cache.
     */
    public boolean connectToDatabase(String host,String dataSource,String user,String password,String connectionName)
    {
        // Any datasource containing ".db" anywhere is marked SQLite, for example "shop.db" and
        // also "my.dbx". Otherwise the datasource name itself becomes the type.
        if (dataSource.contains(".db"))
        {
            externalDatabaseType = "SQLite";
        }
        else
        {
            externalDatabaseType = dataSource;
        }

        HashMap connectionMap;

        if (databaseConnectionMap.containsKey(dataSource)==true)
        {
            connectionMap = (HashMap)databaseConnectionMap.get(dataSource);

            if (connectionMap.containsKey(connectionName)==true)
            {
                // The key is known here, so switchToDatabase succeeds and currentDatabase follows
                // the reused connection.
                switchToDatabase(dataSource);
                currentConnection = (Connection)connectionMap.get(connectionName);

                return true;
            }            
        }

        try
        {
            // If the driver class is missing, the exception is caught below and the method returns
            // false.
            Class.forName(getDriver());

            // Nulls become empty strings because Properties, being a Hashtable, throws
            // NullPointerException on null values.
            if (user==null) user = "";
            if (password==null) password = "";

            Properties properties = new Properties();
            properties.put("user", user);
            properties.put("password", password);
            // The datasource is also passed to the driver as a SERVICENAME property alongside the
            // credentials.
            properties.put("SERVICENAME", dataSource);

            // The connection is opened before any cache change, so a failure here leaves the
            // cache, currentDatabase and currentConnection untouched.
            Connection conn = DriverManager.getConnection(getURL(host,dataSource), properties);

            // A known datasource reaching this point means the connection name was new to it,
            // because cached pairs returned early above. The put therefore adds an entry rather
            // than replacing one.
            if (databaseConnectionMap.containsKey(dataSource)==true)
            {
                connectionMap = (HashMap)databaseConnectionMap.get(dataSource);
                connectionMap.put(connectionName, conn);
            }
            else
            {
                connectionMap = new HashMap();
                connectionMap.put(connectionName, conn);
                databaseConnectionMap.put(dataSource, connectionMap);
            }

            // Must come after the cache insert, because switchToDatabase returns false for a
            // datasource not yet in the map.
            switchToDatabase(dataSource);
            currentConnection = conn;

            return true;
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            System.out.println(e.toString());
            return false;
        }
    }
  
    /**
     * Produces [true,{"columnHeadings":[...],"resultRows":[[...],...],"columnTypes":[...]}].
     * JDBC's 1-based column indexes map to 0-based JSON positions. The cursor is consumed but the
     * ResultSet is not closed here. Any failure gives [false, message].
     */
    private String convertResultSetToJsonString(ResultSet rs)
    {
        try
        {
            JSONObject returnDict = new JSONObject();
            JSONArray rowsArray = new JSONArray();
            JSONArray columnHeadingsArray = new JSONArray();
            JSONArray columnTypesArray = new JSONArray();
            ResultSetMetaData rsmd = rs.getMetaData();

            int numberOfColumns = rsmd.getColumnCount();

            // Go through once to get the column headings
            for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++)
                columnHeadingsArray.put(columnIndex - 1, rsmd.getColumnLabel(columnIndex));

            for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++)
                columnTypesArray.put(columnIndex - 1, rsmd.getColumnTypeName(columnIndex));
            
            // Go through once to get the rows
            while (rs.next())
            {
                JSONArray rowArray = new JSONArray();

                for (int columnIndex = 1; columnIndex <= numberOfColumns; columnIndex++)
                {
                    // Every column is read as a string, whatever its SQL type. SQL NULL becomes ""
                    // and other values are trimmed, so "  ab " becomes "ab", and NULL and a blank
                    // value look the same.
                    String columnValue = rs.getString(columnIndex);

                    rowArray.put((columnValue==null) ? "" : columnValue.trim());
                }
          
                rowsArray.put(rowArray);
            }

            returnDict.put("columnHeadings",columnHeadingsArray);
            returnDict.put("resultRows",rowsArray);
            returnDict.put("columnTypes",columnTypesArray);
            

            return getJSONResponse(true,returnDict);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return getJSONResponse(false,e.getMessage());
        }
    }

    /**
     * The response is put as given. Callers pass strings, JSON objects, int arrays or exception
     * objects.
     */
    private String getJSONResponse(boolean result,Object response)
    {
        // First get the whole response
        JSONArray responseArray = new JSONArray();
        responseArray.put(result);
        responseArray.put(response);

        return responseArray.toString();
    }

    /**
     * In local mode this asks for every index, not only unique ones (unique=false), on the named
     * table in the connection's catalog across all schemas. approximate=true lets the driver
     * return cached statistics.
     */
    public String getIndexes(String tableName)
    {
        if (isExternal())
            return externalGetIndexes(tableName);

        try
        {
            DatabaseMetaData meta = currentConnection.getMetaData();

            // The try-with-resources closes the metadata result set after it has been converted.
            try (ResultSet rs = meta.getIndexInfo(currentConnection.getCatalog(), null, tableName,false, true))
            {
                return convertResultSetToJsonString(rs);
            }
        }
        catch (SQLException e)
        {
            return getJSONResponse(false,e.getMessage());
        }
    }

    /**
     * Null catalog and schema patterns cover everything, and the "TABLE" filter leaves out views
     * and system tables.
     */
    public String getTableNames()
    {
        if (isExternal())
            return externalGetTableNames();

        try
        {
            DatabaseMetaData meta = currentConnection.getMetaData();

            try (ResultSet rs = meta.getTables(null, null, null, new String[]{"TABLE"}))
            {
                return convertResultSetToJsonString(rs);
            }
        }
        catch (SQLException e)
        {
            return getJSONResponse(false,e.getMessage());
        }
    }

    /**
     * Lists the SQL types the driver supports (getTypeInfo), not the columns of any table.
     */
    public String getColumnTypes()
    {
        if (isExternal())
            return externalColumnTypes();

        try
        {
            DatabaseMetaData meta = currentConnection.getMetaData();

            try (ResultSet rs = meta.getTypeInfo())
            {
                return convertResultSetToJsonString(rs);
            }
        }
        catch (SQLException e)
        {
            return getJSONResponse(false,e.getMessage());
        }
    }

    /**
     * Becomes true once the six-argument connectToDatabase has passed its reachability check.
     */
    public boolean isExternal()
    {
        return externalUrl!=null;
    }

    /**
     * Enabling output makes an HTTP connection send a POST. The reply lines are joined without
     * separators, which does not change how the JSON parses. Any failure returns [false,
     * exception] in place of the reply.
     */
    private String sendHttpRequest(String request)
    {
        try
        {
            URL url = new URL(externalUrl);
            URLConnection con = url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);

            // The value is a character count. Since URL-encoded text is ASCII, it equals the byte
            // count written.
            con.setRequestProperty("CONTENT_LENGTH", "" + request.length());

           // Send request
           OutputStream os = con.getOutputStream();
           OutputStreamWriter osw = new OutputStreamWriter(os);
           osw.write(request);
           osw.flush();
           osw.close();

           // Get response
           InputStream is = con.getInputStream();
           InputStreamReader isr = new InputStreamReader(is);
           BufferedReader br = new BufferedReader(isr);
           String line = null;
           String response = "";

           while ((line = br.readLine()) != null)
                response += line;
           br.close();

           return response;
        }
        catch (Exception e)
        {
            return getJSONResponse(false,e);
        }
    }
    
    /**
     * Like the other forwarding methods below, this builds its payload with getPayload, so its
     * "with" object carries no stored credentials.
     */
    private String externalColumnTypes()
    {
        try
        {
            JSONObject payload = getPayload();
            payload.put("call","getColumnTypes");

            return sendHttpRequest("payload=" + URLEncoder.encode(payload.toString()));
        }
        catch (JSONException e)
        {
           e.printStackTrace();
           return getJSONResponse(false,e);
        }
    }

    /**
     * The table name travels as with.tableName.
     */
    private String externalGetIndexes(String tableName)
    {
        try
        {
            JSONObject payload = getPayload();
            payload.put("call","getIndexes");
            JSONObject with = payload.getJSONObject("with");
            with.put("tableName",tableName);

            return sendHttpRequest("payload=" + URLEncoder.encode(payload.toString()));
        }
        catch (JSONException e)
        {
           e.printStackTrace();
           return getJSONResponse(false,e);
        }
    }
    /**
     * Sends only the call name with an empty "with" object.
     */
    private String externalGetTableNames()
    {
        try
        {
            JSONObject payload = getPayload();
            payload.put("call","getTableNames");

            return sendHttpRequest("payload=" + URLEncoder.encode(payload.toString()));
        }
        catch (JSONException e)
        {
           e.printStackTrace();
           return getJSONResponse(false,e);
        }
    }

    /**
     * Fills "with" from the fields stored by the six-argument connectToDatabase, so it must run
     * after they are assigned there.
     */
    private JSONObject getPayloadWithDatabaseDetails() throws JSONException
    {
        JSONObject payload = new JSONObject();
        JSONObject jWith = new JSONObject();

        jWith.put("datasource",externalDataSource);
        jWith.put("user",externalUser);
        jWith.put("password",externalPassword);
        jWith.put("databasetype",externalDatabaseType);

        payload.put("with",jWith);

        return payload;
    }

    /**
     * Returns the skeleton {"with":{}}, which callers extend with "call" and their arguments.
     */
    private JSONObject getPayload() throws JSONException
    {
        JSONObject payload = new JSONObject();
        JSONObject jWith = new JSONObject();

        payload.put("with",jWith);

        return payload;
    }

    /**
     * The SQL text travels as with.sql.
     */
    private String externalExecuteStatement(String sql)
    {
        try
        {
            JSONObject payload = getPayload();
            payload.put("call","executeStatement");
            JSONObject jWith = payload.getJSONObject("with");
            jWith.put("sql",sql);

            return sendHttpRequest("payload=" + URLEncoder.encode(payload.toString()));
        }
        catch (JSONException e)
        {
           e.printStackTrace();
           return getJSONResponse(false,e);
        }
    }
    
    /**
     * jsonString must be an array of string arrays, one per execution of the same prepared
     * statement, with values bound in order as strings. For "INSERT INTO t VALUES(?,?)" and
     * [["1","a"],["2","b"]], the result is ["[true,\"1\"]","[true,\"1\"]"], an array of JSON
     * strings. Bindings are not cleared between rows, so a shorter row keeps earlier values at
     * higher indexes. A failure returns [false, ex] and discards earlier results.
     */
    public String bulkExecuteParameterizedStatement(String sql,String jsonString)
    {
        try (PreparedStatement pstmt = currentConnection.prepareStatement(sql))
        {
            JSONArray bulkJsonArray = new JSONArray(jsonString);
            JSONArray bulkReturnArray = new JSONArray();
            
            for (int bIndex=0; bIndex<bulkJsonArray.length(); bIndex++) {
                JSONArray jsonArray = bulkJsonArray.getJSONArray(bIndex);
                
                for (int i=1; i<=jsonArray.length(); i++) {
                    pstmt.setString(i, jsonArray.getString(i-1));
                }
                boolean isResultSet = pstmt.execute();
                bulkReturnArray.put(getResultString(pstmt, isResultSet));
            }
            
            return bulkReturnArray.toString();
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return getJSONResponse(false, ex);
        }
    }
    
    /**
     * Binds one JSON array of strings to the placeholders in order; for example, ["5"] fills the
     * first ? with "5". There is no external-mode check: it always runs on currentConnection.
     */
    public String executeParameterizedStatement(String sql,String jsonString)
    {
        try (PreparedStatement pstmt = currentConnection.prepareStatement(sql))
        {
            JSONArray jsonArray = new JSONArray(jsonString);
            
            for (int i=1; i<=jsonArray.length(); i++) {
                pstmt.setString(i, jsonArray.getString(i-1));
            }
            
            boolean isResultSet = pstmt.execute();
            
            return getResultString(pstmt, isResultSet);
        } catch (Exception ex) {
            ex.printStackTrace();
            return getJSONResponse(false, ex);
        }
    }
    
    /**
     * Only the first result is read. A result set is converted and then closed. Otherwise the
     * update count is returned as a string, so an update touching 3 rows gives [true,"3"], and a
     * statement with no count gives [true,"-1"].
     */
    private String getResultString(Statement stmt, boolean isResultSet) throws SQLException
    {
        if (isResultSet)
        {
            ResultSet rs = stmt.getResultSet();
            String resultString = convertResultSetToJsonString(rs);

            try
            {
                if (rs != null) rs.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return resultString;
        }
        
        String resultString = String.valueOf(stmt.getUpdateCount());

        return getJSONResponse(true, resultString);
    }

    /**
     * rows is a JSON array of SQL strings, all added to one batch. Success gives [true,[counts per
     * statement]]. Any failure is logged at SEVERE, printed, and returned as [false, message].
     */
    public String executeBatch(String rows)
    {
        try (Statement stmt = currentConnection.createStatement())
        {
            JSONArray array = new JSONArray(rows);

            for (int i=0; i<array.length(); i++)
            {
                String insertStatement = array.getString(i);

                stmt.addBatch(insertStatement);
            }

            int[] result = stmt.executeBatch();

            return getJSONResponse(true, result);
        }
        catch (Exception ex)
        {
            Logger.getLogger(IDatabaseAccessor.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            return getJSONResponse(false,ex.getMessage());
        }

    }


    /**
     * In local mode the statement is closed on both the result-set and update-count paths. A close
     * failure there is printed, and the computed result is still returned.
     */
    public String executeStatement(String sql)
    {
        if (isExternal()) return externalExecuteStatement(sql);

        try
        {
            Statement stmt = currentConnection.createStatement();

            try
            {                
                boolean isResultSet = stmt.execute(sql);

                if (isResultSet)
                {
                    ResultSet rs = stmt.getResultSet();

                    String resultString = convertResultSetToJsonString(rs);
                    
                    try
                    {
                        if (rs != null) rs.close();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        if (stmt != null) stmt.close();

                        return resultString;
                    }
                    catch (Exception e)
                    {
                            e.printStackTrace();
                            return resultString;
                    }

                }

                // Reached only when execute reported no result set.
                String resultString =  String.valueOf(stmt.getUpdateCount());

                try
                {   
                    if (stmt != null) stmt.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                return getJSONResponse(true,resultString);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                System.out.println("The SQL error is " + e);
                // If this close itself throws, the outer catch reports that error's message
                // instead of the original one.
                stmt.close();
                return getJSONResponse(false,e.getMessage());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("The general error is " + e);
            return getJSONResponse(false,e.getMessage());
        }
        
    }
    
    /**
     * Each close failure is printed and the loop goes on to the next connection; then every
     * connection leaves the cache.
     */
    public void closeConnections()
    {
        // Nothing is cached in external mode, so there is nothing to close.
        if (isExternal()) return;

        Set keySet = databaseConnectionMap.keySet();

        Iterator databaseIterator = keySet.iterator();

        while (databaseIterator.hasNext())
        {
            String databaseName = (String)databaseIterator.next();

            HashMap connectionsMap = (HashMap)databaseConnectionMap.get(databaseName);

            Iterator connectionIterator = connectionsMap.keySet().iterator();

            while (connectionIterator.hasNext())
            {
                String connectionName = (String)connectionIterator.next();
                Connection conn = (Connection)connectionsMap.get(connectionName);

                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // currentConnection and currentDatabase keep their values after the cache is cleared.
        databaseConnectionMap.clear();
    }

    /**
     * Returns true in every case, including external mode and unknown names. A known connection is
     * committed, with failures such as on auto-commit connections only logged, then closed and
     * removed. The datasource's inner map remains even when it becomes empty, so switchToDatabase
     * still accepts that datasource.
     */
    public boolean closeConnection(String databasePathAndFilename,String connectionName)
    {
        if (isExternal()) return true;

        if (databaseConnectionMap.containsKey(databasePathAndFilename)==false) return true;

        HashMap connectionsMap = (HashMap)databaseConnectionMap.get(databasePathAndFilename);

        if (connectionsMap.containsKey(connectionName)==false) return true;

        Connection conn = (Connection)connectionsMap.get(connectionName);

        // We try to commit it just in case the user has forgotten
        try
        {
            conn.commit();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        // We try to commit it just in case the user has forgotten
        try
        {
            conn.commit();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }


        try
        {
            conn.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();            
        }

        connectionsMap.remove(connectionName);

        // Compares references, so currentConnection is cleared only when it is this exact
        // connection.
        if (conn==currentConnection) currentConnection = null;

        return true;
    }

    /**
     * Returns Boolean false in external mode, null for an unknown datasource, and otherwise the
     * named Connection or null. For "SQLite", database is resolved against currentDatabase's
     * directory: "/data/app/main.db" with "other.db" gives "/data/app/other.db". If there is no
     * slash, the prefix is empty. This branch needs currentDatabase to be non-null.
     */
    public Object getConnection(String type, String database,String connection)
    {
        if (isExternal()) return false;

        String databaseName = database;

        if (type.equals("SQLite")==true)
        {

            String sandbox = currentDatabase.substring(0,currentDatabase.lastIndexOf("/")+1);
            databaseName = sandbox + database;
        }

        HashMap databaseMap = (HashMap)databaseConnectionMap.get(databaseName);

        if (databaseMap == null)
        {
            System.out.println("No such connection exists with that database.");
            System.out.println("Database " + databaseName);
            return null;
        }

        return databaseMap.get(connection);
    }

    /**
     * Searches only connections under currentDatabase. On false, currentConnection is left
     * unchanged.
     */
    public boolean switchToConnection(String connectionName)
    {
        if (isExternal()) return false;

        if (databaseConnectionMap.containsKey(currentDatabase)==false) return false;

        HashMap connectionsMap = (HashMap)databaseConnectionMap.get(currentDatabase);

        if (connectionsMap.containsKey(connectionName)==false) return false;

        currentConnection = (Connection)connectionsMap.get(connectionName);

        return true;
        
    }

    /**
     * Accepts only datasources already in the cache. It does not change currentConnection, so a
     * switchToConnection call follows to pick a connection there.
     */
    public boolean switchToDatabase(String databasePathAndFilename)
    {
        if (databaseConnectionMap.containsKey(databasePathAndFilename)==false) return false;

        currentDatabase = databasePathAndFilename;

        return true;
    }

    public Connection getCurrentConnection()
    {
        return currentConnection;
    }

    public String currentDatabase()
    {
        return currentDatabase;
    }
    
    
    /**
     * Calls the stored procedure topRow_dquery with the table name. The CallableStatement is left
     * open so the returned ResultSet stays usable, and the caller is responsible for closing them.
     */
    public ResultSet getTableMetaData(String table) throws SQLException
    {
        CallableStatement cs = currentConnection.prepareCall("{call topRow_dquery(?)}");
        cs.setString(1, table);
        
        return cs.executeQuery();
        
        
    }
}
