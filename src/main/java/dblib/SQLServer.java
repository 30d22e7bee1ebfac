/*
 * Uses the SQL Server driver, with host in the URL and datasource set as its databaseName
 * property.
 */
package dblib;

public class SQLServer extends IDatabaseAccessor
{
    public String getDriver()
    {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    public String getURL(String host,String dataSource)
    {
        return "jdbc:sqlserver://" + host + ";databaseName=" + dataSource + ";";
    }
}
