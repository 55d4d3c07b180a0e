/*
 * Converts values between text and common types through static methods and one read-only name
 * table. str2Object parses text into a boxed number, boolean, character, string or date.
 * objectToStr renders values back to text, writing float and double without exponent form. convert
 * handles null, same-class, SQL-date and byte-array cases directly and sends everything else
 * through objectToStr and then str2Object.
 */
package fox.ninetales.prototype;

import java.lang.reflect.Constructor;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 类型转换工具。
 */
public class ObjectConvert {

	/**
	 * Keys are lower case. "int" and "integer" both map to Integer, and "date" maps to
	 * java.util.Date, so that name reads the text as epoch milliseconds. There is no string key:
	 * any unlisted name leaves the text a String.
	 */
	private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();

	static {
		TYPES.put("byte", Byte.class);
		TYPES.put("short", Short.class);
		TYPES.put("int", Integer.class);
		TYPES.put("integer", Integer.class);
		TYPES.put("long", Long.class);
		TYPES.put("float", Float.class);
		TYPES.put("double", Double.class);
		TYPES.put("char", Character.class);
		TYPES.put("boolean", Boolean.class);
		TYPES.put("date", Date.class);
	}

	/**
	 * Parses a string by a type name as the extension files write it ("int", "boolean" and so
	 * on, ignoring case); a missing or unknown name keeps the string. A value that does not parse
	 * is thrown unchecked.
	 */
	public static Object str2Object(String value, String typeName) {
		Class<?> type = typeName == null ? null : TYPES.get(typeName.toLowerCase(Locale.ENGLISH));
		try {
			return str2Object(value, type == null ? String.class : type);
		} catch (Exception e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Empty text gives null for numbers, booleans and dates. Numbers use the wrapper's valueOf, so
	 * "1.5" for int throws NumberFormatException. A boolean is true only for "true" in any case.
	 */
	public static Object str2Object(String value, Class<?> type) throws Exception {
		Object result = value;
		if (value == null) {
			return null;
		}
		if (byte.class == type || Byte.class == type) {
			result = value.length() > 0 ? Byte.valueOf(value) : null;
		} else if (short.class == type || Short.class == type) {
			result = value.length() > 0 ? Short.valueOf(value) : null;
		} else if (int.class == type || Integer.class == type) {
			result = value.length() > 0 ? Integer.valueOf(value) : null;
		} else if (long.class == type || Long.class == type) {
			result = value.length() > 0 ? Long.valueOf(value) : null;
		} else if (float.class == type || Float.class == type) {
			result = value.length() > 0 ? Float.valueOf(value) : null;
		} else if (double.class == type || Double.class == type) {
			result = value.length() > 0 ? Double.valueOf(value) : null;
		} else if (char.class == type || Character.class == type) {
			result = value.charAt(0);
		} else if (boolean.class == type || Boolean.class == type) {
			result = value.length() > 0 ? Boolean.parseBoolean(value) : null;
		} else if (CharSequence.class.isAssignableFrom(type)) {
			// the string itself is returned unchanged
		} else if (Date.class.isAssignableFrom(type)) {
			// The text must be whole epoch milliseconds. It goes to the type's constructor taking
			// a long, which java.util.Date, java.sql.Date, Timestamp and Time all have. Any
			// failure is rethrown as RuntimeException.
			if (value.length() > 0) {
				try {
					long time = Long.valueOf(value);
					Constructor<?> c = type.getConstructor(new Class[] { long.class });
					return c.newInstance(new Object[] { time });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			result = null;
		} else {
			// Any other type gets a fresh instance from its no-argument constructor, and the text
			// is not used.
			result = type.newInstance();
		}
		return result;
	}

	/**
	 * Every type is rendered with toString; only float and double go through
	 * convertExponentFormatStr. So a Double 1.2E8 becomes "120000000": digit 2 from afterStr plus
	 * seven padding zeros.
	 */
	public static String objectToStr(Object obj) throws Exception {
		if (obj == null) {
			return null;
		}
		Class<?> type = obj.getClass();
		String value;
		if (byte.class == type || Byte.class == type) {
			value = obj.toString();
		} else if (short.class == type || Short.class == type) {
			value = obj.toString();
		} else if (int.class == type || Integer.class == type) {
			value = obj.toString();
		} else if (long.class == type || Long.class == type) {
			value = obj.toString();
		} else if (float.class == type || Float.class == type) {
			value = convertExponentFormatStr(obj.toString());
		} else if (double.class == type || Double.class == type) {
			value = convertExponentFormatStr(obj.toString());
		} else if (char.class == type || Character.class == type) {
			value = obj.toString();
		} else if (boolean.class == type || Boolean.class == type) {
			value = obj.toString();
		} else if (CharSequence.class.isAssignableFrom(type)) {
			value = obj.toString();
		} else {
			value = obj.toString();
		}
		return value;
	}
	/**
	 * Moves the decimal point by the exponent. "1.2345E3" becomes "1234.5", "1.0E7" becomes
	 * "10000000", "1.5E-3" becomes "0.0015" and "-1.5E-3" "-0.0015". Strings without an E are
	 * returned unchanged.
	 */
	private static String convertExponentFormatStr(String value) {

		int index = value.toUpperCase(Locale.CHINA).indexOf("E");
		if (index != -1) {
			int exp = Integer.parseInt(value.substring(index + 1));
			int idx = value.indexOf(".");
			String beforeStr = value.substring(0, idx);
			String afterStr = "";
			if (idx != -1) {
				afterStr = value.substring(idx + 1, index);
			}
			StringBuilder sb = new StringBuilder();
			// The point moves right across afterStr and is padded with zeros once its digits run
			// out. No point is written when none remain.
			if (exp > 0) {
				sb.append(beforeStr);
				int afterLen = afterStr.length();
				if (exp == afterLen) {
					sb.append(afterStr);
				} else if (exp < afterLen) {
					sb.append(afterStr.substring(0, exp));
					sb.append(".");
					sb.append(afterStr.substring(exp));
				} else {
					sb.append(afterStr);
					for (int i = 0; i < exp - afterLen; i++) {
						sb.append("0");
					}
				}
			} else {
				// The sign stays in front, ahead of any leading zeros.
				if (beforeStr.startsWith("-")) {
					sb.append("-");
					beforeStr = beforeStr.substring(1);
				}
				// The point moves left across beforeStr. When it passes all of it, the result
				// starts with "0." and (-exp - beforeLen) zeros, so "2.5E-4" gives three zeros and
				// "0.00025".
				int beforeLen = beforeStr.length();
				if (exp * -1 == beforeLen) {
					sb.append(beforeStr);
					sb.append(afterStr);
				} else if (exp * -1 < beforeLen) {
					sb.append(beforeStr.substring(0, beforeLen + exp));
					sb.append(".");
					sb.append(beforeStr.substring(beforeLen + exp));
					sb.append(afterStr);
				} else {
					sb.append("0.");
					int num = exp * -1 - beforeLen;
					for (int i = 0; i < num; i++) {
						sb.append("0");
					}
					sb.append(beforeStr);
					sb.append(afterStr);
				}
			}
			value = sb.toString();
		}
		return value;
	}

	/**
	 * Null counts as a base type. Otherwise this is true only for the boxed primitives, any
	 * CharSequence and any Date, so a BigDecimal or an array gives false.
	 */
	public static boolean isBaseType(Object obj) {
		if (obj == null) {
			return true;
		}
		Class<?> type = obj.getClass();
		if (type.isPrimitive()) {
			return true;
		}
		if (type == Byte.class || type == byte.class) {
			return true;
		} else if (type == Short.class || type == short.class) {
			return true;
		} else if (type == Integer.class || type == int.class) {
			return true;
		} else if (type == Long.class || type == long.class) {
			return true;
		} else if (type == Float.class || type == float.class) {
			return true;
		} else if (type == Double.class || type == double.class) {
			return true;
		} else if (type == Character.class || type == char.class) {
			return true;
		} else {
			if (CharSequence.class.isAssignableFrom(type)) {
				return true;
			} else if (Date.class.isAssignableFrom(type)) {
				return true;
			}
			if (type == Boolean.class) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Classes are compared exactly, so an Integer bound for int.class still takes the text round
	 * trip and comes back as Integer 5 from "5".
	 */
	public static Object convert(Object srcValue, Class<?> destType) throws Exception {
		if (srcValue == null) {
			return srcValue;
		}
		Class<?> sourceType = srcValue.getClass();
		if (sourceType == destType) {
			return srcValue;
		} else {
			// The SQL date, timestamp and time types become a plain Date with the same
			// milliseconds only when Date is the exact target.
			if (sourceType == java.sql.Date.class && destType == Date.class) {
				java.sql.Date date = (java.sql.Date) srcValue;
				return new Date(date.getTime());
			} else if (sourceType == Timestamp.class && destType == Date.class) {
				Timestamp timestamp = (Timestamp) srcValue;
				return new Date(timestamp.getTime());
			} else if (sourceType == Time.class && destType == Date.class) {
				Time time = (Time) srcValue;
				return new Date(time.getTime());
			} else if (byte[].class == destType) {
				if (Byte[].class == sourceType) {
					Byte[] bytes = (Byte[]) srcValue;
					byte[] result = new byte[bytes.length];
					for (int i = 0; i < bytes.length; i++) {
						result[i] = bytes[i];
					}
					return result;
				}
				return (byte[]) srcValue;
			} else if (Byte[].class == destType) {
				if (byte[].class == sourceType) {
					byte[] bytes = (byte[]) srcValue;
					Byte[] result = new Byte[bytes.length];
					for (int i = 0; i < bytes.length; i++) {
						result[i] = bytes[i];
					}
					return result;
				}
				return (Byte[]) srcValue;
			}
			// Everything else round-trips through text, so the result follows the string rules of
			// str2Object; a date bound for another date type goes as its epoch milliseconds.
			String value = srcValue instanceof Date && Date.class.isAssignableFrom(destType)
					? String.valueOf(((Date) srcValue).getTime()) : objectToStr(srcValue);
			// A Double 2.5 bound for Integer becomes "2.5" and throws NumberFormatException, while
			// a Long 42 bound for String comes back as "42".
			return str2Object(value, destType);
		}
	}

}
