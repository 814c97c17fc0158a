package beom.api.connect.db;

import beom.api.connect.AlreadyConnectedException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database Server operates sending SQL Querys and receiving its results<p>
 * 
 * It uses a plain Statement, so there is a risk of SQL inject<p>
 * 
 * it is useful for Select and batch method from multi querys
 */
public class DBConnection extends AbstractDBConnection {
	
	/**
	 * Connection for DB Sever
	 */
	private Connection connection = null;
	
	/**
	 * Must be closed to connecting end
	 */
	private Statement statement;

	/**
	 * connect to specified jdbc url
	 * 
	 * @throws SQLException Occured when unavaliable something
	 * @throws AlreadyConnectedException Occured when already connected to DB Server
	 */
	@Override
	public void connect() throws SQLException, AlreadyConnectedException {
		// A live connection is refused rather than replaced, so the open connection and statement
		// are not silently dropped.
		if(!isClosed()) {
			throw new AlreadyConnectedException(new StringBuilder()
					.append("Already connected (").append(getURI()).append(")")
					.toString());
		}
		
		// An empty user and an empty password together select the URI-only overload, so
		// credentials may instead be carried inside the URI.
		if(!getUser().equals("") || !getPassword().equals("")) {
			connection =
					DriverManager.getConnection(
							this.getURI(),
							this.getUser(),
							this.getPassword());
		}else {
			connection = DriverManager.getConnection(getURI());
		}
		
		// Each executeUpdate commits on its own; there is no transaction spanning calls.
		connection.setAutoCommit(true);
		
		// One shared Statement serves every execute call. Running it again closes its previous
		// ResultSet, so read each result fully before the next query.
		statement = connection.createStatement();
	}
	
	/**
	 * Connect for database server<p>
	 * 
	 * @param uri : jdbc url<p>
	 * @throws SQLException Occured when unavaliable something
	 * @throws AlreadyConnectedException Occured when already connected
	 */
	public void connect(String uri) throws SQLException, AlreadyConnectedException {
		String _uri = getURI();
		try {
			setURI(uri);
			connect();
		}catch(SQLException | AlreadyConnectedException se) {
			setURI(_uri);
			throw se;
		}
	}
	
	/**
	 * connect to Database
	 * 
	 * @param uri : jdbc url
	 * @param user : user id
	 * @param password : user password
	 * @throws SQLException Occured when unavaliable something
	 * @throws AlreadyConnectedException Occured when already connected 
	 */
	public void connect(String uri, String user, String password) throws SQLException, AlreadyConnectedException {
		String _uri = getURI();
		String _user = getUser();
		String _password = getPassword();
		
		try {
			setURI(uri);
			setUser(user);
			setPassword(password);
			connect();
		}catch(SQLException | AlreadyConnectedException se){
			setURI(_uri);
			setUser(_user);
			setPassword(_password);
			throw se;
		}
	}

	/**
	 * Close all connections for database
	 */
	@Override
	public void close() {
		// A second close does nothing. The statement closes before its connection, close errors
		// are ignored, and the stored URI and credentials are cleared.
		if(isClosed()) { return; }
		
		try { statement.close(); }catch(Exception e) {}
		try { connection.close(); }catch(Exception e) {}
		
		statement = null;
		connection = null;
		
		setURI("");
		setUser("");
		setPassword("");
	}

	@Override
	public final ResultSet execute(String sql) throws SQLException {
		// When not connected, this throws an SQLException instead of failing on the null
		// statement.
		if(isClosed()) {
			throw new SQLException("Connection is expired.");
		}
		return statement.executeQuery(sql);
	}

	@Override
	public final int executeUpdate(String sql) throws SQLException {
		if(isClosed()) {
			throw new SQLException("Connection is expired.");
		}
		return statement.executeUpdate(sql);
	}

	@Override
	public boolean isClosed() {
		// Closed means either field is missing or the driver reports the connection closed. An
		// error while checking also counts as closed.
		if(connection == null || statement == null) {
			return true;
		}
		try { 
			if(connection.isClosed()) {
				return true;
			}
		} catch(Exception e) {
			return true;
		}
		
		return false;
	}
	
	protected final Connection getConnection() {
		return this.connection;
	}
	
	protected void setConnection(Connection connection) {
		this.connection = connection;
	}
}
