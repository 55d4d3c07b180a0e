/*
 * Carries the outcome of an update step as one of the integer codes below, together with a message
 * and an optional keyed map for extra results.
 */
package fox.core.version;

import java.util.HashMap;
import java.util.Map;

public class UpdateStatus {

	/**
	 * 成功
	 */
	public static final int SUCCESS = 0;

	/**
	 * 网络不通，无法连接升级服务器
	 */
	public static final int NOT_CONNECT = 1;

	/**
	 * 不需要升级
	 */
	public static final int NOT_NEED_UPDATE = 2;

	/**
	 * 更新失败
	 */
	public static final int UPDATE_FAIL = 3;

	/**
	 * 更新失败并提示
	 */
	public static final int UPDATE_FAIL_AND_TIP = 4;

	/**
	 * 更新失败并退出
	 */
	public static final int UPDATE_FAIL_AND_EXIT = 5;

	/**
	 * 删除资源失败
	 */
	public static final int DELETE_FAIL = 6;

	/**
	 * 成功后重新启动
	 */
	public static final int SUCCESS_AND_RESTART = 7;

	/**
	 * 成功后退出
	 */
	public static final int SUCCESS_AND_EXIT = 8;

	/**
	 * 忽略更新
	 */
	public static final int IGNORE = 9;

	/**
	 * 需要升级
	 */
	public static final int NEED_UPDATE = 10;

	private int code;

	private String message;

	/**
	 * Extra values keyed by name; getData returns null for a key that was never set.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();

	/**
	 * The code is not checked against the constants above, and the message may be empty.
	 */
	public UpdateStatus(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public void setData(String key, Object obj) {
		this.data.put(key, obj);
	}

	public Object getData(String key) {
		return this.data.get(key);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
