package fox.core.util.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One HTTP/1.1 exchange on a socket of its own (TLS for https, checked by CustomTrustManager): the
 * caller sets the method and headers, connects, writes a body (bytes, or form entries as
 * multipart/form-data) and reads the reply. The request head goes out with the first write, flush
 * or read, so write(FormEntry[]) can still set its Content-Type. A gzip body is handed back as it
 * came: the callers unzip it.
 */
public class HttpURLClient {

	private static final String CRLF = "\r\n";

	private URL url;
	private int soTimeout;
	private String encoding;
	private String method = "GET";
	private List<Item> requestProperties = new ArrayList<Item>();
	private List<Item> responseProperties = new ArrayList<Item>();
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private boolean headSent = false;
	private boolean headRead = false;
	private boolean bodyRead = false;
	private int responseCode = -1;

	/**
	 * soTimeout in milliseconds, for connecting and for each read; 0 or less waits without end.
	 */
	public HttpURLClient(URL url, int soTimeout, String encoding) {
		this.url = url;
		this.soTimeout = soTimeout > 0 ? soTimeout : 0;
		this.encoding = encoding == null ? "UTF-8" : encoding;
	}

	public void setRequestMethod(String method) {
		this.method = method.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Replaces a header of the same name, in any case; a null value is not sent.
	 */
	public void setRequestProperty(String name, String value) {
		for (Item item : requestProperties) {
			if (item.key.equalsIgnoreCase(name)) {
				item.value = value;
				return;
			}
		}
		requestProperties.add(new Item(name, value));
	}

	public String getRequestProperty(String name) {
		return find(requestProperties, name);
	}

	public void connect() throws IOException {
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		Socket plain = new Socket();
		plain.connect(new InetSocketAddress(url.getHost(), port), soTimeout);
		socket = plain;
		if ("https".equalsIgnoreCase(url.getProtocol())) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new CustomTrustManager() }, null);
				socket = context.getSocketFactory().createSocket(plain, url.getHost(), port, true);
			} catch (GeneralSecurityException e) {
				plain.close();
				throw new IOException(e.getMessage(), e);
			}
		}
		socket.setSoTimeout(soTimeout);
		in = new BufferedInputStream(socket.getInputStream());
		out = new BufferedOutputStream(socket.getOutputStream());
	}

	public void write(byte[] b) throws IOException {
		sendHead();
		out.write(b);
	}

	/**
	 * Sends the entries as a multipart/form-data body, text values in this client's encoding.
	 */
	public void write(FormEntry[] entries) throws IOException {
		String boundary = "----FoxFormBoundary" + Long.toHexString(System.nanoTime());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (FormEntry entry : entries) {
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append(CRLF);
			head.append("Content-Disposition: form-data; name=\"").append(entry.name).append('"');
			if (entry.data != null) {
				head.append("; filename=\"").append(entry.fileName == null ? "" : entry.fileName).append('"');
			}
			head.append(CRLF);
			if (entry.contentType != null) {
				head.append("Content-Type: ").append(entry.contentType).append(CRLF);
			}
			head.append(CRLF);
			body.write(head.toString().getBytes(encoding));
			if (entry.data != null) {
				body.write(entry.data);
			} else if (entry.value != null) {
				body.write(entry.value.getBytes(encoding));
			}
			body.write(CRLF.getBytes(encoding));
		}
		body.write(("--" + boundary + "--" + CRLF).getBytes(encoding));
		setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		setRequestProperty("Content-Length", String.valueOf(body.size()));
		write(body.toByteArray());
		flush();
	}

	public void flush() throws IOException {
		sendHead();
		out.flush();
	}

	/**
	 * The reply's body, whatever its status.
	 */
	public byte[] read() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		readBody(body);
		return body.toByteArray();
	}

	/**
	 * Streams a 2xx reply's body to os; another status throws IOException with the body as message.
	 */
	public void read(OutputStream os) throws IOException {
		readHead();
		if (responseCode / 100 != 2) {
			throw new IOException("resCode:" + responseCode + " ,resMsg:" + new String(read(), getResponseContentEncoding()));
		}
		readBody(os);
	}

	public int getResponseCode() throws IOException {
		readHead();
		return responseCode;
	}

	/**
	 * The charset the reply's Content-Type names, else this client's encoding.
	 */
	public String getResponseContentEncoding() {
		String type = getResponseProperty("Content-Type");
		if (type != null) {
			for (String param : type.split(";")) {
				param = param.trim();
				if (param.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
					return param.substring("charset=".length()).replace("\"", "").trim();
				}
			}
		}
		return encoding;
	}

	/**
	 * The first reply header of that name, in any case; null when there is none.
	 */
	public String getResponseProperty(String name) {
		return find(responseProperties, name);
	}

	public List<Item> getResponsePropertyList() {
		return new ArrayList<Item>(responseProperties);
	}

	public void shutdownInput() {
		try {
			if (socket != null && !socket.isClosed() && !socket.isInputShutdown()) {
				socket.shutdownInput();
			}
		} catch (IOException | UnsupportedOperationException e) {
			// a TLS socket or one the other side closed: disconnect closes it
		}
	}

	public void shutdownOutput() {
		try {
			if (socket != null && !socket.isClosed() && !socket.isOutputShutdown()) {
				out.flush();
				socket.shutdownOutput();
			}
		} catch (IOException | UnsupportedOperationException e) {
			// a TLS socket or one the other side closed: disconnect closes it
		}
	}

	public void disconnect() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// closed already
		}
	}

	private static String find(List<Item> items, String name) {
		if (name == null) {
			return null;
		}
		for (Item item : items) {
			if (name.equalsIgnoreCase(item.key)) {
				return item.value;
			}
		}
		return null;
	}

	private void sendHead() throws IOException {
		if (out == null) {
			throw new IOException("not connected");
		}
		if (headSent) {
			return;
		}
		headSent = true;
		String file = url.getFile();
		StringBuilder head = new StringBuilder();
		head.append(method).append(' ').append(file.length() == 0 ? "/" : file).append(" HTTP/1.1").append(CRLF);
		if (getRequestProperty("Host") == null) {
			head.append("Host: ").append(url.getAuthority()).append(CRLF);
		}
		for (Item item : requestProperties) {
			if (item.value != null) {
				head.append(item.key).append(": ").append(item.value).append(CRLF);
			}
		}
		head.append(CRLF);
		out.write(head.toString().getBytes(encoding));
	}

	/**
	 * Reads the status line and headers, up to the empty line (Trigger.HEADER_SPLITOR); an interim
	 * 1xx reply is skipped.
	 */
	private void readHead() throws IOException {
		if (headRead) {
			return;
		}
		flush();
		do {
			Trigger end = new Trigger(Trigger.HEADER_SPLITOR);
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			byte[] b = new byte[1];
			do {
				int c = in.read();
				if (c == -1) {
					throw new EOFException("the connection closed before the reply's head ended");
				}
				b[0] = (byte) c;
				head.write(c);
			} while (end.trigger(b, 0, 1) == -1);
			String[] lines = new String(head.toByteArray(), encoding).split(CRLF);
			String[] status = lines[0].split(" ");
			if (status.length < 2 || !status[0].startsWith("HTTP/")) {
				throw new IOException("not an HTTP reply: " + lines[0]);
			}
			responseCode = Integer.parseInt(status[1]);
			responseProperties.clear();
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					responseProperties.add(new Item(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()));
				}
			}
		} while (responseCode / 100 == 1);
		headRead = true;
	}

	private void readBody(OutputStream os) throws IOException {
		readHead();
		if (bodyRead) {
			return;
		}
		bodyRead = true;
		String transfer = getResponseProperty("Transfer-Encoding");
		String length = getResponseProperty("Content-Length");
		if (transfer != null && transfer.toLowerCase(Locale.ENGLISH).contains("chunked")) {
			long size;
			while ((size = Long.parseLong(readLine().split(";")[0].trim(), 16)) > 0) {
				copy(size, os);
				readLine();
			}
			while (readLine().length() > 0) {
				// trailers
			}
		} else if (length != null) {
			copy(Long.parseLong(length.trim()), os);
		} else if (responseCode != 204 && responseCode != 304 && !"HEAD".equals(method)) {
			copy(-1, os);
		}
	}

	/**
	 * Copies size bytes of the reply to os, or up to its end when size is -1.
	 */
	private void copy(long size, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		while (size != 0) {
			int n = in.read(buffer, 0, size < 0 ? buffer.length : (int) Math.min(buffer.length, size));
			if (n == -1) {
				if (size < 0) {
					return;
				}
				throw new EOFException("the connection closed " + size + " bytes before the reply's end");
			}
			os.write(buffer, 0, n);
			if (size > 0) {
				size -= n;
			}
		}
	}

	private String readLine() throws IOException {
		Trigger end = new Trigger(Trigger.SPLITOR);
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		byte[] b = new byte[1];
		do {
			int c = in.read();
			if (c == -1) {
				throw new EOFException("the connection closed within a chunked reply");
			}
			b[0] = (byte) c;
			line.write(c);
		} while (end.trigger(b, 0, 1) == -1);
		byte[] bytes = line.toByteArray();
		return new String(bytes, 0, bytes.length - 2, encoding);
	}
}
