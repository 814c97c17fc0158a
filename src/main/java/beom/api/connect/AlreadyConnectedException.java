/*
 * Checked exception thrown when connect is called on an already open connection.
 */
package beom.api.connect;

public class AlreadyConnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyConnectedException(String message) {
		super(message);
	}
}
