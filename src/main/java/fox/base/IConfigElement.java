package fox.base;

import java.util.List;

/**
 * An element inside an extension: its tag name, attributes, text and child elements by tag name.
 */
public interface IConfigElement {

	List<String> attributeKeys();

	IConfigElement[] getChildren(String name);

	String getAttribute(String key);

	String getName();

	String getText();
}
