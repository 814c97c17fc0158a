/*
 * Checked exception FileIO throws when opening a reader or writer that is already open.
 */
package beom.api.fileio;

public class AlreadOpenedException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadOpenedException(String message) {
		super(message);
	}
	
}
