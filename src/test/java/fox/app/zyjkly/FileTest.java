/*
 * Tests the "file" plugin as a page would use it, through Start.exec with service "file". Actions
 * that answer at once are read from the JSON "data" field by value. Actions that answer later are
 * started with call, and their callback is fetched by answered from the scripts the app evaluated
 * into the page. The cases cover content read and written on each path origin, queries, listing,
 * copying, moving, deleting, opening and choosing files, the storage permission, encryption, and
 * the file and image picker and viewer screens. Screen tests follow a fixed order: call, answer
 * any permission prompt, open the screen with Start.openScreen, click views by id name and
 * position, close the finished screens, and only then read answered.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import fox.core.ext.image.activity.PhotoPickerActivity;
import fox.core.ext.image.activity.PhotoPreviewActivity;
import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FileTest extends AppTest {

    /**
     * Prefix of a script that delivers a callback result. answered looks only for scripts that
     * start with it.
     */
    private static final String CALLBACK = "window.fxBridge.callbackFromNative(";
    /**
     * Prefix of a script that fires a page event. The viewer test parses the arguments that follow
     * it.
     */
    private static final String EVENT = "window.fxBridge.triggerEvent(";
    /**
     * Image bytes used for every picture file. The same bytes also go into a .txt file, so only
     * the file's name can set it apart.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM4ISeHFTEMLQkAkL9BAbKfPiIAAAAASUVORK5CYII=", Base64.NO_WRAP);

    /**
     * Scripts of the latest call. call clears it, and answered appends whatever the app evaluated
     * since.
     */
    private final List<String> scripts = new ArrayList<String>();

    /** The answer of an action that answers at once. */
    private static Object value(String action, String args) throws Exception {
        // data is kept as an Object, so booleans, ints and strings compare with assertEquals
        // directly; for example, length gives Integer 5.
        return new JSONObject(Start.exec("file", action, args, "", new ArrayList<String>())).get("data");
    }

    /** Calls an action with a callback; its answer comes through answered(). */
    private void call(String action, String args) throws Exception {
        // Both lists are cleared first, so a later answered can only find this call's callback,
        // which uses id "t".
        scripts.clear();
        Start.evaluated.clear();
        Start.exec("file", action, args, "t", scripts);
    }

    /** The last callback the page got, {code, message, data}; null when none came. */
    private JSONObject answered() throws Exception {
        // Scans from the end, so when several callbacks arrived the latest wins. It returns null
        // while a permission prompt is still unanswered.
        scripts.addAll(Start.evaluated);
        Start.evaluated.clear();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String script = scripts.get(i);
            if (script.startsWith(CALLBACK)) {
                return answerOf(script);
            }
        }
        return null;
    }

    private JSONObject answer(String action, String args) throws Exception {
        call(action, args);
        return answered();
    }

    private static String ext(String path) {
        return new File(Environment.getExternalStorageDirectory(), path).getAbsolutePath();
    }

    private static void write(String path, byte[] content) throws Exception {
        File file = new File(path);
        // Parent folders are made first, so nested picture and document paths can be written
        // straight away.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
    }

    @Test
    public void contentIsWrittenAndReadOnEveryOrigin() throws Exception {
        String files = launch().getFilesDir().getAbsolutePath();

        assertEquals(0, answer("setContentAsString", "[\"local://a/b.txt\",\"你好\",\"GBK\"]").getInt("code"));
        assertArrayEquals("你好".getBytes("GBK"), java.nio.file.Files.readAllBytes(new File(files, "a/b.txt").toPath()));
        assertEquals("你好", answer("getContentAsString", "[\"a/b.txt\",\"GBK\"]").getString("data"));
        assertEquals("你好", answer("getContentAsString", "[\"file://" + files + "/a/b.txt\",\"GBK\"]").getString("data"));

        // Cache, external, external cache and absolute paths. Each write must answer the absolute
        // path of a real file and read back the same Base64 text.
        String[] origins = {"localCache://x.bin", "localExt://x.bin", "localExtCache://x.bin", files + "/abs.bin"};
        for (String origin : origins) {
            String written = answer("setContentAsBase64", "[\"" + origin + "\",\"AAECAw==\"]").getString("data");
            assertTrue(origin, new File(written).isFile());
            assertEquals(origin, "AAECAw==", answer("getContentAsBase64", "[\"" + origin + "\"]").getString("data"));
        }

        // A missing file fails with code 2, and the message names the path asked for.
        JSONObject missing = answer("getContentAsString", "[\"nosuch.txt\",\"UTF-8\"]");
        assertEquals(2, missing.getInt("code"));
        assertTrue(missing.getString("message").contains("nosuch.txt"));
    }

    @Test
    public void queriesAnswerAtOnce() throws Exception {
        launch();
        String files = controller.get().getFilesDir().getAbsolutePath();
        answer("setContentAsString", "[\"d/f.txt\",\"12345\",\"UTF-8\"]");

        assertEquals(files + "/d/f.txt", value("getAbsolutePath", "[\"d/f.txt\"]"));
        assertEquals(controller.get().getCacheDir().getAbsolutePath() + "/c", value("getAbsolutePath", "[\"localCache://c/\"]"));
        assertEquals(true, value("exists", "[\"d/f.txt\"]"));
        assertEquals(false, value("exists", "[\"d/g.txt\"]"));
        assertEquals(true, value("isDirectory", "[\"local://d\"]"));
        assertEquals(false, value("isFile", "[\"d\"]"));
        assertEquals(true, value("isFile", "[\"" + files + "/d/f.txt\"]"));
        // "12345" in UTF-8 is one byte per character, so the length is 5.
        assertEquals(5, value("length", "[\"d/f.txt\"]"));
    }

    @Test
    public void filesAreListedCopiedMovedAndDeleted() throws Exception {
        launch();
        String files = controller.get().getFilesDir().getAbsolutePath();
        answer("setContentAsString", "[\"d/one.txt\",\"1\",\"UTF-8\"]");
        answer("setContentAsString", "[\"d/sub/two.txt\",\"22\",\"UTF-8\"]");

        // Listing does not recurse: d holds one.txt and the folder sub, and sub/two.txt is not
        // listed. The paths come back absolute, and contains is used so their order does not
        // matter.
        JSONArray list = answer("list", "[\"d\"]").getJSONArray("data");
        assertEquals(2, list.length());
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < list.length(); i++) {
            paths.add(list.getString(i));
        }
        assertTrue(paths.contains(files + "/d/one.txt") && paths.contains(files + "/d/sub"));

        // copy leaves the source in place while move removes it. Both create the missing target
        // folder e.
        assertEquals(0, answer("copy", "[\"d/one.txt\",\"e/one.txt\"]").getInt("code"));
        assertEquals(0, answer("move", "[\"d/sub/two.txt\",\"e/two.txt\"]").getInt("code"));
        assertEquals("1", answer("getContentAsString", "[\"e/one.txt\",\"UTF-8\"]").getString("data"));
        assertEquals("22", answer("getContentAsString", "[\"e/two.txt\",\"UTF-8\"]").getString("data"));
        assertEquals(true, value("exists", "[\"d/one.txt\"]"));
        assertEquals(false, value("exists", "[\"d/sub/two.txt\"]"));

        // Deleting a folder that has content answers true. Deleting it again answers false, since
        // nothing is left.
        assertEquals(true, answer("delete", "[\"d\"]").getBoolean("data"));
        assertEquals(false, value("exists", "[\"d\"]"));
        assertEquals(false, answer("delete", "[\"d\"]").getBoolean("data"));
        // Listing a missing folder gives an empty array rather than an error, while copying a
        // missing source fails with code 2.
        assertEquals(0, answer("list", "[\"nosuch\"]").getJSONArray("data").length());
        assertEquals(2, answer("copy", "[\"nosuch\",\"e/x\"]").getInt("code"));
    }

    @Test
    public void openFileStartsAViewerForTheFilesType() throws Exception {
        Activity main = launch();
        answer("setContentAsString", "[\"doc.pdf\",\"%PDF\",\"UTF-8\"]");
        answer("setContentAsString", "[\"doc.xyz\",\"?\",\"UTF-8\"]");

        assertEquals(0, answer("openFile", "[\"doc.pdf\"]").getInt("code"));
        // getNextStartedActivity removes the intent it returns, so each check reads the next
        // start.
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals(new File(main.getFilesDir(), "doc.pdf").getAbsolutePath(), intent.getData().getPath());

        answer("openFile", "[\"doc.xyz\"]");
        assertEquals("*/*", shadowOf(main.getApplication()).getNextStartedActivity().getType());
        answer("openFile", "[\"nosuch.pdf\"]");
        // A missing file starts no viewer at all.
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theSystemPickerIsAskedForEachExtensionsType() throws Exception {
        Activity main = launch();
        FileAccessor.getInstance().choose("", new String[]{"txt", "pdf"}, null);
        Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("*/*", intent.getType());
        assertArrayEquals(new String[]{"text/plain", "application/pdf"}, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        FileAccessor.getInstance().choose("", new String[]{"pdf"}, null);
        assertEquals("application/pdf", shadowOf(main.getApplication()).getNextStartedActivity().getType());
    }

    @Test
    public void extStorageIsAnsweredOnlyWhenThePermissionIsGranted() throws Exception {
        Activity main = launch();

        // No answer comes before the permission prompt is answered. A refusal then answers code 2
        // with the text checked below.
        call("getExtStorageDirectory", "[]");
        assertNull(answered());
        assertTrue(Start.answerPermission(main, false));
        Start.idle();
        JSONObject declined = answered();
        assertEquals(2, declined.getInt("code"));
        assertEquals("无权限访问存储", declined.getString("message"));

        // Once the permission has been granted, getExtStorageDirectory answers within the same
        // call.
        call("applyExtStoragePermission", "[]");
        assertTrue(Start.answerPermission(main, true));
        Start.idle();
        assertEquals(0, answered().getInt("code"));

        assertEquals(Environment.getExternalStorageDirectory().getPath(), answer("getExtStorageDirectory", "[]").getString("data"));
    }

    @Test
    public void decryptingTheEncryptedCopyGivesTheOriginalBytes() throws Exception {
        launch();
        // Seed 3 gives the same 3000 bytes on every run.
        byte[] original = new byte[3000];
        new Random(3).nextBytes(original);
        answer("setContentAsBase64", "[\"plain.bin\",\"" + Base64.encodeToString(original, Base64.NO_WRAP) + "\"]");

        String encrypted = answer("encryptFile", "[\"plain.bin\",\"plain.enc\"]").getString("data");
        // The encrypted file must differ from the input, and decrypting it must give the input
        // back byte for byte.
        assertFalse(java.util.Arrays.equals(original, java.nio.file.Files.readAllBytes(new File(encrypted).toPath())));
        assertEquals(0, answer("decryptFile", "[\"plain.enc\",\"plain.dec\"]").getInt("code"));
        assertArrayEquals(original, Base64.decode(answer("getContentAsBase64", "[\"plain.dec\"]").getString("data"), Base64.NO_WRAP));

        // Decrypting a missing file fails with code 2.
        assertEquals(2, answer("decryptFile", "[\"nosuch.enc\",\"x.dec\"]").getInt("code"));
    }

    @Test
    public void theFilePickerAnswersPickedFilesTheFolderOrCancel() throws Exception {
        Activity main = launch();
        // The txt filter leaves out b.pdf, so the docs listing shows two rows.
        String docs = ext("docs");
        write(docs + "/a.txt", "a".getBytes());
        write(docs + "/b.pdf", "b".getBytes());
        write(docs + "/inner/c.txt", "c".getBytes());

        // The options are a JSON text inside the JSON argument list, hence the double escaping.
        call("choose", "[\"" + docs + "\",\"{\\\"filter\\\":[\\\"txt\\\"],\\\"maxNum\\\":1}\"]");
        assertTrue(Start.answerPermission(main, true));
        assertTrue(Start.openScreen(main) instanceof LFilePickerActivity);
        // The first click opens the inner folder and the second picks c.txt in it. lfile_up goes
        // back to docs, where two rows remain. With maxNum 1, the later click must not add a
        // second path to the answer.
        Start.click(main, "lfile_list", 0);
        Start.click(main, "lfile_list", 0);
        Start.click(main, "lfile_up", -1);
        assertEquals(2, ((ListView) Start.top(main).findViewById(com.leon.lfilepickerlibrary.R.id.lfile_list)).getCount());
        Start.click(main, "lfile_list", 1);
        Start.click(main, "lfile_add", -1);
        Start.closeFinished(main);
        JSONObject picked = answered();
        assertEquals(0, picked.getInt("code"));
        // The replace undoes escaped slashes in the JSON text, so the path compares as written.
        assertEquals("[\"" + docs + "/inner/c.txt\"]", picked.getJSONArray("data").toString().replace("\\/", "/"));

        // In folder mode the answer is the chosen folder's path as a string, not an array.
        call("choose", "[\"" + docs + "\",\"{\\\"selectMode\\\":\\\"folder\\\"}\"]");
        Start.openScreen(main);
        Start.click(main, "lfile_list", 0);
        Start.click(main, "lfile_add", -1);
        Start.closeFinished(main);
        assertEquals(docs + "/inner", answered().getString("data"));

        // Going back without picking cancels, with code 1.
        call("choose", "[\"" + docs + "\",\"\"]");
        Start.openScreen(main);
        Start.back(main);
        Start.closeFinished(main);
        assertEquals(1, answered().getInt("code"));
    }

    @Test
    public void theImagePickerAnswersTheChosenImagesOrCancel() throws Exception {
        Activity main = launch();
        write(ext("pics/old.png"), PNG);
        write(ext("pics/mid.gif"), PNG);
        write(ext("pics/new.jpg"), PNG);
        write(ext("pics/note.txt"), PNG);
        // new.jpg keeps the current time, so by modification time the files rank new.jpg, mid.gif,
        // old.png. The grid is expected in that order (newest first), and the .txt file is left
        // out, giving three cells.
        new File(ext("pics/old.png")).setLastModified(1000000000000L);
        new File(ext("pics/mid.gif")).setLastModified(1100000000000L);

        call("openImagePicker", "[\"{\\\"maxNum\\\":2,\\\"selectPaths\\\":\\\"" + ext("pics/old.png") + "\\\"}\"]");
        assertTrue(Start.answerPermission(main, true));
        Activity picker = Start.openScreen(main);
        assertTrue(picker instanceof PhotoPickerActivity);
        assertEquals(3, ((GridView) picker.findViewById(fox.core.ext.image.R.id.fox_core_photo_grid)).getCount());
        // old.png is preselected. Click 0 adds new.jpg and reaches maxNum 2, so click 1 on mid.gif
        // is refused. Click 2 removes old.png, and the second click 1 adds mid.gif, giving the
        // answer [new.jpg, mid.gif].
        Start.click(main, "fox_core_photo_grid", 0);
        Start.click(main, "fox_core_photo_grid", 1);
        Start.click(main, "fox_core_photo_grid", 2);
        Start.click(main, "fox_core_photo_grid", 1);
        Start.click(main, "fox_core_photo_commit", -1);
        Start.closeFinished(main);
        JSONObject chosen = answered();
        assertEquals(0, chosen.getInt("code"));
        assertEquals(new JSONArray().put(ext("pics/new.jpg")).put(ext("pics/mid.gif")).toString(), chosen.getString("data"));

        // In single-select mode one click answers at once without commit; index 2 is old.png.
        call("openImagePicker", "[\"{\\\"multiSelect\\\":false}\"]");
        Start.openScreen(main);
        Start.click(main, "fox_core_photo_grid", 2);
        Start.closeFinished(main);
        assertEquals(new JSONArray().put(ext("pics/old.png")).toString(), answered().getString("data"));

        call("openImagePicker", "[\"\"]");
        Start.openScreen(main);
        Start.back(main);
        Start.closeFinished(main);
        assertEquals(1, answered().getInt("code"));

        // With the camera shown, a refused permission answers code 2 and no picker screen opens.
        call("openImagePicker", "[\"{\\\"showCamera\\\":true}\"]");
        assertTrue(Start.answerPermission(main, false));
        Start.idle();
        assertEquals(2, answered().getInt("code"));
        assertNull(Start.openScreen(main));
    }

    @Test
    public void theImageViewerShowsReloadsDeletesAndAnswersTheRest() throws Exception {
        Activity main = launch();
        String files = main.getFilesDir().getAbsolutePath();
        write(files + "/v/red.png", PNG);

        // Three items, index 1 to start on, deletion allowed, and "shown" as the second argument,
        // which the page events carry as their name. Only red.png exists so far.
        call("openImageViewer", "[\"{\\\"index\\\":1,\\\"canDelete\\\":true,\\\"items\\\":["
                + "{\\\"image\\\":\\\"v/red.png\\\",\\\"text\\\":\\\"red\\\",\\\"time\\\":5},"
                + "{\\\"image\\\":\\\"v/green.png\\\",\\\"text\\\":\\\"green\\\",\\\"time\\\":6},"
                + "{\\\"image\\\":\\\"v/blue.png\\\",\\\"text\\\":\\\"blue\\\",\\\"time\\\":7}]}\",\"shown\"]");
        Activity viewer = Start.openScreen(main);
        assertTrue(viewer instanceof PhotoPreviewActivity);
        ViewPager pager = (ViewPager) viewer.findViewById(fox.core.ext.image.R.id.fox_core_photo_pager);
        assertEquals(1, pager.getCurrentItem());
        JSONObject shown = new JSONObject();
        // Each event script is cut to the text between the prefix and the closing parenthesis,
        // then wrapped in brackets to parse as a JSON array. That gives the event name and a JSON
        // text with index and path. Results are keyed by index, so all three items must report.
        for (String script : Start.evaluated) {
            if (script.startsWith(EVENT)) {
                JSONArray args = new JSONArray("[" + script.substring(EVENT.length(), script.length() - 1) + "]");
                assertEquals("shown", args.getString(0));
                JSONObject event = new JSONObject(args.getString(1));
                shown.put(event.getString("index"), event.getString("path"));
            }
        }
        assertEquals(3, shown.length());
        assertEquals(files + "/v/green.png", shown.getString("1"));
        // The start page green.png is missing, so of the loaded pages only red.png shows a bitmap.
        assertEquals(1, imagesShown(pager));

        write(files + "/v/green.png", PNG);
        call("reloadImageViewer", "[\"{\\\"path\\\":\\\"v/green.png\\\"}\"]");
        // The reload finishes later, so the loop runs pending work and sleeps for at most 5 s
        // before the check below.
        long end = System.currentTimeMillis() + 5000;
        while (imagesShown(pager) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Start.idle();
        }
        assertEquals(2, imagesShown(pager));

        // Deleting the current page removes green. Going back answers the remaining items, with
        // text and time kept and images made absolute.
        Start.click(main, "fox_core_photo_delete", -1);
        Start.back(main);
        Start.closeFinished(main);
        JSONArray rest = new JSONArray(answered().getString("data"));
        assertEquals(2, rest.length());
        assertEquals("red", rest.getJSONObject(0).getString("text"));
        assertEquals(files + "/v/blue.png", rest.getJSONObject(1).getString("image"));
        assertEquals(7, rest.getJSONObject(1).getLong("time"));

        // Items given as plain paths are answered as an array of absolute paths.
        call("openImageViewer", "[\"{\\\"items\\\":[\\\"v/red.png\\\"]}\",\"\"]");
        Start.openScreen(main);
        Start.back(main);
        Start.closeFinished(main);
        assertEquals(new JSONArray().put(files + "/v/red.png").toString(), answered().getString("data"));

        // With no items, no screen opens and the call answers code 2 at once. The last script's
        // third callback argument is expected to be the text "2".
        call("openImageViewer", "[\"{}\",\"\"]");
        assertEquals(2, answered().getInt("code"));
        assertEquals("2", callbackArgs(scripts.get(scripts.size() - 1)).getString(2));
    }

    private static int imagesShown(ViewPager pager) {
        int shown = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every child must be an ImageView holding a BitmapDrawable; anything else would throw
            // ClassCastException here.
            BitmapDrawable drawable = (BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable();
            if (drawable != null && drawable.getBitmap() != null) {
                shown++;
            }
        }
        return shown;
    }
}
