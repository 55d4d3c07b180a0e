package fox.core.util.http;

/**
 * One part of a multipart/form-data body: a text field, or a file given by its name and bytes.
 */
public class FormEntry {

	String name;
	String value;
	String fileName;
	byte[] data;
	String contentType;

	public FormEntry(String name, String value, String contentType) {
		this.name = name;
		this.value = value;
		this.contentType = contentType;
	}

	public FormEntry(String name, String fileName, byte[] data, String contentType) {
		this.name = name;
		this.fileName = fileName;
		this.data = data;
		this.contentType = contentType;
	}
}
