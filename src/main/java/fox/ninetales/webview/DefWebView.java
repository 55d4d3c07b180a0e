/*
 * Fulfils the FXWebView contract by filling its container with an Android WebView and forwarding
 * each overridden call to it. Client callbacks and settings are wrapped in adapters. JavaScript
 * interfaces are exposed through a bridge that gives scripts a single exec entry point.
 */
package fox.ninetales.webview;

import app.webkit.adapter.WebSettingsAdapter;
import app.webkit.adapter.WebChromeClientAdapter;
import app.webkit.adapter.WebViewClientAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import fox.ninetales.engine.FXJsInterface;
import fox.ninetales.engine.FXWebClient;
import fox.ninetales.engine.FXWebSettings;
import fox.ninetales.engine.FXWebUIClient;
import fox.ninetales.engine.FXWebView;

import java.util.Map;

public class DefWebView extends FXWebView {

	public WebView webView;

	/**
	 * Unlike the context-only constructor, this one does not enable JavaScript.
	 */
	public DefWebView(Context context, AttributeSet attrs) {

		super(context, attrs);

		webView = new WebView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		this.addView(webView, params);
	}

	@SuppressLint("JavascriptInterface")
	@Override
	public void addJavascriptInterface(FXJsInterface fxJavaScriptInterface, String interfaceName) {

		// Scripts see only methods annotated with JavascriptInterface, so the bridge stands in for
		// the FXJsInterface and exposes just exec.
		webView.addJavascriptInterface(new JsInterfaceBridge(fxJavaScriptInterface), interfaceName);
	}

	public DefWebView(Context context) {

		super(context);
		webView = new WebView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
		this.addView(webView);
		
		// Turned on here so pages can reach bridges registered through addJavascriptInterface.
		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {

		webView.evaluateJavascript(script, resultCallback);
	}

	@Override
	public String getOriginalUrl() {

		return webView.getOriginalUrl();
	}

	@Override
	public FXWebSettings getSettings() {

		// Each call makes a new adapter, but every adapter wraps the same WebSettings, so a change
		// through any of them applies to this view.
		return new WebSettingsAdapter(webView.getSettings());
	}

	@Override
	public String getUrl() {

		return webView.getUrl();
	}

	@Override
	public void loadUrl(String url,Map<String, String> additionalHttpHeaders) {
		
		webView.loadUrl(url,additionalHttpHeaders);
		webView.getOriginalUrl();
	}
	
	@Override
	public void loadUrl(String url) {

		webView.loadUrl(url);
	}

	@Override
	@JavascriptInterface
	public void removeJavascriptInterface(String interfaceName) {

		webView.removeJavascriptInterface(interfaceName);
	}

	@Override
	public void setWebClient(FXWebClient fxWebClient) {

		webView.setWebViewClient(new WebViewClientAdapter(this, fxWebClient));
	}

	@Override
	public void setWebContentsDebuggingEnabled(boolean enabled) {

		// This is static on WebView, so it affects every WebView in the app, not only this one.
		WebView.setWebContentsDebuggingEnabled(enabled);
	}

	@Override
	public void setWebUIClient(FXWebUIClient fxWebChromeClient) {

		webView.setWebChromeClient(new WebChromeClientAdapter(this, fxWebChromeClient));
	}

	private class JsInterfaceBridge {

		public FXJsInterface jsInterface;

		public JsInterfaceBridge(FXJsInterface fxJavaScriptInterface) {

			this.jsInterface = fxJavaScriptInterface;
		}

		@JavascriptInterface
		public String exec(String service, String action, String args, String callbackId) {

			// The script receives the exec result as a string through toString.
			return jsInterface.exec(service, action, args, callbackId).toString();
		}
	}
}
