/*
 * Stand-in for the messaging gateway, which cannot be had here. It is not the real server: it
 * speaks the packets of the project's client code (com.allelio.net), checks each message, keeps the
 * accepted ones in memory and hands out one delivery report for each of them.
 *
 *   java stubs/Gateway.java                  messenger ports 8080 and 8083, MMS port 7744
 *   java stubs/Gateway.java 8080 mms:7744    other ports: a plain number is a messenger port
 *
 * Messenger ports take SMS and international sends and every report request, told apart by the
 * connection's first bytes; MMS ports take MMS and IMMS sends after their authentication.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Gateway {

	static final Charset MS949 = Charset.forName("MS949");

	/** One accepted message. kind is SMS, INTL, MMS or IMMS. */
	public static class Message {
		public final String kind, userCode, deptCode, recipient, text, day, time;
		public final int member;
		public final List<Integer> fileSizes;
		boolean reported = false;

		Message(String kind, int member, String userCode, String deptCode, String recipient, String text, List<Integer> fileSizes) {
			this.kind = kind;
			this.member = member;
			this.userCode = userCode;
			this.deptCode = deptCode;
			this.recipient = recipient;
			this.text = text;
			this.fileSizes = fileSizes;
			String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			this.day = now.substring(0, 8);
			this.time = now.substring(8);
		}
	}

	/** The accepted messages, oldest first. */
	public final List<Message> messages = new ArrayList<>();
	private final List<ServerSocket> servers = new ArrayList<>();
	private final List<Thread> listeners = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		List<Integer> messengerPorts = new ArrayList<>(), mmsPorts = new ArrayList<>();
		for (String arg : args) {
			if (arg.startsWith("mms:")) mmsPorts.add(Integer.parseInt(arg.substring(4)));
			else messengerPorts.add(Integer.parseInt(arg));
		}
		if (args.length == 0) {
			messengerPorts = List.of(8080, 8083);
			mmsPorts = List.of(7744);
		}
		start(messengerPorts, mmsPorts);
		System.out.println("Gateway stand-in: messenger ports " + messengerPorts + ", MMS ports " + mmsPorts);
		Thread.currentThread().join();
	}

	/** Listens on loopback on each port until close(). */
	public static Gateway start(List<Integer> messengerPorts, List<Integer> mmsPorts) throws IOException {
		Gateway gateway = new Gateway();
		try {
			for (int port : messengerPorts) gateway.listen(port, false);
			for (int port : mmsPorts) gateway.listen(port, true);
		} catch (IOException e) {
			gateway.close();
			throw e;
		}
		return gateway;
	}

	/** Returns once no port accepts connections any more. */
	public void close() {
		for (ServerSocket server : servers) {
			try { server.close(); } catch (IOException e) {}
		}
		for (Thread listener : listeners) {
			try { listener.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	private void listen(int port, boolean mms) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		servers.add(server);
		listeners.add(daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					daemon(() -> serve(socket, mms));
				} catch (IOException e) {
					return;
				}
			}
		}));
	}

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private void serve(Socket socket, boolean mms) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			if (mms) {
				while (serveMms(in, out)) { }
				return;
			}
			int first;
			while ((first = in.read()) >= 0) {
				switch (first) {
				case 'U': case 'B': serveSms(first, in, out); return;
				case 'u': serveIms(first, in, out); break;
				case 'C': case 'D': serveReports(first, in, out); return;
				default: return;
				}
			}
		} catch (IOException | RuntimeException e) {
			// the client went away, or sent a packet that does not parse
		}
	}

	/** An SMS message (328 bytes), then any number of Dongbo messages (200 bytes) for the same user. */
	private void serveSms(int first, DataInputStream in, OutputStream out) throws IOException {
		byte[] packet = read(first, in, 328);
		String userCode = text(packet, 20, 30), deptCode = text(packet, 66, 12);
		String recipient = text(packet, 95, 4) + text(packet, 99, 4) + text(packet, 103, 4);
		packet[94] = (byte) accept("SMS", le(packet, 248), userCode, deptCode, recipient, text(packet, 107, 120), List.of()).charAt(0);
		out.write(packet);
		while ((packet = read(-1, in, 200)) != null) {
			recipient = text(packet, 0, 5) + text(packet, 5, 5) + text(packet, 10, 5);
			packet[15] = (byte) accept("SMS", le(packet, 48), userCode, deptCode, recipient, text(packet, 56, 120), List.of()).charAt(0);
			out.write(packet);
		}
	}

	/** An international message: a 328-byte header and a 680-byte body. */
	private void serveIms(int first, DataInputStream in, OutputStream out) throws IOException {
		byte[] header = read(first, in, 328), body = read(-1, in, 680);
		if (body == null) return;
		String message = text(body, 70, 512);
		if (body[641] == '2') message = fromHex(message);
		int member = le(body, 644);
		String status = accept("INTL", member, text(body, 0, 30), text(header, 62, 12), text(body, 50, 20), message, List.of());
		ByteBuffer reply = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(member).put(status.getBytes(MS949));
		out.write(reply.array());
	}

	/** An authentication (67 bytes), then one MMS or IMMS message and its files. */
	private boolean serveMms(DataInputStream in, OutputStream out) throws IOException {
		byte[] auth = read(-1, in, 67);
		if (auth == null) return false;
		boolean imms = auth[0] == 'L';
		String deptCode = text(auth, 1, 12), userCode = text(auth, 29, 30);
		out.write(pad(userCode.isEmpty() ? "0" : "1", 4));
		if (userCode.isEmpty()) {
			System.out.println((imms ? "IMMS" : "MMS") + " AUTH REFUSED dept=" + deptCode);
			return false;
		}
		byte[] header = read(-1, in, imms ? 218 : 208);
		if (header == null) return false;
		byte[] body = read(-1, in, Integer.parseInt(text(header, imms ? 214 : 204, 4)));
		String message = new String(body, MS949);
		if (imms && text(header, 211, 2).equals("U")) message = fromHex(message);
		List<Integer> sizes = new ArrayList<>();
		for (int i = Integer.parseInt(text(header, imms ? 207 : 199, 4)); i > 0; i--) {
			byte[] fileHeader = read(-1, in, 14);
			sizes.add(read(-1, in, Integer.parseInt(text(fileHeader, 0, 10))).length);
		}
		int member = Integer.parseInt(text(header, 1, 32));
		String status = accept(imms ? "IMMS" : "MMS", member, userCode, deptCode, text(header, imms ? 41 : 33, 13), message, sizes);
		ByteBuffer reply = ByteBuffer.allocate(36).put(pad(String.valueOf(member), 32)).put(pad(status, 4));
		out.write(reply.array());
		return true;
	}

	/** A report request (328 bytes): reports of the user's messages of that day, then the end packet. */
	private void serveReports(int first, DataInputStream in, OutputStream out) throws IOException {
		byte[] request = read(first, in, 328);
		String day = text(request, 2, 10), userCode = text(request, 20, 30);
		boolean mms = first == 'D', intl = request[1] == 'I';
		String[] kinds = mms ? new String[] { "MMS", "IMMS" } : new String[] { intl ? "INTL" : "SMS" };
		for (Message message : unreported(kinds, userCode, day)) {
			synchronized (messages) {
				if (message.reported) continue;
				message.reported = true;
			}
			System.out.println("REPORT " + message.kind + " member=" + message.member + " user=" + userCode + " result=O");
			if (mms) {
				ByteBuffer report = ByteBuffer.allocate(112);
				report.position(30); report.put(pad(message.day, 10)).put(pad(message.time, 10));
				report.position(70); report.put(pad(String.valueOf(message.member), 32)).put(pad("0", 8)).put((byte) 'O').put((byte) 'K');
				out.write(report.array());
				if (read(-1, in, 41) == null) return;
			} else {
				ByteBuffer report = ByteBuffer.allocate(148).order(intl ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
				report.put((byte) 'O');
				report.position(22); report.put(pad(message.day, 8));
				report.position(32); report.put(pad(message.time, 6));
				report.position(92); report.put(pad("0", 8));
				report.putInt(116, message.member);
				out.write(report.array());
			}
		}
		byte[] end = new byte[mms ? 112 : 148];
		end[mms ? 110 : 0] = 'X';
		out.write(end);
	}

	private List<Message> unreported(String[] kinds, String userCode, String day) {
		List<Message> found = new ArrayList<>();
		synchronized (messages) {
			for (Message message : messages) {
				if (!message.reported && List.of(kinds).contains(message.kind) && message.userCode.equals(userCode) && message.day.equals(day)) {
					found.add(message);
				}
			}
		}
		return found;
	}

	/** O for 8 to 15 digits and a message, N for a wrong number, M for an empty message. */
	private String accept(String kind, int member, String userCode, String deptCode, String recipient, String text, List<Integer> fileSizes) {
		int digits = recipient.replaceAll("[^0-9]", "").length();
		String status = (digits < 8 || digits > 15) ? "N" : text.isEmpty() ? "M" : "O";
		if (status.equals("O")) {
			synchronized (messages) {
				messages.add(new Message(kind, member, userCode, deptCode, recipient, text, fileSizes));
			}
		}
		System.out.println(kind + " member=" + member + " user=" + userCode + " dept=" + deptCode + " to=" + recipient
				+ " status=" + status + " files=" + fileSizes.size() + " sizes=" + fileSizes + " text=" + text);
		return status;
	}

	/** Reads a packet of the given size; first is its first byte when already read, else -1. Null at the end of the stream. */
	private static byte[] read(int first, DataInputStream in, int size) throws IOException {
		byte[] packet = new byte[size];
		int from = 0;
		if (first >= 0) {
			packet[0] = (byte) first;
			from = 1;
		}
		try {
			in.readFully(packet, from, size - from);
		} catch (java.io.EOFException e) {
			return null;
		}
		return packet;
	}

	private static String text(byte[] packet, int offset, int length) {
		return new String(packet, offset, length, MS949).replace("\0", "").trim();
	}

	private static int le(byte[] packet, int offset) {
		return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	private static byte[] pad(String value, int size) {
		byte[] padded = new byte[size];
		byte[] bytes = value.getBytes(MS949);
		System.arraycopy(bytes, 0, padded, 0, Math.min(bytes.length, size));
		return padded;
	}

	/** Hex UCS-2, four hex digits a character. */
	private static String fromHex(String hex) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i + 4 <= hex.length(); i += 4) {
			text.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
		}
		return text.toString();
	}
}
