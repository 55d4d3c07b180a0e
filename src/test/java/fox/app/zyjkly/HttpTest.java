/*
 * Tests the "http" and "session" plugins, and the HttpRequester, Trigger and LoadingDialog
 * helpers, against a FileServiceServer that each test starts fresh and stops afterwards. The echo
 * service sends a request back as JSON, and the served folder stands for the server's files. Calls
 * that answer at once are read through call. Transfers with progress and message polling collect
 * the scripts evaluated into the page, and runUntil pumps the app with Start.idleFor until a
 * marker text appears or time runs out. Tests that change the configuration, the session or the
 * SecurityManager singleton put them back in finally blocks.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import fox.core.comm.Session;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.comm.SessionManager;
import fox.core.loading.LoadingDialog;
import fox.core.preference.ConfigPreference;
import fox.core.security.SecKeyPair;
import fox.core.security.SecurityManager;
import fox.core.util.ByteUtil;
import fox.core.util.http.Trigger;
import fox.server.FileServiceServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

/**
 * The "http" and "session" plugins against the stand-in file-service server, started here on
 * 127.0.0.1 with a free port over a temporary folder.
 */
public class HttpTest extends AppTest {

    /**
     * The rule removes the served folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServiceServer server;
    private File served;
    private String base;

    @Before
    public void startServer() throws Exception {
        served = folder.newFolder("served");
        // Port 0 lets the system pick any free port. getBase gives the address that every call
        // below starts from.
        server = new FileServiceServer(0, served);
        base = server.getBase();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The plugin's answer, {code, message, data}. */
    private static JSONObject call(String service, String action, String args) throws Exception {
        // data may be an object or a string holding JSON, and both become a JSONObject. Any other
        // text would make the JSONObject constructor throw.
        Object data = new JSONObject(Start.exec(service, action, args, "", new ArrayList<String>())).get("data");
        return data instanceof JSONObject ? (JSONObject) data : new JSONObject(data.toString());
    }

    /** Makes an asynchronous call and runs the app until its last callback (keepCallback false) came. */
    private static List<String> callBack(String service, String action, String args, String callbackId) throws Exception {
        // Returns every collected script, so progress messages can be counted afterwards.
        List<String> scripts = new ArrayList<String>();
        Start.exec(service, action, args, callbackId, scripts);
        runUntil(scripts, "(false,\"" + callbackId + "\"");
        return scripts;
    }

    /** Runs the app until a script evaluated into the page holds the text, for 20 s at most. */
    private static void runUntil(List<String> scripts, String text) throws Exception {
        // Nothing fails on timeout here; the assertions that follow catch a missing text. Each
        // turn runs the app for 20 ms and collects the scripts it evaluated.
        long end = System.currentTimeMillis() + 20000;
        while (!joined(scripts).contains(text) && System.currentTimeMillis() < end) {
            Start.idleFor(20, scripts);
        }
    }

    /** The app's configuration file, read anew. */
    private static void configure(Activity activity, String text) throws Exception {
        write(new File(activity.getFilesDir(), "configuration.properties"), text.getBytes("UTF-8"));
        // reset makes the next read see the new text. An empty text, as used in the finally
        // blocks, leaves no settings at all.
        ConfigPreference.getInstance().reset();
    }

    private static String joined(List<String> scripts) {
        return String.join("\n", scripts);
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so a match at the very end counts: "a,b,"
        // split on "," gives 3 pieces, so 2 matches. Pattern.quote makes the part literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeding with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    private static String quote(String text) {
        return JSONObject.quote(text);
    }

    @Test
    public void requestPostsTheFormOrRawBodyAndAnswersTheStatus() throws Exception {
        launch();
        String form = "{\"Content-Type\":\"application/x-www-form-urlencoded\"}";

        // The form header makes the body form-encoded, so the space in "1 2" is sent as "+". The
        // answer's data is the echo of the request.
        JSONObject ok = call("http", "request", "[" + quote(base + "/") + ",\"echo\",{\"a\":\"1 2\"}," + form + ",{}]");
        assertEquals(ok.toString(), 0, ok.getInt("code"));
        JSONObject echo = new JSONObject(ok.getString("data"));
        assertEquals("a=1+2", echo.getString("body"));
        assertEquals("echo", echo.getString("service"));

        // An empty form gives an empty body; it works on base with or without the trailing slash.
        JSONObject empty = new JSONObject(call("http", "request", "[" + quote(base) + ",\"echo\",{}," + form + ",{}]").getString("data"));
        assertEquals("", empty.getString("body"));

        // The Fox-Echo-Status header makes echo answer 503, and processData false sends the string
        // as it is. A non-success status becomes the code, and the echoed body becomes the
        // message.
        JSONObject refused = call("http", "request", "[" + quote(base) + ",\"echo\",\"raw text\",{\"Fox-Echo-Status\":\"503\"},{\"processData\":false}]");
        assertEquals(503, refused.getInt("code"));
        assertEquals("raw text", new JSONObject(refused.getString("message")).getString("body"));

        // A socket is opened and closed to get a port nobody listens on. Failing to connect gives
        // code 1.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String nobody = "http://127.0.0.1:" + closed.getLocalPort();
        assertEquals(1, call("http", "request", "[" + quote(nobody) + ",\"echo\",{}," + form + ",{}]").getInt("code"));
    }

    @Test
    public void aRepliedSessionIsSharedAndItsIdCanBeChanged() throws Exception {
        launch();
        // With the session removed, the first request carries no fox-session header. A session
        // with a 36-character id still exists afterwards.
        SessionManager.getInstance().remove();
        String form = "{\"Content-Type\":\"application/x-www-form-urlencoded\"}";

        JSONObject first = new JSONObject(call("http", "request", "[" + quote(base) + ",\"echo\",{}," + form + ",{}]").getString("data"));
        assertFalse(first.getJSONObject("headers").has("fox-session"));
        String id = new JSONObject(Start.exec("session", "getId", "[]", "", new ArrayList<String>())).getString("data");
        assertEquals(36, id.length());

        // After setId, the next request sends fox-session "mine", and the stored session has that
        // id.
        Start.exec("session", "setId", "[\"mine\"]", "", new ArrayList<String>());
        JSONObject next = new JSONObject(call("http", "request", "[" + quote(base) + ",\"echo\",{}," + form + ",{}]").getString("data"));
        assertEquals("mine", next.getJSONObject("headers").getString("fox-session"));
        assertEquals("mine", SessionManager.getInstance().get().getId());
    }

    @Test
    public void uploadsArriveAndABreakpointUploadResumesFromItsRecord() throws Exception {
        Activity activity = launch();
        File files = activity.getFilesDir();
        write(new File(files, "up/a.txt"), "hello upload".getBytes("UTF-8"));
        write(new File(files, "up/sub/b.txt"), "b".getBytes("UTF-8"));

        // The file lands under the target folder "in" with its own name; a missing source gives
        // code 2.
        assertEquals(0, call("http", "upload", "[" + quote(base) + ",\"in\",\"\",\"local://up/a.txt\",{}]").getInt("code"));
        assertEquals("hello upload", new String(Files.readAllBytes(new File(served, "in/a.txt").toPath()), "UTF-8"));
        assertEquals(2, call("http", "upload", "[" + quote(base) + ",\"in\",\"\",\"local://up/none.txt\",{}]").getInt("code"));

        // A folder sent by directUpload arrives as up.zip under savePath, with entry names
        // relative to the folder. The local zip must be gone afterwards.
        JSONObject direct = call("http", "directUpload", "[" + quote(base + "/services/fileService") + ",\"local://up\",{},{\"savePath\":\"zips\"}]");
        assertEquals(0, direct.getInt("code"));
        ZipFile zip = new ZipFile(new File(served, "zips/up.zip"));
        assertTrue(zip.getEntry("sub/b.txt") != null && zip.getEntry("a.txt") != null);
        zip.close();
        assertFalse(new File(files, "up.zip").exists());

        // an earlier try sent the first of three 2 KB pages and recorded it
        byte[] data = random(5000);
        write(new File(files, "big.bin"), data);
        write(new File(served, "parts/big.bin"), Arrays.copyOf(data, 2048));
        // The record is 15 bytes: the total size as 8 bytes, the page size as 4 bytes, then one
        // byte per page. 5000 bytes in 2048-byte pages make 3 pages (2048, 2048, 904), so bytes 12
        // to 14 are the page flags, and 1 marks the first page as sent.
        byte[] record = new byte[15];
        System.arraycopy(ByteUtil.long2byteArray(5000), 0, record, 0, 8);
        System.arraycopy(ByteUtil.int2byteArray(2048), 0, record, 8, 4);
        record[12] = 1;
        write(new File(files, "big.bin.pagerecord"), record);

        // "2" is the page size in KB. Only the two unsent pages are uploaded, so "uploading"
        // appears twice before the final callback with code "0". The server file must then equal
        // the whole data, and the record must be deleted.
        String scripts = joined(callBack("http", "breakpointUpload", "[" + quote(base) + ",\"parts\",\"big.bin\",\"local://big.bin\",\"2\",{}]", "up1"));
        assertEquals(2, count(scripts, "uploading"));
        assertTrue(scripts, scripts.contains("(false,\"up1\",\"0\""));
        assertArrayEquals(data, Files.readAllBytes(new File(served, "parts/big.bin").toPath()));
        assertFalse(new File(files, "big.bin.pagerecord").exists());
    }

    /** SecurityManager reads its scopes once: this test makes another and puts the first back afterwards. */
    @Test
    public void directUploadEncryptsItsFormValuesWithTheSessionKey() throws Exception {
        Activity activity = launch();
        // The scope must be set before the new SecurityManager is made, since it reads its scopes
        // once.
        configure(activity, "security/scopes = [http]\n");
        Field instance = SecurityManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object before = SecurityManager.getInstance();
        Constructor<SecurityManager> make = SecurityManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        // The fresh instance replaces the singleton through its private field; before holds the
        // original for the finally block.
        instance.set(null, make.newInstance());
        Session session = new Session();
        session.setId("s1");
        // The session gets key pair p1 with a fixed 16-byte key; the same pair decrypts the result
        // below.
        SecKeyPair pair = new SecKeyPair("p1", ByteUtil.hex2Bytes("00112233445566778899aabbccddeeff"));
        session.setSecKeyPair(pair);
        SessionManager.getInstance().put(session);
        try {
            write(new File(activity.getFilesDir(), "a.txt"), "a".getBytes("UTF-8"));
            JSONObject up = call("http", "directUpload", "[" + quote(base + "/services/fileService") + ",\"local://a.txt\",{},{\"savePath\":\"plain\"}]");
            assertEquals(up.toString(), 0, up.getInt("code"));

            File[] saved = served.listFiles();
            assertEquals(1, saved.length);
            // The savePath form value travels encrypted, so the single saved entry is named by the
            // hex of its ciphertext, which decrypts to "plain".
            assertNotEquals("plain", saved[0].getName());
            byte[] plain = SecurityManager.getInstance().getCipher(pair).decrypt(ByteUtil.hex2Bytes(saved[0].getName()));
            assertEquals("plain", new String(plain, "UTF-8"));
        } finally {
            configure(activity, "");
            instance.set(null, before);
            SessionManager.getInstance().remove();
        }
    }

    @Test
    public void downloadsArriveCheckedAndAnUnchangedFileIsNotFetchedAgain() throws Exception {
        Activity activity = launch();
        File files = activity.getFilesDir();
        write(new File(served, "docs/a.txt"), "hello download".getBytes("UTF-8"));
        write(new File(served, "docs/sub/b.txt"), "b".getBytes("UTF-8"));
        byte[] big = random(5000);
        write(new File(served, "docs/big.bin"), big);

        assertEquals(0, call("http", "download", "[" + quote(base) + ",\"docs/a.txt\",\"local://dl/a.txt\",{}]").getInt("code"));
        File a = new File(files, "dl/a.txt");
        assertEquals("hello download", new String(Files.readAllBytes(a.toPath()), "UTF-8"));
        // The timestamp is moved after the first download. The repeat download still answers 0,
        // but it must leave the file untouched, and so its timestamp as well.
        a.setLastModified(1000000L);
        assertEquals(0, call("http", "download", "[" + quote(base) + ",\"docs/a.txt\",\"local://dl/a.txt\",{}]").getInt("code"));
        assertEquals(1000000L, a.lastModified());
        JSONObject missing = call("http", "download", "[" + quote(base) + ",\"docs/none.txt\",\"local://dl/none.txt\",{}]");
        assertEquals(2, missing.getInt("code"));
        // A missing file fails with code 2, and the HTTP 404 status appears in the message.
        assertTrue(missing.getString("message"), missing.getString("message").contains("404"));

        // directDownload names the server file through the form fields app and path, and saves to
        // the cache folder. A missing path gives code 2.
        assertEquals(0, call("http", "directDownload", "[" + quote(base + "/services/fileService")
                + ",\"localCache://d/b.txt\",{},{\"app\":\"downloadFile\",\"path\":\"docs/sub/b.txt\"}]").getInt("code"));
        assertEquals("b", new String(Files.readAllBytes(new File(activity.getCacheDir(), "d/b.txt").toPath()), "UTF-8"));
        assertEquals(2, call("http", "directDownload", "[" + quote(base + "/services/fileService")
                + ",\"localCache://d/n.txt\",{},{\"app\":\"downloadFile\",\"path\":\"docs/none.txt\"}]").getInt("code"));

        // 5000 bytes in 2 KB pages is three pages, so "downloading" appears three times. The file
        // must match, and no record may be left.
        String scripts = joined(callBack("http", "breakpointDownload", "[" + quote(base) + ",\"docs/big.bin\",\"local://bd/big.bin\",\"2\",{}]", "dl1"));
        assertEquals(3, count(scripts, "downloading"));
        assertArrayEquals(big, Files.readAllBytes(new File(files, "bd/big.bin").toPath()));
        assertFalse(new File(files, "bd/big.bin.pagerecord").exists());

        // The named folder sub is fetched with its content, while big.bin, which was not named, is
        // not.
        assertEquals(0, call("http", "batchDownload", "[" + quote(base) + ",\"docs\",[\"a.txt\",\"sub\"],\"local://batch\",{}]").getInt("code"));
        assertEquals("hello download", new String(Files.readAllBytes(new File(files, "batch/a.txt").toPath()), "UTF-8"));
        assertEquals("b", new String(Files.readAllBytes(new File(files, "batch/sub/b.txt").toPath()), "UTF-8"));
        assertFalse(new File(files, "batch/big.bin").exists());
    }

    @Test
    public void messagePollingDeliversQueuedMessagesUntilUnregistered() throws Exception {
        launch();
        write(new File(served, "messages/k1/1.txt"), "first".getBytes("UTF-8"));
        write(new File(served, "messages/k1/2.txt"), "second".getBytes("UTF-8"));

        List<String> scripts = new ArrayList<String>();
        // Polls key k1 with 100 as the last argument. The "#info" message must come first, then
        // the queued messages in file order.
        Start.exec("http", "registerMessageService", "[" + quote(base) + ",\"k1\",100]", "m1", scripts);
        runUntil(scripts, "second");
        String text = joined(scripts);
        assertTrue(text, text.indexOf("#info") < text.indexOf("first") && text.indexOf("first") < text.indexOf("second"));
        // The id from getMessageServiceId must be non-empty and must appear in the delivered
        // scripts.
        String id = new JSONObject(Start.exec("http", "getMessageServiceId", "[\"k1\"]", "", scripts)).getString("data");
        assertTrue(text, id.length() > 0 && text.contains(id));

        // After unregistering, a new message is neither delivered nor fetched, so its file stays
        // on the server.
        Start.exec("http", "unRegisterMessageService", "[\"k1\"]", "", scripts);
        write(new File(served, "messages/k1/3.txt"), "third".getBytes("UTF-8"));
        Start.idleFor(400, scripts);
        assertFalse(joined(scripts).contains("third"));
        assertTrue(new File(served, "messages/k1/3.txt").exists());
    }

    @Test
    public void aBatchDownloadAsksTheFileServiceItIsGiven() throws Exception {
        Activity activity = launch();
        write(new File(served, "docs/a.txt"), "a".getBytes("UTF-8"));

        // The fileService option chooses which server service answers the batch.
        assertEquals(0, call("http", "batchDownload", "[" + quote(base) + ",\"docs\",[\"a.txt\"],\"local://b1\",{\"fileService\":\"publicity/fileService\"}]").getInt("code"));
        assertTrue(new File(activity.getFilesDir(), "b1/a.txt").isFile());
        // a service of the server that is no file service
        assertEquals(2, call("http", "batchDownload", "[" + quote(base) + ",\"docs\",[\"a.txt\"],\"local://b2\",{\"fileService\":\"services/other\"}]").getInt("code"));
        assertFalse(new File(activity.getFilesDir(), "b2/a.txt").exists());
    }

    @Test
    public void registeringAKeyAgainStopsItsEarlierPolling() throws Exception {
        launch();
        List<String> scripts = new ArrayList<String>();
        // k1 is registered twice, and a single unregister follows. No polling may be left
        // afterwards, so the second registration must have stopped the first.
        Start.exec("http", "registerMessageService", "[" + quote(base) + ",\"k1\",100]", "m1", scripts);
        Start.exec("http", "registerMessageService", "[" + quote(base) + ",\"k1\",100]", "m2", scripts);
        runUntil(scripts, "#info");

        Start.exec("http", "unRegisterMessageService", "[\"k1\"]", "", scripts);
        write(new File(served, "messages/k1/1.txt"), "first".getBytes("UTF-8"));
        Start.idleFor(400, scripts);
        assertFalse(joined(scripts).contains("first"));
        assertTrue(new File(served, "messages/k1/1.txt").exists());
    }

    @Test
    public void coverShowsTheLoadingDialogAndTheRecorderKeepsEachCall() throws Exception {
        Activity activity = launch();
        configure(activity, "recorder/enabled = true\n");

        // cover shows the loading dialog for the call. It is already hidden once call returns.
        call("http", "request", "[" + quote(base) + ",\"log/in\",{\"a\":\"1\"},{\"Content-Type\":\"application/x-www-form-urlencoded\"},{\"cover\":true,\"recorderModel\":true}]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoadingDialog);
        assertFalse(dialog.isShowing());

        // The dialog counts its opens: two opens and one close leave it showing, and the second
        // close hides it. idle runs the work that close posts.
        LoadingDialog.open();
        LoadingDialog.open();
        LoadingDialog.close();
        Start.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LoadingDialog.close();
        Start.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Sorted by path, the request record comes first and holds the form as a map. The service
        // "log/in" appears with a dot in both names, and the response record holds the JSON answer
        // with code 0.
        File[] records = new File(activity.getExternalCacheDir(), "recorder").listFiles();
        Arrays.sort(records);
        assertEquals(2, records.length);
        assertTrue(records[0].getName().endsWith("_log.in_request.txt"));
        assertEquals("{a=1}", new String(Files.readAllBytes(records[0].toPath()), "UTF-8"));
        assertTrue(records[1].getName().endsWith("_log.in_response.txt"));
        assertEquals(0, new JSONObject(new String(Files.readAllBytes(records[1].toPath()), "UTF-8")).getInt("code"));
    }

    @Test
    public void aGetFormFollowsTheQueryTheUrlHas() throws Exception {
        launch();
        write(new File(served, "docs/a.txt"), "hello".getBytes("UTF-8"));
        // The URL already carries a query, so the "path" parameter must be added to it. getSize of
        // the 5-byte "hello" answers "5".
        HttpResponse size = HttpRequester.get(base + "/services/fileService?app=getSize", null,
                Collections.singletonMap("path", "docs/a.txt"), "UTF-8", 5000);
        assertEquals(new String(size.data, "UTF-8"), 200, size.code);
        assertEquals("5", new String(size.data, "UTF-8"));
    }

    @Test
    public void aPageTheServerDoesNotAcceptFailsTheBreakpointUpload() throws Exception {
        Activity activity = launch();
        File big = new File(activity.getFilesDir(), "big.bin");
        write(big, random(5000));
        // the echo service answers each page with what it received, not true
        assertFalse(HttpRequester.breakpointUpload(base, "services/echo", "parts", "big.bin", big, 5000, 2, null));
        assertTrue(new File(activity.getFilesDir(), "big.bin.pagerecord").exists());
    }

    @Test
    public void theHeadsEndIsFoundAcrossPartlyFilledReads() throws Exception {
        Trigger end = new Trigger(Trigger.HEADER_SPLITOR);
        // One buffer is reused for both reads, so the trigger must remember what it matched
        // between calls.
        byte[] buffer = new byte[16];
        System.arraycopy("ok\r\n".getBytes("UTF-8"), 0, buffer, 0, 4);
        // The first read holds only part of the marker, so -1 (not found yet) is expected.
        assertEquals(-1, end.trigger(buffer, 0, 4));
        System.arraycopy("\r\nbody".getBytes("UTF-8"), 0, buffer, 0, 6);
        // The second read completes the marker near its start, and the expected offset is 1.
        assertEquals(1, end.trigger(buffer, 0, 6));
    }
}
