/*
 * Keeps string pairs in a properties file on disk. Every read loads the file again, and every
 * write loads it, merges the new pairs and rewrites the whole file. Only getAll and putAll are
 * synchronized on the instance, and get and put go through them.
 */
package fox.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A string map kept in a file of "key=value" lines; a missing file reads empty, a put creates it.
 */
public class FileMap {

	private final File file;

	private final String encoding;

	public FileMap(String path, String encoding) {
		this.file = new File(path);
		this.encoding = encoding;
	}

	public synchronized Map<String, String> getAll() throws IOException {
		// A path that is missing or is a folder reads as an empty map, not an error.
		return file.isFile() ? PropertiesUtil.load(file, encoding) : new HashMap<String, String>();
	}

	public String get(String key) throws IOException {
		return getAll().get(key);
	}

	public void put(String key, String value) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		putAll(map);
	}

	public synchronized void putAll(Map<String, String> entries) throws IOException {
		Map<String, String> map = getAll();
		// New values replace existing ones with the same key; pairs not named in entries are kept
		// from the file.
		map.putAll(entries);
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Properties properties = new Properties();
		properties.putAll(map);
		// The file is truncated and written in full, so a failure during store can leave it partly
		// written.
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
		try {
			properties.store(writer, null);
		} finally {
			writer.close();
		}
	}
}
