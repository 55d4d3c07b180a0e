/*
 * Runs the app's version handling end to end under Robolectric, with a FileServiceServer on a free
 * loopback port publishing a temporary folder as the version server. A test fills the served
 * folder and launches once so the bundled web app is released. It then sets version settings
 * through Start.set and restarts, so the boot runs its update tasks against the server and may
 * stop on a dialog. Helpers restart the activity, answer those dialogs and call the version
 * plugin, reading back the scripts it emits.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fox.core.preference.ConfigPreference;
import fox.core.version.ApkUpdateTask;
import fox.core.version.UpdateStatus;
import fox.server.FileServiceServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The initial release, the updates at boot and the "version" and "cdn" plugins, against the
 * stand-in file-service server on 127.0.0.1 as the version server.
 */
public class VersionTest extends AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServiceServer server;
    private File served;

    /** The version server, on a free port of 127.0.0.1, serving a new folder. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; files under served become reachable from
        // server.getBase().
        server = new FileServiceServer(0, served = folder.newFolder("served"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void write(File file, String text) throws Exception {
        write(file, text.getBytes("UTF-8"));
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Turns updates on against the address, with the other settings given, and starts the app again. */
    private MainActivity restartWithUpdates(String address, String... settings) throws Exception {
        Start.set("version/updateEnabled", "true");
        Start.set("version/address", address);
        // The extra settings come as name, value pairs, as in ("version/largeFileSize", "1000");
        // an odd count throws ArrayIndexOutOfBoundsException at settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            Start.set(settings[i], settings[i + 1]);
        }
        return restart();
    }

    private MainActivity restart() throws Exception {
        Start.close(controller);
        return launch();
    }

    /** Answers the question the boot waits on, lets the boot go on and tells what it asked. */
    private static String answer(Activity activity, String button) throws Exception {
        // The question text comes from Start.describe; passing it to assertTrue shows it when the
        // click fails, and booting lets the boot go on after the answer.
        String question = Start.describe(Start.dialog());
        assertTrue(question, Start.click(activity, button, -1));
        Start.booting(activity);
        return question;
    }

    /** Calls the version plugin with a callback id; answers its last result, {code, message, data}. */
    private static JSONObject callBack(String action, String args, String callbackId, List<String> scripts) throws Exception {
        // Clearing first leaves only this call's scripts. The last one is the final callback,
        // whose arguments start with false and the callback id, whereas an intermediate one, such
        // as checkVersion's first, starts with true.
        scripts.clear();
        Start.exec("version", action, args, callbackId, scripts);
        JSONArray last = callbackArgs(scripts.get(scripts.size() - 1));
        assertEquals(Arrays.asList(false, callbackId), Arrays.asList(last.get(0), last.get(1)));
        return answerOf(scripts.get(scripts.size() - 1));
    }

    @Test
    public void theFirstStartReleasesTheArchiveOnceAndAgainWhenTheAppVersionChanges() throws Exception {
        // The first launch releases the bundled web app into h5_local/main, makes it the main app
        // and leaves updates off. It also stores the release key versionCode-versionName, here
        // "12-3.0.8", in the fox.core.version preferences.
        MainActivity activity = launch();
        File files = activity.getFilesDir();
        File page = new File(files, "h5_local/main/index.html");
        assertTrue(read(page).contains("window.fxBridge"));
        assertEquals("main", ConfigPreference.getInstance().getString("web", "mainApp", ""));
        assertFalse(ConfigPreference.getInstance().getBoolean("version", "updateEnabled", true));
        assertNotNull(Start.bridge());
        assertEquals("12-3.0.8", activity.getSharedPreferences("fox.core.version", Context.MODE_PRIVATE).getString("version", ""));
        File extra = new File(files, "h5_local/main/extra.js");
        // An added file shows whether a later start releases again: with the key unchanged it
        // survives.
        write(extra, "x");

        activity = restart();
        assertTrue(extra.exists());

        // A versionCode of 13 makes the key "13-3.0.8", so the next boot releases again and
        // replaces the folder: extra.js goes and index.html comes back.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 13;
        activity = restart();
        assertFalse(extra.exists());
        assertTrue(page.isFile());
        assertEquals("13-3.0.8", activity.getSharedPreferences("fox.core.version", Context.MODE_PRIVATE).getString("version", ""));
    }

    @Test
    public void aTaskEntrySavesWhereItsPathSaysAndFetchesTheSmallFilesBeforeALargeLastOne() throws Exception {
        write(new File(served, "h5/main/index.html"), "<h1>2</h1>");
        write(new File(served, "h5/main/version.json"), "2");
        // large, and the last file the update goes through
        write(new File(served, "h5/main/video/6.mp4"), new byte[3000]);
        File local = new File(launch().getFilesDir(), "h5_local/main");

        // The brace form names requestPath, savePath and largeFileSize. At 3000 bytes, 6.mp4 is
        // above the 1000-byte limit, and both files land under savePath, the large one at full
        // length.
        restartWithUpdates(server.getBase(), "version/updateTasks", "{requestPath:h5/main,savePath:local://h5_local/main,largeFileSize:1000}");
        assertEquals("<h1>2</h1>", read(new File(local, "index.html")));
        assertEquals(3000, new File(local, "video/6.mp4").length());
    }

    @Test
    public void theBootUpdatesTheWebAppAndRestartsWhenTheTaskSaysSo() throws Exception {
        write(new File(served, "h5/main/version.json"), "{\"version\":\"2\"}");
        write(new File(served, "h5/main/index.html"), "<h1>2</h1>");
        write(new File(served, "h5/main/js/app.js"), "var v = 2;");
        byte[] big = new byte[3000];
        new Random(3).nextBytes(big);
        write(new File(served, "h5/main/js/big.bin"), big);
        File local = new File(launch().getFilesDir(), "h5_local/main");
        // old.js exists only locally; its removal shows the update makes the folder match the
        // server rather than only adding files.
        write(new File(local, "old.js"), "gone");

        // With no updateTasks setting, the boot's default task updates h5/main into h5_local/main.
        // The largeFileSize of 1000 is below big.bin's 3000 bytes, and the activity keeps running
        // on the new index page.
        MainActivity activity = restartWithUpdates(server.getBase(), "version/largeFileSize", "1000");
        assertEquals("<h1>2</h1>", read(new File(local, "index.html")));
        assertEquals("var v = 2;", read(new File(local, "js/app.js")));
        assertArrayEquals(big, Files.readAllBytes(new File(local, "js/big.bin").toPath()));
        assertFalse(new File(local, "old.js").exists());
        assertEquals("{\"version\":\"2\"}", read(new File(local, "version.json")));
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(Start.webView()).getLastLoadedUrl().endsWith("/h5_local/main/index.html"));

        write(new File(served, "h5/main/version.json"), "{\"version\":\"3\"}");
        write(new File(served, "h5/main/js/app.js"), "var v = 3;");
        // The list form gives request path, save path and a restart flag; with true the boot
        // finishes the activity after updating and starts MainActivity again.
        Start.set("version/updateTasks", "[h5/main,h5_local/main,true]");
        activity = restart();
        assertEquals("var v = 3;", read(new File(local, "js/app.js")));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnreachableServerAsksWhetherToIgnoreRetryOrExit() throws Exception {
        // Closing a socket bound to port 0 leaves a port nothing listens on, so the update cannot
        // connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        launch();

        MainActivity activity = restartWithUpdates("http://127.0.0.1:" + closed.getLocalPort());
        // While the boot waits on the failure dialog the bridge is unset; the second button lets
        // the boot go on.
        assertNull(Start.bridge());
        assertEquals("提示: 更新失败,网络错误 [button3 退出] [button2 忽略] [button1 重试]", answer(activity, "button2"));
        assertNotNull(Start.bridge());

        // The first button finishes the activity and starts MainActivity again; the third finishes
        // it and starts nothing.
        activity = restart();
        answer(activity, "button1");
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity = restart();
        answer(activity, "button3");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNewerApkIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        File apk = new File(folder.getRoot(), "app.apk");
        File manifest = folder.newFile("AndroidManifest.xml");
        write(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"fox.app.zyjkly\"/>");
        // Builds a minimal APK with versionCode 13 and versionName 3.0.9 using aapt, which must be
        // on the PATH with the framework resources at the path given; a nonzero exit fails the
        // test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "--version-code", "13", "--version-name", "3.0.9",
                "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        byte[] apkBytes = Files.readAllBytes(apk.toPath());
        // a file whose name promises another version than it holds
        write(new File(served, "apk/fox.app.zyjkly-v3.1.0-14.apk"), apkBytes);
        launch();

        MainActivity activity = restartWithUpdates(server.getBase());
        // The name's 3.1.0-14 is above the installed version, so the boot asks to update. The
        // downloaded package then disagrees with its name, so a failure dialog follows, and after
        // one more dialog the boot ends with the bridge set.
        assertEquals("提示: 检测到新版本，是否进行更新？ [button2 更新] [button1 退出]", answer(activity, "button2"));
        assertEquals("提示: 更新失败，APK版本信息不一致(fox.app.zyjkly) [button1 确定]", answer(activity, "button1"));
        answer(activity, "button2");
        assertNotNull(Start.bridge());

        new File(served, "apk/fox.app.zyjkly-v3.1.0-14.apk").delete();
        write(new File(served, "apk/fox.app.zyjkly-v3.0.9-13.apk"), apkBytes);
        // With name and content agreeing and the quiet policy, no dialog appears. The APK is saved
        // under files/apk, the activity finishes, and an ACTION_VIEW intent of the package-archive
        // type points at the saved copy.
        Start.set("version/apkUpdatePolicy", "quiet");
        activity = restart();
        assertNull(Start.dialog());
        assertTrue(activity.isFinishing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File saved = new File(activity.getFilesDir(), "apk/fox.app.zyjkly-v3.0.9-13.apk");
        assertEquals(saved.getPath(), install.getData().getPath());
        assertArrayEquals(apkBytes, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void anApkCheckThatCannotListTheServerFails() throws Exception {
        write(new File(served, "apk/fox.app.zyjkly-v3.0.9-13.apk"), "apk");
        launch();
        ApkUpdateTask task = new ApkUpdateTask();
        task.setAddress(server.getBase());
        task.setRequestPath("apk/fox.app.zyjkly-v3.0.9-13.apk");
        // resolve succeeds against the live server. check then fails against the closed port, and
        // again against a server answering every request with status 500.
        assertEquals(UpdateStatus.SUCCESS, task.resolve().getCode());
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        task.setAddress("http://127.0.0.1:" + closed.getLocalPort());
        assertEquals(UpdateStatus.UPDATE_FAIL, task.check().getCode());
        // a server that answers the listing with an error is no server without APKs
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        failing.start();
        task.setAddress("http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            assertEquals(UpdateStatus.UPDATE_FAIL, task.check().getCode());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void theVersionPluginChecksAndUpdatesWithinTheScopeTerms() throws Exception {
        write(new File(served, "h5/main/version.json"), "{\"version\":\"2\"}");
        write(new File(served, "h5/main/index.html"), "<h1>2</h1>");
        write(new File(served, "h5/main@beta/index.html"), "<h1>beta</h1>");
        File local = new File(launch().getFilesDir(), "h5_local/main");
        // the boot's task names an app the server doesn't have: nothing to update
        restartWithUpdates(server.getBase(), "version/updateTasks", "other");
        assertNotNull(Start.bridge());
        List<String> scripts = new ArrayList<String>();

        // checkVersion takes the app name and an empty second argument. Its first script keeps the
        // callback open, with true first and code 3, and the final one reports an update with two
        // files to fetch.
        JSONObject check = callBack("checkVersion", "[\"main\",\"\"]", "c1", scripts);
        assertEquals(true, callbackArgs(scripts.get(0)).get(0));
        assertEquals(3, answerOf(scripts.get(0)).getInt("code"));
        assertTrue(check.getJSONObject("data").getBoolean("needUpdate"));
        assertEquals(2, check.getJSONObject("data").getInt("needDownloadCount"));
        assertFalse(callBack("checkVersion", "[\"nosuch\",\"\"]", "c2", scripts).getJSONObject("data").getBoolean("needUpdate"));

        // setScopeTerm takes the terms as a JSON array inside a string. With "beta" set,
        // updateVersion takes index.html from h5/main@beta, while getVersion still reports the
        // version.json text from h5/main.
        assertEquals(0, callBack("setScopeTerm", "[\"[\\\"beta\\\"]\"]", "c3", scripts).getInt("code"));
        assertTrue(callBack("updateVersion", "[\"main\",\"\"]", "c4", scripts).getBoolean("data"));
        assertEquals("<h1>beta</h1>", read(new File(local, "index.html")));
        assertEquals("{\"version\":\"2\"}", new JSONObject(Start.exec("version", "getVersion", "[\"\",\"\"]", "", scripts))
                .getJSONObject("data").getString("data"));

        restart();
        assertEquals("[\"beta\"]", new JSONObject(Start.exec("version", "getScopeTerm", "[]", "", scripts))
                .getJSONObject("data").getJSONArray("data").toString());
    }

    @Test
    public void cdnRequestsAreAnsweredFromTheCacheWhileTheServersStampMatches() throws Exception {
        // With CDN/url pointing at the server, a path on the CDN host is fetched from
        // cdn/workspace/cdn/npm/... there and cached under cdn_local/workspace/cdn/npm/... in the
        // files folder.
        File remote = new File(served, "cdn/workspace/cdn/npm/lib/a.js");
        write(remote, "var lib = 1;");
        launch();
        Start.set("CDN/url", server.getBase());
        MainActivity activity = restart();
        String url = "https://cdn.jsdelivr.net/npm/lib/a.js";

        assertEquals("var lib = 1;", Start.body(Start.load(url)));
        File cached = new File(activity.getFilesDir(), "cdn_local/workspace/cdn/npm/lib/a.js");
        assertEquals("var lib = 1;", read(cached));
        // The marked timestamp shows whether the cache is rewritten: with the served file
        // unchanged, the next load answers from the cache and leaves the file alone.
        cached.setLastModified(1000000L);
        restart();
        assertEquals("var lib = 1;", Start.body(Start.load(url)));
        assertEquals(1000000L, cached.lastModified());

        // Rewriting the served file changes its stamp, so the next load fetches it again and
        // overwrites the cache.
        write(remote, "var lib = 2;");
        restart();
        assertEquals("var lib = 2;", Start.body(Start.load(url)));
        assertEquals("var lib = 2;", read(cached));
        // A file missing on the server, and any other host, load as null.
        assertNull(Start.load("https://cdn.jsdelivr.net/npm/lib/none.js"));
        assertNull(Start.load("https://example.org/a.js"));
    }

    @Test
    public void withoutACdnUrlTheVersionServerAnswersCdnRequestsWithTheirType() throws Exception {
        write(new File(served, "cdn/workspace/cdn/npm/lib/a.js"), "var lib = 1;");
        write(new File(served, "cdn/workspace/cdn/npm/lib/a.css"), "a {}");
        launch();
        // Without CDN/url the version address serves CDN requests, and the MIME type follows the
        // extension: text/javascript for .js, text/css for .css.
        restartWithUpdates(server.getBase());

        WebResourceResponse script = Start.load("https://cdn.jsdelivr.net/npm/lib/a.js");
        assertEquals("var lib = 1;", Start.body(script));
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("text/css", Start.load("https://cdn.jsdelivr.net/npm/lib/a.css").getMimeType());
    }
}
