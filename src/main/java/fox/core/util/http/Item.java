package fox.core.util.http;

/**
 * One header: its name as it came and its value.
 */
public class Item {

	public String key;
	public String value;

	public Item(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
