/*
 * Uses the SQLite driver, with the datasource as the database file path; host is ignored.
 */
package dblib;

public class SQLite extends IDatabaseAccessor {
    public String getDriver()
    {
        return "org.sqlite.JDBC";
    }
    
    public String getURL(String host,String dataSource)
    {
        return "jdbc:sqlite:" + dataSource;
    }
}
