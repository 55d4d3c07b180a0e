/*
 * Reads plugin XML into extension points keyed by point name, which callers then look up with
 * getExtensionPoint. A pull parser walks the document while a stack tracks the open elements. Each
 * extension tag becomes an Extension, and every other tag except plugins becomes a ConfigElement.
 * When a tag closes, its object is attached to the one beneath it, or, for an extension, filed
 * under its point. The map is shared across load calls, so repeated loads add to what is already
 * registered.
 */
package fox.base;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExtensionRegistry {

	/**
	 * Maps point name to point; only parse fills it, and an entry appears when the first extension
	 * naming that point closes.
	 */
	private Map<String, IExtensionPoint> extensionPointMap = new HashMap<String, IExtensionPoint>();
	
	public void load(File file, String encoding) throws XmlPullParserException, IllegalFormatException, IOException {
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		try {
			load(stream, encoding);
		} finally {
			// Closed in finally so a parse failure still releases the file.
			stream.close();
		}
	}

	public void load(InputStream stream, String encoding) throws XmlPullParserException, IllegalFormatException, IOException{
    	parse(stream, encoding, extensionPointMap);
    }

	private void parse(InputStream stream, String encoding, Map<String, IExtensionPoint> extensionPointMap) throws XmlPullParserException, IllegalFormatException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		
		XmlPullParser pullParser = factory.newPullParser();
		pullParser.setInput(stream, encoding);
        
		int eventType = pullParser.getEventType();
		// Only input at a document start is accepted; otherwise the map is left untouched.
		if (eventType != XmlPullParser.START_DOCUMENT) {
			throw new IllegalFormatException("Not starting with 'start_document'");
		}
		
		Stack<StackNode> nodeStack = new Stack<StackNode>();
		
		eventType = pullParser.next();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG :
				String name = pullParser.getName();
				// plugins pushes no node, so a non-extension element directly under it has no
				// parent when it closes and is discarded.
				if ("plugins".equals(name)) {
					break;
				}
				if("extension".equals(name)) {
					Extension extension = new Extension();
					// Stays empty when no point attribute is present, so such extensions are filed
					// under an empty point name.
					String pointName = "";
					int attCount = pullParser.getAttributeCount();
					for (int i = 0; i < attCount; i++) {
						String key = pullParser.getAttributeName(i);
						String value = pullParser.getAttributeValue(i);
						// The point key matches in any letter case, yet every attribute, point
						// included, is also stored on the extension under its own name.
						if("point".equalsIgnoreCase(key)) {
							pointName = value;
						}
						extension.setAttribute(key, value);
					}
					StackNode stackNode = new StackNode();
					stackNode.name = pointName;
					stackNode.obj = extension;
					nodeStack.push(stackNode);
				} else {
					int attCount = pullParser.getAttributeCount();
					ConfigElement configElement = new ConfigElement();
					configElement.setName(name);
					for(int i = 0; i < attCount; i++) {
						String key = pullParser.getAttributeName(i);
						String value = pullParser.getAttributeValue(i);
						configElement.setAttribute(key, value);
					}
					StackNode stackNode = new StackNode();
					stackNode.name = name;
					stackNode.obj = configElement;
					nodeStack.push(stackNode);
				}
				break;
			case XmlPullParser.END_TAG :
				name = pullParser.getName();
				if("extension".equals(name)) {
					StackNode node = nodeStack.pop();
					Extension extension = (Extension)node.obj;
					// Extensions sharing a point name accumulate in the same point in closing
					// order; the point is created on first use.
					ExtensionPoint extensionPoint = (ExtensionPoint)extensionPointMap.get(node.name);
					if (extensionPoint == null) {
						extensionPoint = new ExtensionPoint();
						extensionPointMap.put(node.name, extensionPoint);
					}
					extensionPoint.addExtension(extension);
				} else if(!"plugins".equals(name)) {
					if (!nodeStack.isEmpty()) {
						StackNode stackNode = nodeStack.pop();
						if(!nodeStack.isEmpty()) {
							StackNode parentNode = nodeStack.peek();
							if(parentNode.obj instanceof Extension) {
								Extension extension = (Extension)parentNode.obj;
								extension.addConfigElement((ConfigElement)(stackNode.obj));
							} else if(parentNode.obj instanceof IConfigElement) {
								ConfigElement parentElement = (ConfigElement)parentNode.obj;
								ConfigElement childElement = (ConfigElement)stackNode.obj;
								// Nested config elements are grouped by tag name, so getChildren
								// returns every same-named child in document order.
								parentElement.addChildren(stackNode.name,childElement);
							}
						}
					}
					break;
				}
				// the end of "plugins" and "extension" goes on into the text handling
			case XmlPullParser.TEXT :
				// Reached by TEXT events and by the fall-through from plugins and extension end
				// tags; either way only a config element on top of the stack changes. Each call
				// replaces the text, so the last run wins: in <a>x<b/> </a> the space after b
				// overwrites x.
				if(!nodeStack.isEmpty()) {
					StackNode stackNode = nodeStack.peek();
					if(stackNode.obj instanceof IConfigElement) {
						ConfigElement configElement = (ConfigElement)stackNode.obj;
						configElement.setText(pullParser.getText());
					}
				}
				break;
			}
			eventType = pullParser.next();
		}
	}
	/**
	 * Returns null for a point name that no loaded extension used.
	 */
	public IExtensionPoint getExtensionPoint(String id) {
		return extensionPointMap.get(id);
	}

	private class ExtensionPoint implements IExtensionPoint {

		private List<IExtension> children = new ArrayList<IExtension>();
		
		@Override
		public IExtension[] getExtensions() {
			// Each call builds a new array, so callers cannot alter the stored list through it.
			return children.toArray(new IExtension[0]);
		}
		
		public void addExtension(IExtension extension) {
			children.add(extension);
		}
	}
	
	private class Extension implements IExtension{

		private Map<String, String> attributes = new HashMap<String, String>();
		private List<IConfigElement> children = new ArrayList<IConfigElement>();
		@Override
		public IConfigElement[] getConfigElements() {
			return children.toArray(new IConfigElement[0]);
		}
		
		public void addConfigElement(IConfigElement element) {
			children.add(element);
		}
		
		@Override
		public List<String> attributeKeys() {
			// Returns a fresh list whose order follows the HashMap, not the attribute order in the
			// XML.
			List<String> list = new ArrayList<String>();
			list.addAll(attributes.keySet());
			return list;
		}

		@Override
		public String getAttribute(String key) {
			return attributes.get(key);
		}
		
		public void setAttribute(String key, String value) {
			attributes.put(key, value);
		}
	}
	
	private class ConfigElement implements IConfigElement{
		private Map<String, String> attributes = new HashMap<String, String>();
		private Map<String, List<IConfigElement>> childrenMap = new HashMap<String, List<IConfigElement>>();
		private String name;
		private String text;
		@Override
		public List<String> attributeKeys() {
			List<String> list = new ArrayList<String>();
			list.addAll(attributes.keySet());
			return list;
		}

		@Override
		public IConfigElement[] getChildren(String name) {
			// An unknown child name yields an empty array rather than null.
			List<IConfigElement> list = childrenMap.get(name);
			if (list == null) {
				return new IConfigElement[0];
			} else {
				return list.toArray(new IConfigElement[0]);
			}
		}

		@Override
		public String getAttribute(String key) {
			return attributes.get(key);
		}

		@Override
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getText() {
			return text;
		}
		
		public void setText(String text) {
			this.text = text;
		}
		
		public void setAttribute(String key, String value) {
			this.attributes.put(key, value);
		}
		
		public void addChildren(String name, IConfigElement element) {
			List<IConfigElement> list = childrenMap.get(name);
			if (list == null) {
				list = new ArrayList<IConfigElement>();
				childrenMap.put(name, list);
			}
			list.add(element);
		}
	}
	/**
	 * name holds the point name for an extension node and the tag name for a config element node.
	 */
	private class StackNode {
		public String name;
		public Object obj;
	}
}
