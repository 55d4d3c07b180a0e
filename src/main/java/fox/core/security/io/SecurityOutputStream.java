/*
 * Output filter that, when the IO scope is on, collects all written bytes in memory. At close it
 * encrypts them in one piece with the public cipher and writes the result to the wrapped stream.
 * With the scope off, bytes pass straight through. The mode is fixed once, in the constructor.
 */
package fox.core.security.io;

import fox.core.security.SecurityScope;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SecurityOutputStream extends FilterOutputStream {
	private OutputStream stream = new ByteArrayOutputStream();
	
	private boolean securityMode = false;
	
	public SecurityOutputStream(OutputStream out) {
		super(out);
		
		securityMode = fox.core.security.SecurityManager.getInstance().contains(SecurityScope.IO);
		if(securityMode) {
			this.stream = new ByteArrayOutputStream();
		} else {
			this.stream = out;
		}
	}

	@Override
	public void write(int b) throws IOException {
		stream.write(b);
	}
	
	@Override
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}
	
	@Override
	public void write(byte[] data, int off, int len) throws IOException {
		int count = data.length;
		int endpos = off + len;
		
		// The OR is negative only when one operand is, which catches a negative offset or length,
		// a range past the array end, and int overflow of off+len.
		if((off | len | (count - endpos) | endpos) < 0) 
	            throw new IndexOutOfBoundsException();
		
	    for (int i = 0 ; i < len ; i++) {
	    	// Bytes are forwarded one at a time through write(int) to the buffer or the wrapped
	    	// stream.
	    	write(data[off + i]);
	    }
	}
	
	/**
	 * With the IO scope on, nothing reaches the file before close, which encrypts the whole
	 * buffer once.
	 */
	@Override
	public void flush() throws IOException {
		this.out.flush();
	}

	@Override
	public void close() throws IOException {
		if(securityMode) {
			try {
				// The cast holds because securityMode being true means the constructor set stream
				// to a ByteArrayOutputStream.
				byte[] plainData = ((ByteArrayOutputStream) stream).toByteArray();
				byte[] encryptData = fox.core.security.SecurityManager.getInstance().getPublicCipher().encrypt(plainData);
				this.out.write(encryptData);
			} catch(Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		// In pass-through mode only these two steps run. An encryption failure throws before
		// reaching them.
		this.out.flush();
		this.out.close();
	}	
}
