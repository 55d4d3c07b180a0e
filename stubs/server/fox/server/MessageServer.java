// Stand-in for the message server that fox.core.comm.socket talks to, which is not served: handshake, heartbeat, an echo module, and requests to the clients' services.
package fox.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * A message server on 127.0.0.1. Each frame on a connection is a 4-byte big-endian length and
 * that many bytes. On connect it sends the handshake: "toAddress:&lt;its logical address&gt;\r\n
 * fromAddress:&lt;the client's&gt;\r\n" in UTF-8 (the clients are 127.0.1.1, 127.0.1.2, ... in
 * the order they come). It answers the heartbeat byte 0x00 with 0x01. A message is a first line
 * ("request 3.0", or "response &lt;status&gt; 3.0"), "key:value" header lines, an empty line and
 * cnL bytes of content (gzip when cnE is "zip"); des is "address/module/service". Its own module
 * is "echo": a request to it gets a 100 report "connected" and a 200 reply with the content it
 * sent; a request to another module gets 400. {@link #request} sends a request to a client's
 * service and waits for its final reply.
 * <p>By hand: {@code java -cp target/test-classes fox.server.MessageServer <port> [logical address]}.
 */
public class MessageServer {

	/** The answer of a client's service: the status codes of its reports, then its final reply. */
	public static class Reply {
		public final List<String> reports = new ArrayList<String>();
		public String status;
		public String contentType;
		public String encoding;
		public byte[] content;
	}

	private static class Frame {
		final String firstLine;
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		final byte[] content;

		Frame(String firstLine, byte[] content) {
			this.firstLine = firstLine;
			this.content = content;
		}
	}

	private final ServerSocket serverSocket;
	private final String logicalAddr;
	private final Map<String, DataOutputStream> clients = new ConcurrentHashMap<String, DataOutputStream>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private final Map<String, Reply> pending = new ConcurrentHashMap<String, Reply>();
	private final AtomicInteger clientCount = new AtomicInteger();
	private final AtomicInteger idSeed = new AtomicInteger();

	public MessageServer(int port, String logicalAddr) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.logicalAddr = logicalAddr;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public MessageServer start() {
		Thread accept = new Thread("msgserver-accept") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						synchronized (sockets) {
							sockets.add(socket);
						}
						Thread client = new Thread("msgserver-client") {
							public void run() {
								serve(socket);
							}
						};
						client.setDaemon(true);
						client.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return this;
	}

	/** Stops listening and closes every connection. */
	public void close() throws IOException {
		serverSocket.close();
		synchronized (sockets) {
			for (Socket socket : sockets) {
				socket.close();
			}
		}
	}

	/**
	 * Sends a request to the service of the module (the client's handler) on the client with that
	 * logical address; the final reply, or null when none came in the time.
	 */
	public Reply request(String client, String module, String service, String contentType, byte[] content,
			long timeout) throws Exception {
		String id = "s" + idSeed.incrementAndGet();
		Frame frame = new Frame("request 3.0", content);
		frame.headers.put("msgT", "request");
		frame.headers.put("des", client + "/" + module + "/" + service);
		frame.headers.put("src", logicalAddr + "/server");
		frame.headers.put("id", id);
		frame.headers.put("cnT", contentType);
		frame.headers.put("cnE", "none");
		Reply reply = new Reply();
		pending.put(id, reply);
		synchronized (reply) {
			send(clients.get(client), frame);
			if (reply.status == null) {
				reply.wait(timeout);
			}
		}
		pending.remove(id);
		return reply.status == null ? null : reply;
	}

	private void serve(Socket socket) {
		String client = "127.0.1." + clientCount.incrementAndGet();
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			clients.put(client, out);
			System.out.println("msgserver: " + client + " connected");
			write(out, ("toAddress:" + logicalAddr + "\r\nfromAddress:" + client + "\r\n").getBytes(StandardCharsets.UTF_8));
			while (true) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (data.length == 1 && data[0] == 0x00) {
					write(out, new byte[]{0x01});
				} else {
					handle(out, client, decode(data));
				}
			}
		} catch (Exception e) {
			System.out.println("msgserver: " + client + " gone (" + e + ")");
		} finally {
			clients.remove(client);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void handle(DataOutputStream out, String client, Frame frame) throws IOException {
		Map<String, String> headers = frame.headers;
		String id = headers.get("id");
		System.out.println("msgserver: from " + client + ": " + frame.firstLine + " des=" + headers.get("des") + " id=" + id
				+ " " + headers.get("cnT") + " " + headers.get("cnE") + " " + frame.content.length + " bytes");
		if (frame.firstLine.startsWith("response ")) {
			String status = frame.firstLine.split(" +")[1];
			Reply reply = id == null ? null : pending.get(id);
			if (reply == null) {
				return;
			}
			synchronized (reply) {
				if (status.startsWith("1")) {
					reply.reports.add(status);
				} else {
					reply.contentType = headers.get("cnT");
					reply.encoding = headers.get("cnE");
					reply.content = "zip".equals(headers.get("cnE")) ? gunzip(frame.content) : frame.content;
					reply.status = status;
					reply.notifyAll();
				}
			}
			return;
		}
		if (!"request".equals(headers.get("msgT"))) {
			return;
		}
		String[] des = headers.get("des").split("/");
		String module = des.length > 1 ? des[1] : "";
		if ("echo".equals(module)) {
			send(out, response(headers, module, "100", "t/utf8", "none", "connected".getBytes(StandardCharsets.UTF_8)));
			send(out, response(headers, module, "200", headers.get("cnT"), headers.get("cnE"), frame.content));
		} else {
			byte[] reason = ("the module[" + module + "],not exist").getBytes(StandardCharsets.UTF_8);
			send(out, response(headers, module, "400", "t/utf8", "none", reason));
		}
	}

	private Frame response(Map<String, String> request, String module, String status, String contentType, String encoding, byte[] content) {
		Frame frame = new Frame("response " + status + " 3.0", content);
		frame.headers.put("des", request.get("src"));
		frame.headers.put("src", logicalAddr + "/" + module);
		if (request.get("id") != null) {
			frame.headers.put("id", request.get("id"));
		}
		frame.headers.put("cnT", contentType);
		frame.headers.put("cnE", encoding);
		return frame;
	}

	private static Frame decode(byte[] data) throws IOException {
		int end = 0;
		while (end + 3 < data.length && !(data[end] == '\r' && data[end + 1] == '\n' && data[end + 2] == '\r' && data[end + 3] == '\n')) {
			end++;
		}
		String[] lines = new String(data, 0, end, StandardCharsets.UTF_8).split("\r\n");
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
			}
		}
		int length = headers.containsKey("cnL") ? Integer.parseInt(headers.get("cnL")) : 0;
		Frame frame = new Frame(lines[0].toLowerCase(), Arrays.copyOfRange(data, end + 4, end + 4 + length));
		frame.headers.putAll(headers);
		return frame;
	}

	private static void send(DataOutputStream out, Frame frame) throws IOException {
		StringBuilder text = new StringBuilder(frame.firstLine).append("\r\n");
		frame.headers.put("cnL", String.valueOf(frame.content.length));
		for (Map.Entry<String, String> header : frame.headers.entrySet()) {
			text.append(header.getKey()).append(':').append(header.getValue()).append("\r\n");
		}
		text.append("\r\n");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(text.toString().getBytes(StandardCharsets.UTF_8));
		bytes.write(frame.content);
		write(out, bytes.toByteArray());
	}

	private static void write(DataOutputStream out, byte[] data) throws IOException {
		synchronized (out) {
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	private static byte[] gunzip(byte[] zipped) throws IOException {
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		MessageServer server = new MessageServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "127.0.0.1").start();
		System.out.println("msgserver: listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
