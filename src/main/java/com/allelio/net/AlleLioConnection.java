package com.allelio.net;

import beom.api.connect.AlreadyConnectedException;
import beom.api.connect.tcp.TcpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Base class for TcpConnection<br>
 * Sure광고메일 API, Sure메일, Allelio API 전용
 */
public class AlleLioConnection extends TcpConnection {

	private String version = "";
	private String command = "";
	private String type = "";
	private String deptname = "";

	protected AlleLioConnection(String version, String command, String type) {
		this.version = version;
		this.command = command;
		this.type = type;
	}

	/**
	 * Connect to Local<br>
	 * 
	 * @param host
	 * @param port
	 * @throws IOException
	 */
	@Override
	public void connect(String host, int port) throws IOException {
		// Any previous socket is closed first, so a reused instance always reconnects. An
		// AlreadyConnectedException is then ignored.
		close();
		try {
			super.connect(host, port);
		}
		catch(AlreadyConnectedException e) {
			// do nothing
		}
		catch(Exception e) {
			// Other failures close the socket again and are rethrown as IOException with the
			// original stack trace.
			close();
			IOException ie = new IOException("AlleLio Server Connect fail: " + e.toString());
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}

	/**
	 *  Close
	 */
	@Override
	public void close() {
		super.close();
	}

	public void setClientKey(String clientKey) {
		// Example: key "abc" gives "abc_4.3.0". doAuth sends only its first 16 MS949 bytes.
		deptname = clientKey + "_" + getVersion();
	}
	
	protected String getVersion() {
		return version;
	}

	protected void setVersion(String version) {
		this.version = version;
	}

	protected String getCommand() {
		return command;
	}

	protected void setCommand(String command) {
		this.command = command;
	}

	protected String getType() {
		return type;
	}

	protected void setType(String type) {
		this.type = type;
	}
	
	protected String getDeptname() {
		return deptname;
	}
	
	protected void setDeptname(String deptname) {
		this.deptname = deptname;
	}

	/**
	 * Put string to buffer<br>
	 * 
	 * @param buffer
	 * @param value
	 * @param size
	 * @throws UnsupportedEncodingException
	 */
	protected static void putBuffer(ByteBuffer buffer, String value, int size) throws UnsupportedEncodingException {
		// String값의 MS949 Byte Size를 계산하여, 고정길이에 맞춰
		// 남는 길이만큼 빈문자(null 값)로 채운다.
		int pos = buffer.position();
		// Pads with NUL bytes up to size. When the value is longer, n is negative, nothing is
		// added, and only the first size bytes are written, which can split a two-byte MS949
		// character. Example: "ab" with size 4 writes 'a', 'b', 0, 0. A null value throws.
		int n = size - value.getBytes("ms949").length;
		String spare = "";
		for(int i = 0; i < n; ++i) {
			spare += "\0";
		}
		value += spare;
		byte[] bt = value.getBytes("ms949");
		buffer.put(bt, 0, size);
		buffer.position(pos + size);
	}
}
