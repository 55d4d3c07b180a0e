/*
 * Converts config elements into Java values for extension properties and preferences. load reads
 * every child under a given name as a keyed value, while parserValue builds a List or Map from
 * "item" children or converts the element's own text, handing each text and its type attribute to
 * ObjectConvert.str2Object.
 */
package fox.ninetales.extension.loader;

import fox.base.IConfigElement;
import fox.ninetales.prototype.ObjectConvert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyLoader {

	/**
	 * Does nothing when there are no such children; a repeated "key" overwrites the earlier value
	 * in the caller's map.
	 */
	public static void load(IConfigElement element, String path, Map<String, Object> map) {
		IConfigElement[] children = element.getChildren(path);
		if (children == null || children.length == 0)
			return;
		for (int i = 0; i < children.length; i++) {
			String name = children[i].getAttribute("key");
			String type = children[i].getAttribute("type");
			map.put(name, parserValue(children[i], type));
		}
	}

	/**
	 * Any type other than "list" or "map", including null, means the element's text is converted
	 * directly with that type. A list or map with no "item" children yields an empty collection,
	 * never null.
	 */
	public static Object parserValue(IConfigElement element, String type) {
		if ("list".equals(type)) {
			List<Object> list = new ArrayList<Object>();
			IConfigElement[] children = element.getChildren("item");
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					String itemValue = children[i].getText();
					String itemType = children[i].getAttribute("type");
					list.add(ObjectConvert.str2Object(itemValue, itemType));
				}
			}
			return list;
		} else if ("map".equals(type)) {
			Map<Object, Object> map = new HashMap<Object, Object>();
			IConfigElement[] children = element.getChildren("item");
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					String itemKey = children[i].getAttribute("key");
					String itemValue = children[i].getText();
					String itemType = children[i].getAttribute("type");
					// Map keys stay as the raw "key" strings; only the values are converted, each
					// with its own item type.
					map.put(itemKey, ObjectConvert.str2Object(itemValue,itemType) );
				}
			}
			return map;
		} else {
			String value = element.getText();
			return ObjectConvert.str2Object(value,type);
		}
	}
}
