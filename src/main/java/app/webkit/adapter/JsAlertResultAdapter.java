package app.webkit.adapter;

import android.webkit.JsResult;

import fox.ninetales.engine.FXJsResult;

/**
 * Wraps a JavaScript alert's JsResult for FXWebUIClient. Once the alert is handled, the page waits
 * until cancel or confirm is called.
 */
public class JsAlertResultAdapter implements FXJsResult {
    public final WebChromeClientAdapter owner;
    public final JsResult result;

    public JsAlertResultAdapter(WebChromeClientAdapter owner, JsResult result) {
        this.owner = owner;
        this.result = result;
    }


    @Override
    public void cancel() {
        result.cancel();
    }

    @Override
    public void confirm() {
        result.confirm();
    }

    @Override
    public void confirmWithResult(String result) {

    }
}
