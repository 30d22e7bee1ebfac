/*
 * Uses the JDBC-ODBC bridge driver, with a URL naming only the datasource, so host is ignored.
 */
package dblib;

public class ODBC extends IDatabaseAccessor { 
    public String getDriver()
    {
        return "sun.jdbc.odbc.JdbcOdbcDriver";
    }

    public String getURL(String host,String dataSource)
    {
        return "jdbc:odbc:" + dataSource;
    }
    
        
}
