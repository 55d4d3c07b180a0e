package app.webkit.adapter;

import android.webkit.JsResult;

import fox.ninetales.engine.FXJsResult;

/**
 * Wraps a JavaScript confirm's JsResult. confirm makes the page's confirm() return true, and
 * cancel makes it return false.
 */
public class JsConfirmResultAdapter implements FXJsResult {
    public final WebChromeClientAdapter owner;
    public final JsResult result;

    public JsConfirmResultAdapter(WebChromeClientAdapter owner, JsResult result) {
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
