package app.webkit.adapter;

import android.webkit.JsPromptResult;

import fox.ninetales.engine.FXJsResult;

/**
 * Wraps a JavaScript prompt's JsPromptResult. cancel makes prompt() return null in the page.
 */
public class JsPromptResultAdapter implements FXJsResult {
    public final WebChromeClientAdapter owner;
    public final JsPromptResult result;

    public JsPromptResultAdapter(WebChromeClientAdapter owner, JsPromptResult result) {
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

    /**
     * The parameter shadows the field, so this.result names the wrapped JsPromptResult.
     */
    @Override
    public void confirmWithResult(String result) {
        this.result.confirm(result);
    }
}
