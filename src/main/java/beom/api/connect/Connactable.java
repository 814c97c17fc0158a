package beom.api.connect;

/**
 * Client has to implements this class
 */
public interface Connactable {

	/**
	 * Occured to connect<p>
	 * 
	 * exceptions are caused by a problem for connecting.
	 */
	public void connect() throws Exception;
	
	/**
	 * close connection<p>
	 * 
	 * throws Exception
	 */
	public void close() throws Exception;
	
	/**
	 * check connection
	 * 
	 * @return true if connection is closed, otherwise false
	 */
	public boolean isClosed();
}
