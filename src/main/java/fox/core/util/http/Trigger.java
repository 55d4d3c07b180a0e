package fox.core.util.http;

/**
 * Finds a byte key across consecutive chunks. A partial match at the end of a chunk is kept in
 * index and resumed on the next call.
 */
public class Trigger {

	public static byte[] HEADER_SPLITOR = new byte[] { '\r', '\n', '\r', '\n' };
	public static byte[] SPLITOR = new byte[] { '\r', '\n' };
	private byte[] key;
	private int index = 0;

	public Trigger(byte[] b) {
		this.key = b;
		this.index = 0;
	}

	public byte[] getKey() {
		return this.key;
	}

	public int getKeyLength() {
		return this.key.length;
	}

	public void reset() {
		this.index = 0;
	}

	public int trigger(byte[] b) {
		return trigger(b, 0, b.length);
	}

	/**
	 * len is the end position, not a count, and -1 means the whole array. Returns the position of
	 * the key's last byte, or -1.
	 */
	public int trigger(byte[] bs, int off, int len) {
		if (len == -1) {
			len = bs.length;
		}
		int argOff = off;
		int currentIndex = this.index;
		for (; argOff < len && currentIndex < key.length; argOff++, currentIndex++) {
			if (key[currentIndex] == bs[argOff]) {
				continue;
			} else {
				// restart the match; the loop increment counts this byte if it starts the key
				currentIndex = key[0] == bs[argOff] ? 0 : -1;
			}
		}
		if (currentIndex == key.length) {
			// For "abc\r\n12" with SPLITOR this returns 4, the position of the '\n'.
			return argOff - 1;
		}
		// The partial match is carried over only when the scan reached the end position.
		if (currentIndex > 0 && argOff == len) {
			this.index = currentIndex;
		} else {
			this.index = 0;
		}
		return -1;
	}

	public static void main(String[] args) {
		System.out.println("length="+12);
		byte[] bytes = "abc\r\n12\r\ndef".getBytes();
		int index = new Trigger(SPLITOR).trigger(bytes);
		System.out.println("index="+index);
	}
}
