/*
 * Loads key=value text through java.util.Properties in the given encoding and copies each key with
 * its string value into a new HashMap. The File overload opens the stream and closes it in
 * finally; the stream overload leaves closing to its caller.
 */
package fox.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads "key=value" files into a map.
 */
public class PropertiesUtil {

	public static Map<String, String> load(File file, String encoding) throws IOException {
		InputStream inputStream = new FileInputStream(file);
		try {
			return load(inputStream, encoding);
		} finally {
			inputStream.close();
		}
	}

	public static Map<String, String> load(InputStream inputStream, String encoding) throws IOException {
		Properties properties = new Properties();
		// An encoding name the platform lacks throws UnsupportedEncodingException, which is an
		// IOException.
		properties.load(new InputStreamReader(inputStream, encoding));
		Map<String, String> map = new HashMap<String, String>();
		for (String key : properties.stringPropertyNames()) {
			map.put(key, properties.getProperty(key));
		}
		return map;
	}
}
