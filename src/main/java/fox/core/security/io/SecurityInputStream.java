/*
 * Wraps a stream that may hold data encrypted with the public cipher. Whether it decrypts is
 * decided once, when the stream is built, from the IO security scope. Every read, skip and
 * available goes through getStream, which either passes calls on to the wrapped stream or to a
 * buffer of the fully decrypted bytes.
 */
package fox.core.security.io;

import fox.core.security.SecurityScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what SecurityOutputStream wrote. With the IO scope on, the whole stream is read and
 * decrypted with the public cipher on the first read; otherwise it passes through.
 */
public class SecurityInputStream extends FilterInputStream {
	private InputStream stream;

	private boolean securityMode = false;

	public SecurityInputStream(InputStream in) {
		super(in);

		// With the mode off, stream is set to the wrapped input here, so getStream returns it
		// without buffering anything.
		securityMode = fox.core.security.SecurityManager.getInstance().contains(SecurityScope.IO);
		if(!securityMode) {
			this.stream = in;
		}
	}

	private InputStream getStream() throws IOException {
		if(stream == null) {
			// On the first call in security mode, the whole wrapped stream is read into memory in
			// 1024-byte chunks and decrypted in a single call. A cipher failure is rethrown as an
			// IOException.
			ByteArrayOutputStream encryptData = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while((len = this.in.read(buf)) != -1) {
				encryptData.write(buf, 0, len);
			}
			try {
				byte[] plainData = fox.core.security.SecurityManager.getInstance().getPublicCipher().decrypt(encryptData.toByteArray());
				stream = new ByteArrayInputStream(plainData);
			} catch(Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		return stream;
	}

	@Override
	public int read() throws IOException {
		return getStream().read();
	}

	@Override
	public int read(byte[] data, int off, int len) throws IOException {
		return getStream().read(data, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return getStream().skip(n);
	}

	@Override
	public int available() throws IOException {
		return getStream().available();
	}

	@Override
	public boolean markSupported() {
		// Mark and reset are not offered, even when the buffered plain stream could support them.
		return false;
	}
}
