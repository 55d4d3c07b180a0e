package fox.core.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex: the file stamps the file service sends (getStamp, fileMD5).
 */
public class MD5Util {

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String digestMD5(byte[] data) {
		return ByteUtil.bytes2Hex(md5().digest(data));
	}

	/**
	 * Reads the stream to its end; the caller closes it.
	 */
	public static String digestMD5(InputStream in) throws IOException {
		MessageDigest digest = md5();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			digest.update(buffer, 0, n);
		}
		return ByteUtil.bytes2Hex(digest.digest());
	}

	public static String digestMD5(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return digestMD5(in);
		} finally {
			in.close();
		}
	}
}
