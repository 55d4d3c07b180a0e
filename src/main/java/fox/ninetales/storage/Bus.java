/*
 * Stores values in a tree of keyed nodes, with each call's arguments forming a path from the root.
 * put creates missing nodes, while get and remove follow the path and fail at the first missing
 * key.
 */
package fox.ninetales.storage;

import android.util.Log;

/**
 * 一条总线，数据总是put到最后
 * 采用数的方式来存储数据
 */
public class Bus {

	private TreeNode root = new TreeNode("", "");	
	
	public Bus() { }	
	
	public boolean put(Object...keyOrData) {
		
		if(keyOrData.length < 2) {
			
			Log.e("fox", "参数至少包括一个(key,value)");
			
			return false;
		}
		
		TreeNode node = root;
		
		// Every argument except the last is a key. For example, put("a", "b", 1) walks root→a→b,
		// creating both nodes if absent, and sets b's data to 1.
		for(int i = 0; i < keyOrData.length - 1; i++) {
			
			Object key = keyOrData[i];
			if(!node.children.containsKey(key)) {
				
				TreeNode childNode = new TreeNode(key);
				node.children.put(key, childNode);
			}

			node = node.children.get(key);
		}
		
		Object data = keyOrData[keyOrData.length-1];
		node.data = data;	

		return true;
	}
	
	public Object get(Object... keys) {
		
		if(keys.length == 0) {
			
			return null;
		}
		
		TreeNode node = this.root;
		
		for(int i = 0; i < keys.length; i++) {
			
			Object key = keys[i];
			
			if(!node.children.containsKey(key)) {
				
				return null;
			}

			node = node.children.get(key);
		}
		
		return node.data;
	}
	
	public boolean remove(Object...keys) {
		
		if(keys.length == 0) {
			
			return false;
		}
		
		TreeNode node = this.root;
		
		for(int i = 0; i < keys.length - 1; i++) {
			
			Object key = keys[i];
			
			if(!node.children.containsKey(key)) {
				
				return false;
			}

			node = node.children.get(key);
		}
		
		// Removing the final key detaches its whole subtree, so values under longer paths are lost
		// too.
		Object key = keys[keys.length-1];
		
		if(node.children.containsKey(key)) {
			
			node.children.remove(key);
			return true;
		}
		
		return false;
	}
	
	public void clear() {

		this.root.children.clear();
	}
}
