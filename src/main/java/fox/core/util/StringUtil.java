/*
 * Static string helpers that share no state: splitting on a literal delimiter, checking for
 * all-digit text, and finding a string in an array.
 */
package fox.core.util;

public class StringUtil {
	
	/**
	 * The delimiter is plain text, not a regex, and empty input gives an empty array. A leading or
	 * doubled delimiter yields an empty token but a trailing one does not, so "a,,b," gives "a",
	 * "", "b". The buffer grows 20 slots at a time and is trimmed at the end.
	 */
	public static String[] split(String s,String delim) {
		int length = s.length();
		if(length==0) {
			return new String[]{};
		}
		int size = 20;
		String[]  array = new String[size];
		int delimLen = delim.length();
		int startAt = 0;
		int count = 0;
		do {
			int idx = s.indexOf(delim, startAt);
			if(idx==-1) {
				idx = length;
			}
			String token = s.substring(startAt,idx);
			
			if(count==array.length) {
				String[]  newArray = new String[array.length+size];
				System.arraycopy(array, 0, newArray, 0, array.length);
				array = newArray;
			}
			array[count] = token;
			count++;
			
			startAt = idx + delimLen ;
			if(startAt>=length) {
				break;
			}
		}while(true);
		String[]  newArray = new String[count];
		System.arraycopy(array, 0, newArray, 0, count);
		array = newArray;
		return array;
	}
	
	
	
	/**
	 * True only for a non-empty run of ASCII digits, so "-1", "1.5" and "" are false.
	 */
	public static boolean isNumber(String s) {
		char[] array = s.toCharArray();
		int i;
		for(i=0;i<array.length;i++) {
			if(array[i]<'0' || array[i]>'9'){
				break;
			}
		}
		return array.length > 0 && i == array.length;
	}
	
	/**
	 * Returns the first matching index; a null name matches only a null element, and a null or
	 * empty array gives -1.
	 */
	public static int indexOf(String name,String[] tokens) {
		if(tokens==null||tokens.length==0) {
			return -1;
		}
		for(int i=0;i<tokens.length;i++) {
			String token = tokens[i];
			
			if(name == null && name == token) {
				return i;
			}
			if(name == null) {
				continue;
			}
			if(name.equals(token)) {
				return i;
			}
		}
		return -1;
	}
}
