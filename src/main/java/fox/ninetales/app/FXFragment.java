/*
 * Builds a fragment's screen as a fraction relative layout holding an optional toolbar and the
 * content view a subclass returns from onCreateView(Context, ViewGroup), then calls onCreatedView
 * with that content. The title, title-bar and back flags are read only while the view is built, so
 * they must be set before the fragment is attached. Each fragment also carries a name, an
 * orientation string and a string-keyed data map. FXFragmentManager reads these, and the back
 * button hands control back to that manager.
 */
package fox.ninetales.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fox.ninetales.R;
import fox.ninetales.app.layout.FXFractionRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class FXFragment extends Fragment {

	/**
	 * A weak reference, so the fragment does not keep its manager reachable; getFXFragmentManager
	 * returns null if the manager was never set or has been collected.
	 */
	protected WeakReference<FXFragmentManager> weakFragmentManager;

	protected View view;

	protected String name;
	protected String orientation;
	protected String title = "";
	/**
	 * Created in the constructor, so it is never null; a HashMap, so null names and values are
	 * accepted and a repeated name overwrites the earlier value.
	 */
	protected Map<String, Object> extData;
	protected boolean titleBarVisible = false;
	protected boolean canBack;

	public FXFragment() {
		extData = new HashMap<String, Object>();
	}

	public void setFXFragmentManager(FXFragmentManager fm) {
		weakFragmentManager = new WeakReference<FXFragmentManager>(fm);
	}

	public FXFragmentManager getFXFragmentManager() {
		if (weakFragmentManager == null)
			return null;

		return weakFragmentManager.get();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitleBarVisible(boolean titleBarVisible) {
		this.titleBarVisible = titleBarVisible;
	}

	public boolean isTitleBarVisible() {
		return titleBarVisible;
	}

	public void setCanBack(boolean canBack) {
		this.canBack = canBack;
	}

	public boolean isCanBack() {
		return canBack;
	}

	public void putData(String name, Object data) {
		extData.put(name, data);
	}

	public Object getData(String name) {
		return extData.get(name);
	}

	public Object removeData(String name) {
		return extData.remove(name);
	}

	public void clearData() {
		extData.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Activity activity = getActivity();
		Resources res = activity.getResources();
		FXFractionRelativeLayout fracLayout = new FXFractionRelativeLayout(
				activity);

		try {

			// Stays 0 when there is no toolbar, which later tells the content layout to skip the
			// BELOW rule.
			int toolbarId = 0;

			// Despite the name, this holds pixels after conversion, and stays 0 without a title
			// bar, so the content then gets the full screen height.
			int barHeightDp = 0;

			if (titleBarVisible) {
				Toolbar toolbar = new Toolbar(activity);

				barHeightDp = res
						.getInteger(R.integer.fox_ninetales_toolbar_height);
				// For example, a resource value of 56 at density 2.0 gives 112 px, which becomes
				// both the toolbar height and its minimum height.
				barHeightDp = dp2px(activity, barHeightDp);

				toolbar.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, barHeightDp));

				toolbar.setBackgroundColor(res
						.getColor(R.color.fox_ninetales_bar_bg_color));
				toolbar.setElevation(dp2px(activity, 6));
				toolbar.setMinimumHeight(barHeightDp);

				// A generated id lets the content view be anchored below the toolbar.
				toolbarId = RelativeLayout.generateViewId();
				toolbar.setId(toolbarId);
				fracLayout.addView(toolbar);

				// Stacks the back icon and the title text on top of each other across the whole
				// toolbar.
				FrameLayout frameLayout = new FrameLayout(activity);

				toolbar.addView(frameLayout, new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

				if (isCanBack()) {

					ImageView backView = new ImageView(activity);

					backView.setImageResource(R.drawable.fox_ninetales_back);

					FrameLayout.LayoutParams backLp = new FrameLayout.LayoutParams(
							barHeightDp, LayoutParams.MATCH_PARENT);

					// Side margins are 10% of the bar and top and bottom margins are 25%; with a
					// 112 px bar that is 11 px and 28 px, inside a box as wide as the bar is tall.
					int m = (int) (barHeightDp * 0.1);
					int mTB = (int) (barHeightDp * 0.25);

					backLp.setMargins(m, mTB, m, mTB);

					backView.setLayoutParams(backLp);
					frameLayout.addView(backView);

					backView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Checks the manager's last fragment, not necessarily this one, and
							// pops it only if that fragment allows going back.
							FXFragmentManager afm = getFXFragmentManager();
							FXFragment fragment = afm.peek();

							if (fragment.isCanBack()) {
								afm.poll(true);
							}
						}
					});
				}

				TextView titleTxtView = new TextView(activity);

				titleTxtView.setText(title);
				titleTxtView.setTextColor(res
						.getColor(R.color.fox_ninetales_title_txt_color));
				titleTxtView.setTextSize(res
						.getInteger(R.integer.fox_ninetales_toolbar_text_size));
				titleTxtView.setSingleLine(true);
				titleTxtView.setGravity(Gravity.CENTER);

				FrameLayout.LayoutParams titleTxtViewLP = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				titleTxtViewLP.gravity = Gravity.CENTER;
				titleTxtView.setLayoutParams(titleTxtViewLP);

				frameLayout.addView(titleTxtView);
			}

			// Counting children before the subclass call tells whether the subclass added its own
			// view to the container; if it did, the layout parameters below are not applied.
			int startIndex = fracLayout.getChildCount();

			view = onCreateView(activity, fracLayout);

			if (fracLayout.getChildCount() == startIndex) {
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);

				// For example, a 1920 px tall display with a 112 px bar leaves 1808 px for the
				// content.
				int viewH = metrics.heightPixels - barHeightDp;

				RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, viewH);

				if (toolbarId != 0)
					flp.addRule(RelativeLayout.BELOW, toolbarId);

				view.setLayoutParams(flp);

				fracLayout.addView(view);
			}

			onCreatedView(view);
		} catch (Exception e) {
			// Any failure while building is logged, and the layout is still returned, possibly
			// holding only the toolbar.
			Log.e("fox", e.getMessage(), e);
		}

		return fracLayout;
	}

	public abstract View onCreateView(Context context, ViewGroup container);

	public abstract void onCreatedView(View view);

	protected int dp2px(Context ctx, float dpValue) {
		final float scale = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest pixel; 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Does nothing by default; subclasses override it to react to named commands.
	 */
	public void onCommand(String name, Object object) {
	}
}
