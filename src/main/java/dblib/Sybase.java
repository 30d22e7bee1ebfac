/*
 * Builds a URL from host and a fixed port; the datasource reaches the driver only as SERVICENAME.
 */
package dblib;

public class Sybase extends IDatabaseAccessor
{
	

    public String getDriver()
    {
        return "com.sybase.jdbc2.jdbc.SybDriver";
    }

    public String getURL(String host,String dataSource)
    {
        return "jdbc:sybase:Tds:" + host + ":2638";
    }
}
