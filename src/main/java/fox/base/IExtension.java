package fox.base;

import java.util.List;

/**
 * One extension element with its attributes and its config elements.
 */
public interface IExtension {

	IConfigElement[] getConfigElements();

	List<String> attributeKeys();

	String getAttribute(String key);
}
