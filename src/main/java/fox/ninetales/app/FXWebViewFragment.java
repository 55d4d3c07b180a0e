/*
 * Supplies an FXWebView as the fragment's content, with a progress view added as its first child,
 * and hands both to the subclass through onCreatedWebView once the base layout is built. It also
 * routes "sendMessage" commands carrying JSON text to every bridge registered under the message's
 * appName.
 */
package fox.ninetales.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import fox.ninetales.R;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebView;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class FXWebViewFragment extends FXFragment {

	protected FXProgressView progressView;

	public FXWebViewFragment() {
	}

	public FXWebView getWebView() {
		// Returns null if creating the web view failed.
		return (FXWebView) view;
	}

	public abstract void onCreatedWebView(FXWebView webView,
			FXProgressView pView);

	@Override
	public View onCreateView(Context context, ViewGroup container) {

		try {
			FXWebView webView = FXWebView.create(context);

			Resources res = context.getResources();

			progressView = new FXProgressView(context);

			// The height comes from an integer resource in dp, converted to pixels; the bar starts
			// at zero progress.
			int heightDp = res
					.getInteger(R.integer.fox_ninetales_porcess_height);

			progressView
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, dp2px(
									context, heightDp)));

			int color = res.getColor(R.color.fox_ninetales_porcess_color);

			progressView.setColor(color);
			progressView.setProgress(0);

			webView.addView(progressView);

			return webView;
		} catch (Exception e) {
			Log.e("fox", e.getMessage(), e);
		}

		// When creation fails this returns null, and the base class receives null as its content
		// view.
		return null;
	}

	@Override
	public void onCreatedView(View view) {
		onCreatedWebView((FXWebView) view, progressView);
	}

	@Override
	public void onCommand(String name, Object object) {
		// The command name matches in any letter case; the object must be a JSON object string,
		// and eventType and appName default to "" when missing.
		if ("sendMessage".equalsIgnoreCase(name)) {
			try {
				JSONObject jsonObject = (JSONObject) new JSONTokener(
						(String) object).nextValue();

				String eventType = jsonObject.optString("eventType", "");
				String appName = jsonObject.optString("appName", "");
				FXBridgeSet bridgeSet = FXBridgeSet.getInstance();
				List<FXBridge> bridgeList = bridgeSet.getByName(appName);

				int len = bridgeList.size();

				for (int i = 0; i < len; i++) {
					FXBridge bridge = bridgeList.get(i);
					// Each matching bridge gets the whole raw message text, not only the parsed
					// fields.
					bridge.fireEvent(eventType, (String) object);
				}
			} catch (Exception e) {
				// A cast, parse or bridge failure is logged, and bridges after the failing one are
				// skipped.
				Log.e("fox", e.getMessage(), e);
			}
		}
	}
}
