/*
 * Robolectric tests that drive the main activity and check its platform interface. Activity
 * results and permission answers reach their listener once, and storage permission follows the
 * answer given. Fragments stack, switch, close and go back; plugins and boots follow the
 * lifecycle; back is ignored during boot. After fragment changes the tests call settle, so queued
 * main-looper work has run before they read visibility or the stack.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import fox.core.ICallback;
import fox.core.resource.FileAccessor;
import fox.ninetales.FXBoot;
import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPermissionListener;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXProgressContext;
import fox.ninetales.app.FXFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ActivityTest extends AppTest {

    /**
     * The smallest fragment the tests need: its whole content is one TextView, and onCreatedView
     * does nothing.
     */
    public static class PageFragment extends FXFragment {
        @Override
        public View onCreateView(Context context, ViewGroup container) {
            return new TextView(context);
        }

        @Override
        public void onCreatedView(View view) {
        }
    }

    /** A boot that never ends, so the activity stays in its boot. */
    public static class EndlessBoot extends FXBoot {
        /**
         * Returns without calling done, success or cancel on the context, so the boot stays
         * unfinished.
         */
        @Override
        public void start(FXInterface fxi, FXProgressContext context) {
        }
    }

    /**
     * Builds a page that can go back, titled with its name upper-cased, so "detail" shows
     * "DETAIL"; titleBar sets whether its title bar is visible.
     */
    private static PageFragment page(String name, boolean titleBar) {
        PageFragment page = new PageFragment();
        page.setName(name);
        page.setTitle(name.toUpperCase());
        page.setTitleBarVisible(titleBar);
        page.setCanBack(true);
        return page;
    }

    /**
     * Lets one second of main-looper time pass, so posted fragment transactions and animations
     * finish before the next check.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Starts one activity for a result and delivers its answer, then calls onActivityResult again
     * with the same code; only the first delivery may reach the listener.
     */
    @Test
    public void anActivityResultReachesItsListenerOnce() throws Exception {
        Activity activity = launch();
        FXInterface fxi = FXPlatform.getInstance().getInterface();
        final List<String> results = new ArrayList<String>();
        int code = fxi.getRequestCode();

        fxi.invoke(code, new Intent("pick"), new FXIntentListener() {
            public void handleResult(int requestCode, int resultCode, Intent data) {
                results.add(requestCode + " " + resultCode + " " + data.getStringExtra("v"));
            }
        });
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals("pick", started.intent.getAction());
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("v", "x"));
        shadow.callOnActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("v", "again"));

        // RESULT_OK is -1, so the one expected entry reads the code, then -1, then x.
        assertEquals(Arrays.asList(code + " " + Activity.RESULT_OK + " x"), results);
    }

    /**
     * The camera request is answered with a grant and then a denial; only the grant, whose value
     * is 0, may reach the listener.
     */
    @Test
    public void aPermissionAnswerReachesItsListenerOnce() throws Exception {
        Activity activity = launch();
        FXInterface fxi = FXPlatform.getInstance().getInterface();
        final List<Integer> answers = new ArrayList<Integer>();

        fxi.requestPermissions(new String[]{Manifest.permission.CAMERA}, fxi.getRequestCode(), new FXPermissionListener() {
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                answers.add(grantResults[0]);
            }
        });
        assertTrue(Start.answerPermission(activity, true));
        assertTrue(Start.answerPermission(activity, false));

        assertEquals(Arrays.asList(0), answers);
    }

    /**
     * The first request is denied and gives ERROR; the second is granted and gives SUCCESS.
     */
    @Test
    public void storagePermissionIsGrantedOrDeclinedAsThePersonAnswers() throws Exception {
        Activity activity = launch();
        final List<Integer> codes = new ArrayList<Integer>();
        ICallback callback = new ICallback() {
            public void callback(int errCode, Object retValue) {
                codes.add(errCode);
            }
        };

        FileAccessor.getInstance().applyExtStoragePermission(callback);
        Start.answerPermission(activity, false);
        FileAccessor.getInstance().applyExtStoragePermission(callback);
        Start.answerPermission(activity, true);
        // No answer follows this request, yet SUCCESS is expected because the permission was
        // granted just before.
        FileAccessor.getInstance().applyExtStoragePermission(callback);

        assertEquals(Arrays.asList(ICallback.ERROR, ICallback.SUCCESS, ICallback.SUCCESS), codes);
    }

    /**
     * Adds a page with a title bar above main, checks its toolbar, then goes back through its back
     * icon.
     */
    @Test
    public void fragmentsStackAndTheTitleBarGoesBack() throws Exception {
        launch();
        FXInterface fxi = FXPlatform.getInstance().getInterface();
        FXFragment main = fxi.peekFragment();
        PageFragment detail = page("detail", true);

        assertEquals("detail", fxi.addFragment(detail));
        settle();
        assertSame(detail, fxi.peekFragment());
        assertTrue(main.isHidden());
        // The tree is read by position: the toolbar is the root's first child, and its first child
        // is a frame holding the back image at 0 and the title at 1.
        Toolbar toolbar = (Toolbar) ((ViewGroup) detail.getView()).getChildAt(0);
        FrameLayout bar = (FrameLayout) toolbar.getChildAt(0);
        assertTrue(bar.getChildAt(0) instanceof ImageView);
        assertEquals("DETAIL", ((TextView) bar.getChildAt(1)).getText().toString());

        // Clicking the image removes detail and shows main again.
        bar.getChildAt(0).performClick();
        settle();
        assertSame(main, fxi.peekFragment());
        assertFalse(main.isHidden());
        assertFalse(detail.isAdded());
    }

    @Test
    public void fragmentsChangeAndClose() throws Exception {
        launch();
        FXInterface fxi = FXPlatform.getInstance().getInterface();
        PageFragment a = page("a", false);
        PageFragment b = page("b", false);
        fxi.addFragment(a, false);
        fxi.addFragment(b);
        settle();

        // Changing to a by name shows it and hides b.
        fxi.changeFragment("a");
        settle();
        assertFalse(a.isHidden());
        assertTrue(b.isHidden());
        // With its title bar off, a's root holds exactly one child, so the count minus one is 0.
        assertEquals(0, ((ViewGroup) a.getView()).getChildCount() - 1);

        // Closing a removes it and leaves b visible; changeMainFragment afterwards hides b.
        fxi.closeFragment("a");
        settle();
        assertFalse(fxi.hasFragment("a"));
        assertFalse(a.isAdded());
        assertFalse(b.isHidden());
        fxi.changeMainFragment(false);
        settle();
        assertTrue(b.isHidden());
    }

    /**
     * Registers a plugin that loads with the bridge and a boot. The activity then gets a new
     * intent, a state save, a configuration change and a full lifecycle. The plugin must log each
     * step in order, and the boot must log one start and one stop.
     */
    @Test
    public void pluginsFollowTheActivityAndBootsStopWithIt() throws Exception {
        // The probes log into static lists, so these are cleared and the boot's status reset
        // first; otherwise entries from earlier tests would remain.
        ProbeProxy.calls.clear();
        ProbeBoot.log.clear();
        ProbeBoot.status = fox.ninetales.FXProgressContext.Status.SUCCESS;
        register("<extension point=\"fox.extension.plugin\">"
                + "<plugin name=\"probe\" class=\"fox.app.zyjkly.ProbeProxy\" onload=\"true\"/></extension>"
                + "<extension point=\"fox.extension.boot\"><boot name=\"b\" class=\"fox.app.zyjkly.ProbeBoot\"/></extension>");
        MainActivity activity = launch();

        controller.newIntent(new Intent("again"));
        controller.saveInstanceState(new Bundle());
        activity.onConfigurationChanged(new Configuration());
        // The restart step is expected to appear in the plugin log as start.
        controller.pause().stop().restart().resume().pause().stop().destroy();

        assertEquals(Arrays.asList("intent again", "save", "configuration",
                "pause", "stop", "start", "resume", "pause", "stop", "destroy"), ProbeProxy.calls);
        assertEquals(Arrays.asList("start ProbeBoot", "stop ProbeBoot"), ProbeBoot.log);
    }

    /**
     * Stacks a and b over main, brings main forward, then presses back as the fragments close one
     * at a time.
     */
    @Test
    public void backShowsTheFragmentBeneathAloneAndTheLastFragmentStaysOrCloses() throws Exception {
        Activity activity = launch();
        FXInterface fxi = FXPlatform.getInstance().getInterface();
        FXFragment main = fxi.peekFragment();
        PageFragment a = page("a", false);
        fxi.addFragment(a, false);
        fxi.addFragment(page("b", false), false);
        fxi.changeMainFragment(false);
        settle();

        // Back hides main and shows a beneath it.
        activity.onBackPressed();
        settle();
        assertTrue(main.isHidden());
        assertFalse(a.isHidden());

        // With main closed, back keeps a on top and visible.
        fxi.closeFragment("main", false);
        activity.onBackPressed();
        settle();
        assertSame(a, fxi.peekFragment());
        assertFalse(a.isHidden());

        fxi.closeFragment("a", false);
        settle();
        assertFalse(a.isAdded());
        // With a closed as well, back must leave the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    /**
     * Registers a boot that never ends and builds the activity here, so it is still booting when
     * back is pressed; the activity must not finish.
     */
    @Test
    public void backWhileTheAppBootsIsIgnored() throws Exception {
        register("<extension point=\"fox.extension.boot\">"
                + "<boot name=\"endless\" class=\"fox.app.zyjkly.ActivityTest$EndlessBoot\"/></extension>");
        controller = Robolectric.buildActivity(MainActivity.class).setup();

        controller.get().onBackPressed();

        assertFalse(controller.get().isFinishing());
    }
}
