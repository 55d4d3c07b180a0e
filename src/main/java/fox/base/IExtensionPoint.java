package fox.base;

/**
 * One extension point: the extensions registered under its point name, in document order.
 */
public interface IExtensionPoint {

	IExtension[] getExtensions();
}
