/*
 * Connects through the MySQL driver, with a URL joining host and datasource as host/database.
 */
package dblib;

public class MySQL extends IDatabaseAccessor
{
    public String getDriver()
    {
        return "com.mysql.jdbc.Driver";
    }

    public String getURL(String host,String dataSource)
    {
        return "jdbc:mysql://" + host + "/" + dataSource;
    }
}
