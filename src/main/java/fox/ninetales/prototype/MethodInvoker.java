/*
 * Calls a reflected method with arguments given as strings, converting each one through
 * ObjectConvert to the declared type at the same position. If the argument count differs from the
 * method's parameter count, it throws NoSuchMethodException before any conversion.
 */
package fox.ninetales.prototype;

import java.lang.reflect.Method;

public class MethodInvoker {

	private static Object[] adjustParamByType(Class<?>[] parameterTypes, String[] params)
			throws Exception {
		Object[] returnObjs = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			returnObjs[i] = ObjectConvert.str2Object(params[i], parameterTypes[i]);
		}
		return returnObjs;
	}

	public static Object invoke(Object object, Method m, String[] params) throws Exception {
		Object returnObj = null;
		Class<?>[] parameterTypes = m.getParameterTypes();
		if (params.length != parameterTypes.length) {
			throw new NoSuchMethodException("parameters not compatible");
		}
		if (params.length == 0) {
			returnObj = m.invoke(object);
		}
		else {
			returnObj = m.invoke(object, adjustParamByType(parameterTypes, params));
		}

		return returnObj;
	}
}
