package fox.ninetales.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the bus: its key, its data and its children by key.
 */
public class TreeNode {

	public Object key;

	public Object data;

	public Map<Object, TreeNode> children = new HashMap<Object, TreeNode>();

	public TreeNode(Object key) {
		this.key = key;
	}

	public TreeNode(Object key, Object data) {
		this.key = key;
		this.data = data;
	}
}
