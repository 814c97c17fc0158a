package beom.api.connect.tcp;

import beom.api.connect.Connactable;

import java.nio.ByteBuffer;

/**
 * A socket connection that sends and receives through ByteBuffers, working from each buffer's
 * position up to its limit.
 */
public interface TcpConnectable extends Connactable {

	/**
	 * send data for socket connection<p>
	 * 
	 * @param b : data (Count limit under ByteBuffer's limit)
	 */
	public void send(ByteBuffer b) throws Exception;

	/**
	 * receive data for socket connection<p>
	 * 
	 * @param b : data (Count limit under ByteBuffer's limit)
	 * @return the count for received data
	 */
	public int recv(ByteBuffer b) throws Exception;
}
