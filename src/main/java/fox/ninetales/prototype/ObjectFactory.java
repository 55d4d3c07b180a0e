/*
 * Creates objects through public constructors, either from a Class or from a name loaded by this
 * class's loader. Non-singleton scope builds a new object on every call. Singleton scope builds
 * once per class name and keeps it in a lock-guarded registry, so params only matter on the call
 * that creates it.
 */
package fox.ninetales.prototype;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ObjectFactory {

	private class ObjectRecorder {

		public Class<?> clazz;

		public Object instance;
	}

	private static ObjectFactory instance = new ObjectFactory();

	public static ObjectFactory getInstance() {

		return instance;
	}

	private Lock lock = new ReentrantLock();

	/**
	 * Keyed by class name. The recorder keeps the Class too, so a same-named class from another
	 * loader can be told apart.
	 */
	private Map<String, ObjectRecorder> objectRegister = new HashMap<String, ObjectRecorder>();

	public boolean has(String className) {

		return objectRegister.containsKey(className);
	}

	public Object get(String className, Scope scope, Object ... params) throws Exception {

		// 针对反馈过来的类名，使用加载器加载类
		return this.get(ObjectFactory.class.getClassLoader().loadClass(className),scope,params);
	}
	
	public Object get(Class<?> clazz,Scope scope, Object ... params) throws Exception {


		Object instance = null;

		if(scope == Scope.singleton) {
			
			String className = clazz.getName();

			lock.lock();

			try {

				ObjectRecorder obj = objectRegister.get(className);
				if (obj == null) {

					obj = new ObjectRecorder();
					obj.instance = newInstance(clazz, params);
					obj.clazz = clazz;
					objectRegister.put(className, obj);
				}
				else {

					// The name matches but the Class object differs, as with another class loader,
					// so a new instance replaces the recorded one.
					if(obj.clazz != clazz) {
						
						obj = new ObjectRecorder();
						obj.instance = newInstance(clazz, params);
						obj.clazz = clazz;
						objectRegister.put(className, obj);
					}
				}

				instance = obj.instance;
			}

			finally {

				lock.unlock();
			}
			
		}
		else {
			
			instance = newInstance(clazz, params);
		}

		return instance;
	}

	@SuppressWarnings("unchecked")
	private Object newInstance(Class<?> clazz, Object ... params) throws NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {

		// 实例化
		Object instance = null;
		if(params != null) {

			Class<?> [] paramTypes = new Class<?> [params.length];
			for(int i = 0; i < params.length; i++) {
				
				// Lookup uses each argument's exact runtime class, so an Integer finds a
				// constructor taking Integer, not int. Passing no varargs gives an empty array,
				// which selects the no-argument constructor.
				paramTypes[i] = params[i].getClass();
			}
			Constructor c = clazz.getConstructor(paramTypes);
			instance = c.newInstance(params);
		}
		else {
			
			instance = clazz.newInstance();
		}
		
		return instance;
	}
}
