package beom.api.connect.db;

import beom.api.connect.AlreadyConnectedException;

import java.sql.SQLException;

/**
 * MSSql Database<p>
 * 
 * Uses the driver class com.microsoft.sqlserver.jdbc.SQLServerDriver
 */
public class MSSqlDBConnection extends PreparedDBConnection {

	/**
	 * Loads the SQL Server JDBC driver so DriverManager can resolve jdbc:sqlserver URLs. Throws if
	 * the driver is not on the classpath.
	 */
	public MSSqlDBConnection() throws ClassNotFoundException {
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}
	
	/**
	 * connect to the specified server and database
	 * 
	 * @param host : url address
	 * @param port : port number
	 * @param dbname : database name
	 * @param user : user id
	 * @param password : password
	 * @throws SQLException Occured when unavaliable something
	 * @throws AlreadyConnectedException Occured when already connected 
	 */
	public void connect(String host, int port, String dbname, String user, String password) throws SQLException, AlreadyConnectedException, ClassNotFoundException {
		final String uri = 
				new StringBuilder()
				.append("jdbc:sqlserver").append("://")
				.append(host).append(":")
				.append(port).append(";")
				.append("databaseName=").append(dbname).toString();
		
		super.connect(uri, user, password);
	}
}
