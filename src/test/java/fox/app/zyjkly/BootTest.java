/*
 * Checks how the app starts. With nothing registered, the main page loads in a web view topped by
 * a progress view. Registered boots start dependencies first. A failing boot finishes the
 * activity, and a restart status also starts it again. Boots are added with register before launch
 * and read ProbeBoot's static status while the app starts. The last test drives
 * MainProgressContext without the app, splitting the progress in two and tracing the rates its
 * handler receives.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import fox.core.Process;
import fox.core.SubProcess;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXProgressContext;
import fox.ninetales.FXProgressContext.Status;
import fox.ninetales.app.FXActivity;
import fox.ninetales.app.MainProgressContext;
import fox.ninetales.app.handler.BootHandler;
import fox.ninetales.app.view.FXProgressView;
import fox.ninetales.webview.DefWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BootTest extends AppTest {

    /**
     * Boot "first" depends on "second", so a correct order starts Second before ProbeBoot; both
     * write their start line into ProbeBoot.log.
     */
    private static final String BOOTS = "<extension point=\"fox.extension.boot\">"
            + "<boot name=\"first\" class=\"fox.app.zyjkly.ProbeBoot\"><depend name=\"second\"/></boot>"
            + "<boot name=\"second\" class=\"fox.app.zyjkly.ProbeBoot$Second\"/>"
            + "</extension>";

    @Test
    public void startsWithNoBootsAndLoadsTheMainPage() throws Exception {
        MainActivity activity = launch();

        FXActivity.DefaultWebViewFragment fragment =
                (FXActivity.DefaultWebViewFragment) FXPlatform.getInstance().getInterface().peekFragment();
        assertEquals("main", fragment.getName());
        DefWebView webView = (DefWebView) fragment.getWebView();
        // The progress view is expected as the web view's last child, laid over the page.
        assertTrue(webView.getChildAt(webView.getChildCount() - 1) instanceof FXProgressView);
        // The page is loaded from the app's files folder under h5_local/main, not from its assets.
        String url = "file://" + activity.getFilesDir().getAbsolutePath() + "/h5_local/main/index.html";
        assertEquals(url, shadowOf(webView.webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bootsStartInDependencyOrder() throws Exception {
        // ProbeBoot's log and status are static and outlive a test, so both are reset before the
        // boots are registered.
        ProbeBoot.log.clear();
        ProbeBoot.status = Status.SUCCESS;
        register(BOOTS);

        launch();

        assertEquals(Arrays.asList("start Second", "start ProbeBoot"), ProbeBoot.log);
        // A bridge is expected only after the boots succeed; the failing test below expects none.
        assertTrue(Start.bridge() != null);
    }

    @Test
    public void aFailingBootEndsTheActivity() throws Exception {
        ProbeBoot.status = Status.FAIL;
        register(BOOTS);

        MainActivity activity = launch();

        assertTrue(activity.isFinishing());
        assertNull(Start.bridge());
        // A plain FAIL must start no activity, unlike FAIL_RESTART below.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRestartStatusRelaunchesTheApp() throws Exception {
        ProbeBoot.status = Status.FAIL_RESTART;
        register(BOOTS);

        MainActivity activity = launch();

        assertTrue(activity.isFinishing());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch must carry CLEAR_TOP, so it replaces the finishing activity's task entries.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void eachBootAddsItsShareOfTheProgress() {
        final List<Double> rates = new ArrayList<Double>();
        final List<Status[]> finished = new ArrayList<Status[]>();
        BootHandler handler = new BootHandler() {
            public void onBootStart() {
            }

            public void onBootProcess(String msg, double rate) {
                rates.add(rate);
            }

            public void onBootFinished(Status[] status, double rate) {
                finished.add(status);
                rates.add(rate);
            }

            public void onBootException(String exception) {
            }
        };
        // Two parts share the 100 points of progress, 50 each.
        FXProgressContext[] parts = new MainProgressContext(handler).distribute(2);

        // The expected 10 matches 50 points × 40% for the Process × 50% for the SubProcess, with
        // the work reported fully done.
        new SubProcess(new Process(parts[0], 40), 50).work("copy", 100);
        assertEquals(10.0, rates.get(rates.size() - 1), 1e-9);
        // success fills part 0 to its whole share of 50.
        parts[0].success();
        assertEquals(50.0, rates.get(rates.size() - 1), 1e-9);
        // onBootFinished is withheld until every part is done.
        assertTrue(finished.isEmpty());
        parts[1].done(Status.SUCCESS);

        // The last part's done reports once, with one status per part, in part order, and the full
        // 100.
        assertEquals(1, finished.size());
        assertEquals(Arrays.asList(Status.SUCCESS, Status.SUCCESS), Arrays.asList(finished.get(0)));
        assertEquals(100.0, rates.get(rates.size() - 1), 1e-9);
    }
}
