/*
 * Loads an ADO bridge driver whose URL wraps an OLE DB string with the datasource as Data Source;
 * host is ignored.
 */
package dblib;

public class SQLCompact extends IDatabaseAccessor
{
    public String getDriver()
    {
        return "com.inzoom.jdbcado.Driver";
        
    }

    public String getURL(String host,String dataSource)
    {
        String url = "Provider=Microsoft.SQLSERVER.MOBILE.OLEDB.3.0;Data Source=" + dataSource + ";";
        
        return "jdbc:izmado:" + url;
    }
}
