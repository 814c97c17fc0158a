/*
 * Holds the JDBC URI, user and password for subclasses, all starting empty; DBConnection connects
 * with the URI alone when both user and password are empty.
 */
package beom.api.connect.db;

abstract public class AbstractDBConnection implements DBConnectable {
	/**
	 * URI Information
	 */
	private String uri = "";
	
	/**
	 * user id
	 */
	private String user = "";
	
	/**
	 * password
	 */
	private String password = "";
	
	protected AbstractDBConnection() {}
	
	protected final String getURI() {
		return this.uri;
	}
	
	/**
	 * Overridable, unlike the final getter, so subclasses can intercept assignments.
	 */
	protected void setURI(String uri) {
		this.uri = uri;
	}
	
	protected final String getUser() {
		return this.user;
	}
	
	protected void setUser(String user) {
		this.user = user;
	}
	
	protected final String getPassword() {
		return this.password;
	}
	
	protected void setPassword(String password) {
		this.password = password;
	}
}
