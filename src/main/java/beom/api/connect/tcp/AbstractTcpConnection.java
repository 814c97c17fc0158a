/*
 * Stores the TCP target host and port, initially empty and 0, exposed to subclasses through final
 * getters and overridable setters.
 */
package beom.api.connect.tcp;

abstract public class AbstractTcpConnection implements TcpConnectable {
	/**
	 * host address (ip format) 
	 */
	private String host = "";
	/**
	 * port number
	 */
	private int port = 0;
	
	protected AbstractTcpConnection() {}
	
	protected final String getHost() {
		return host;
	}

	protected void setHost(String host) {
		this.host = host;
	}
	
	protected final int getPort() {
		return port;
	}

	protected void setPort(int port) {
		this.port = port;
	}

}
