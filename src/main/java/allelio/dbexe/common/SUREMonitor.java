package allelio.dbexe.common;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Holds a port so that a second copy of an engine finds it taken and does not start.
 */
public class SUREMonitor {
	
	private final int port;
	private ServerSocket mServer = null;
	
	public SUREMonitor(int port) {
		this.port = port;
	}
	
	/**
	 * Binds the port. A port held by another engine throws a SocketException (BindException).
	 */
	public void monitoring() throws IOException {
		mServer = new ServerSocket(port);
	}
	
	/**
	 * Frees the port. Does nothing when monitoring failed or never ran.
	 */
	public void close() {
		try { mServer.close(); } catch (Exception e) {}
		mServer = null;
	}
}
