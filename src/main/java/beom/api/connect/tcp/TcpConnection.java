package beom.api.connect.tcp;

import beom.api.connect.AlreadyConnectedException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * client and server connect. like socket<p>
 * 
 * Uses a SocketChannel for the connection<p>
 */
public class TcpConnection extends AbstractTcpConnection  {
	/** socket channel */
	private SocketChannel mChannel = null;

	/**
	 * make sure to called close<p>
	 * 
	 * connects to the stored host and port
	 * 
	 * @throws IOException
	 * @throws AlreadyConnectedException Occured when already connected.
	 */
	@Override
	public void connect() throws IOException, AlreadyConnectedException {
		// The message reads the live socket's address. getSocket also sets that socket's 5 second
		// read timeout.
		if(!isClosed()) {
			final String message =
					String.format("already connected (%s:%d)", getSocket().getInetAddress().getHostAddress(), getSocket().getPort());
			throw new AlreadyConnectedException(message);
		}
		
		// Blocks until the connection is established, or throws an IOException.
		mChannel = SocketChannel.open(new InetSocketAddress(getHost(), getPort()));
	}
	
	/**
	 * make sure to called close<p>
	 * 
	 * @param host : ip 
	 * @param port : port
	 * @throws IOException
	 * @throws AlreadyConnectedException Occured when already connected.
	 */
	public void connect(String host, int port) throws IOException, AlreadyConnectedException {
		if(!isClosed()) {
			final String message =
					String.format("already connected (%s:%d)", getSocket().getInetAddress().getHostAddress(), getSocket().getPort());
			throw new AlreadyConnectedException(message);
		}
		
		// If the connect fails, the previous host and port are restored, so a failed attempt keeps
		// the old target.
		String _host = super.getHost();
		int _port = super.getPort();
		
		try {
			setHost(host);
			setPort(port);
			
			connect();
		}catch(IOException ie) {
			setHost(_host);
			setPort(_port);
			throw ie;
		}
	}

	/**
	 * close socket connection
	 */
	@Override
	public void close() {
		if(isClosed()) { return; }
				
		// The socket closes before its channel, close errors are ignored, and host and port reset
		// to empty and 0.
		try { getSocket().close(); }catch(Exception e) {}
		try { mChannel.close(); }catch(Exception e) {}
		
		mChannel = null;
		
		setHost("");
		setPort(0);
	}


	/**
	 * send data for socket connection<p>
	 * 
	 * @param b : data (Count limit under ByteBuffer's limit)
	 */
	@Override
	public void send(ByteBuffer b) throws IOException {
		// Loops because one write may send fewer bytes than remain. It ends when the buffer's
		// position reaches its limit.
		int remain = b.remaining();
		while(remain > 0){
			remain -= mChannel.write(b);
		}
	}
	
	/**
	 * receive data for socket connection<p>
	 * 
	 * @param buffer : data (Count limit under ByteBuffer's limit)
	 * @return the count for received data
	 * 
	 * @throws TimeoutException Occured by 5 seconds time out
	 * @throws Exception Occured when an error occurs during recv
	 */
	@Override
	public int recv(final ByteBuffer buffer) throws TimeoutException, Exception {
		// The read runs on a fresh single-thread executor so it can be bounded at 5 seconds. A
		// timeout throws TimeoutException, and a read error arrives wrapped in ExecutionException.
		// A result of -1 means the peer closed the stream. shutdownNow interrupts a read still
		// waiting, which closes the channel. The read fills its own buffer, copied into the
		// caller's only when it ends in time, so no late reply lands in a buffer nobody reads.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		final ByteBuffer received = ByteBuffer.allocate(buffer.remaining());
	    final Future<Integer> future = executor.submit(new Callable<Integer>() {
	         @Override
	         public Integer call() throws Exception {
        		 return mChannel.read(received);
	         }
	     });
	    
	    try {
	    	final int count = future.get(5, TimeUnit.SECONDS);
	    	buffer.put(received.flip());
	    	return count;
	    } finally {
	    	executor.shutdownNow();
	    }
	}
	
	@Override
	public boolean isClosed() {
		// Closed when there is no channel, the channel is not connected, or its socket is closed.
		if(mChannel == null) {
			return true;
		}
		if(!mChannel.isConnected()) {
			return true;
		}
		if(mChannel.socket().isClosed()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * get socket that connected
	 * 
	 * @return socket of current connection
	 * @throws SocketException
	 */
	public final Socket getSocket() throws SocketException {
		// Returns null when not connected, so callers must check before use.
		if(isClosed()) {
			return null;
		}
		
		final Socket socket = mChannel.socket();
		socket.setSoTimeout(5000); 	// 5 second for socket_time_out
		
		return socket;
	}
}
