package fox.ninetales.webview;

public final class R {

	private R() {

	}
}
