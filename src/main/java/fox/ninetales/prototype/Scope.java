package fox.ninetales.prototype;

/**
 * singleton: ObjectFactory keeps one instance per class; prototype: a new one each time.
 */
public enum Scope {
	singleton,
	prototype
}
