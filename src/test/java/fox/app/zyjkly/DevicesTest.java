/*
 * Drives the device plugin as a page would. call sends a device call with callback id cb, and use
 * works the screen the app opens through Start's helpers. answer polls the looper and
 * Start.evaluated until a callback script arrives. In these tests an answer's code is 0 on
 * success, 1 on a cancel and 2 on an error. Camera frames come from ShownCamera, fed a QR image,
 * and sound from the ShownMedia shadows; FailingRecorder replaces the recorder where a test needs
 * Android's failures. Covered are device config and mapping, camera, burst shots, temp files,
 * system camera, audio, video and write pad.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.TextView;

import fox.core.util.TempFileGenerator;
import fox.device.system.view.camera.CameraActivity;
import fox.device.system.view.camera.RecordActivity;
import fox.device.system.view.writepad.WritePadActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The "device" plugin: each test calls it as the page does, `device call [type, action, data]`,
 * and reads the answer {code, message, data}; the person uses the screens, the phone's camera
 * and sound as the start command's host actions do.
 */
@Config(shadows = {ShownCamera.class, ShownMedia.Player.class, ShownMedia.Recorder.class})
public class DevicesTest extends AppTest {

    // Matches only a callback for id cb with keepCallback false and any numeric status; the group
    // is the data argument, the quoted answer.
    private static final Pattern CALLBACK = Pattern.compile("window\\.fxBridge\\.callbackFromNative\\(false,\"cb\",\"\\d+\",(.*)\\)");

    // Scripts sent to the page; answer takes them from the front, one per call.
    private final List<String> scripts = new ArrayList<String>();

    // The launched activity; screens, permissions and clicks are all worked through it.
    private Activity main;

    /** A call answered at once: its {code, message, data}. */
    private JSONObject now(String action, String args) throws Exception {
        // The empty callback id makes the call answer at once; its data field holds code, message
        // and data.
        return new JSONObject(Start.exec("device", action, args, "", scripts)).getJSONObject("data");
    }

    private void call(String type, String action, String data) throws Exception {
        // The call's data goes in as a JSON string, the third element, not as a nested object.
        Start.exec("device", "call", new JSONArray().put(type).put(action).put(data).toString(), "cb", scripts);
    }

    /** The answer {code, message, data} of the call the page hears back from next, waiting up to 10 s. */
    private JSONObject answer() throws Exception {
        // Answers can come after work on other threads, so the wait runs on wall-clock time,
        // idling the looper each round.
        long end = System.currentTimeMillis() + 10000;
        while (scripts.isEmpty() && System.currentTimeMillis() < end) {
            Start.idle(scripts);
            // what a screen's end and the host's actions bring
            scripts.addAll(Start.evaluated);
            // Cleared once copied, so no script is counted twice.
            Start.evaluated.clear();
            // The short sleep gives other threads time between rounds.
            Thread.sleep(5);
        }
        assertFalse("no answer", scripts.isEmpty());
        String script = scripts.remove(0);
        // Anything other than a cb callback, such as an event script, fails the test here.
        assertTrue(CALLBACK.matcher(script).matches());
        return answerOf(script);
    }

    /** The data of a successful answer, a JSON object. */
    private JSONObject data() throws Exception {
        JSONObject answer = answer();
        assertEquals(answer.toString(), 0, answer.getInt("code"));
        // A successful answer's data is itself JSON text, parsed here.
        return new JSONObject(answer.getString("data"));
    }

    private void assertAnswer(int code, String message) throws Exception {
        JSONObject answer = answer();
        assertEquals(code, answer.getInt("code"));
        assertEquals(message, answer.getString("message"));
    }

    /** The screen the app opened, used and closed; null when it asked for none. */
    private Activity use(String... clicks) throws Exception {
        // The screen is taken before any click; each click names a view id, and "back" presses
        // back instead.
        Activity screen = Start.openScreen(main);
        for (String click : clicks) {
            if ("back".equals(click)) {
                Start.back(main);
            } else {
                // Start.click must report that it found the view.
                assertTrue(click, Start.click(main, click, -1));
            }
        }
        // Closed after the clicks, so a screen they finished hands its result back before answer
        // is read.
        Start.closeFinished(main);
        return screen;
    }

    private void launchShowingTheCamera() throws Exception {
        main = launch();
        // The camera is fed the QR image, which is where the pictures below come from.
        ShownCamera.show(ImageIO.read(getClass().getResource("/scanner/qr.png")));
    }

    private File file(String name) {
        return new File(main.getFilesDir(), name);
    }

    @Test
    public void deviceConfigNamesEachTypeAndTheMapPicksTheDevice() throws Exception {
        register("<extension point=\"fox.extension.device\">"
                + "<device type=\"camera\" devId=\"pad\" devName=\"签名\" class=\"fox.device.system.writepad.WritePadDevice\"/>"
                + "<device type=\"camera\" devId=\"bt\" devName=\"蓝牙\" class=\"fox.device.system.media.MediaDevice\" bluetoothName=\"PR\"/>"
                + "<device type=\"scale\" typeName=\"秤\" devId=\"s1\" devName=\"秤1\" class=\"fox.device.system.media.MediaDevice\"/>"
                + "</extension>");
        main = launch();
        // The mapping file is written after launch, in the files folder; getDeviceMap below shows
        // its audio entry.
        Files.write(file("device_mapping.properties").toPath(), "audio=system-audio\nvideo=other\n".getBytes("UTF-8"));

        JSONObject config = now("getDeviceConfig", "[]").getJSONObject("data");
        // Six types in all: camera, writepad and the registered scale among them, the rest built
        // in.
        assertEquals(6, config.length());
        assertEquals("相机", config.getJSONObject("camera").getString("typeName"));
        // The built-in system camera comes first, then the registered camera devices in the order
        // they were registered.
        assertEquals("[{\"devId\":\"system-camera\",\"devName\":\"相机\"},{\"devId\":\"pad\",\"devName\":\"签名\"},{\"devId\":\"bt\",\"devName\":\"蓝牙\"}]",
                config.getJSONObject("camera").getJSONArray("devices").toString());
        assertEquals("手写板", config.getJSONObject("writepad").getString("typeName"));
        assertEquals("秤", config.getJSONObject("scale").getString("typeName"));
        // The scale type, which brings its own typeName, is written to the custom type mapping
        // file.
        assertTrue(new String(Files.readAllBytes(file("devicetype_mapping_custom.properties").toPath()), "UTF-8").contains("scale="));

        // no device mapped: the one whose Bluetooth name a paired device's name starts with
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("PR-200");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // With a paired device whose name starts with "PR", the camera call is still expected to
        // answer code 2.
        call("camera", "back", "{}");
        assertAnswer(2, "unsupported device type:camera");

        // setDeviceMap takes one argument, the map as JSON text, hence the double escaping.
        assertEquals(0, now("setDeviceMap", "[\"{\\\"camera\\\":\\\"pad\\\",\\\"video\\\":\\\"system-video\\\"}\"]").getInt("code"));
        // the map file's entries, those set overriding them
        JSONObject map = now("getDeviceMap", "[]").getJSONObject("data");
        // Three keys: audio from the file, video overridden by the set map, camera added by it.
        assertEquals(3, map.length());
        assertEquals("system-audio", map.getString("audio"));
        assertEquals("pad", map.getString("camera"));
        assertEquals("system-video", map.getString("video"));
        call("camera", "back", "{}");
        // With camera mapped to pad, a camera call opens the write pad, and its cancel answers
        // code 1 with an empty message.
        assertTrue(use("tablet_cancel") instanceof WritePadActivity);
        assertAnswer(1, "");

        call("printer", "print", "{}");
        // printer is no registered type at all, which answers differently from an unsupported one.
        assertAnswer(2, "the device type[printer] no exist");
    }

    @Test
    public void cameraTakesThePictureAtItsSizeWithTheLocationAndBackCancels() throws Exception {
        launchShowingTheCamera();
        call("camera", "back", "{}");
        // Refusing the camera permission answers code 2 with the camera permission message.
        Start.answerPermission(main, false);
        assertAnswer(2, "无权限访问相机");

        call("camera", "back", "{\"path\":\"local://pics/a.jpg\",\"maxWidth\":640,\"location\":true,\"watermark\":true,\"locationTimeout\":10000}");
        Start.answerPermission(main, true);
        assertTrue(use("camera_iv_take") instanceof CameraActivity);
        // Location was asked for, so a second permission is granted before a position is
        // simulated.
        Start.answerPermission(main, true);
        Start.simulateLocation(30.5, 114.25);
        File picture = file("pics/a.jpg");
        assertEquals(picture.getAbsolutePath(), data().getString("path"));
        // the largest of the camera's sizes within 640 wide, 640x480, upright
        BufferedImage image = ImageIO.read(picture);
        // Width and height are swapped from the chosen 640x480 because the saved picture is
        // upright.
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
        float[] position = new float[2];
        // getLatLong fills latitude then longitude; both must match the simulated position within
        // 1e-4.
        assertTrue(new ExifInterface(picture.getAbsolutePath()).getLatLong(position));
        assertEquals(30.5, position[0], 1e-4);
        assertEquals(114.25, position[1], 1e-4);

        // a camera without a flash: the light stays off
        Camera camera = Camera.open(0);
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        // Released so the app can open the same camera, now with flash off only.
        camera.release();
        call("camera", "front", "{}");
        Activity screen = use("camera_tv_light", "back");
        // Tapping the light keeps the label at off, and back then cancels with code 1.
        assertEquals("闪光灯 关", ((TextView) screen.findViewById(fox.device.system.R.id.camera_tv_light)).getText().toString());
        assertAnswer(1, "");
    }

    @Test
    public void burstShotTakesUpToMaxNumOrUntilDoneAndAnswersBase64() throws Exception {
        launchShowingTheCamera();
        // Two paths are given and two taps made; each answer entry pairs a path with that file's
        // bytes in base64.
        call("camera", "back", "{\"mode\":\"burstShot\",\"maxNum\":5,\"base64\":true,\"pathList\":[\"local://b/1.jpg\",\"local://b/2.jpg\"]}");
        Start.answerPermission(main, true);
        use("camera_iv_take", "camera_iv_take");
        JSONArray shots = new JSONArray(answer().getString("data"));
        assertEquals(2, shots.length());
        for (int i = 0; i < 2; i++) {
            File shot = file("b/" + (i + 1) + ".jpg");
            assertEquals(shot.getAbsolutePath(), shots.getJSONObject(i).getString("path"));
            // base64Data must decode, with no line wraps, to exactly the saved file's bytes.
            assertArrayEquals(Files.readAllBytes(shot.toPath()), Base64.decode(shots.getJSONObject(i).getString("base64Data"), Base64.NO_WRAP));
        }

        call("camera", "back", "{\"mode\":\"burstShot\",\"maxNum\":3}");
        // One shot, then the count view ends the burst, so one picture of maxNum 3 is answered.
        use("camera_iv_take", "count");
        shots = new JSONArray(answer().getString("data"));
        assertEquals(1, shots.length());
        File shot = new File(shots.getJSONObject(0).getString("path"));
        // With no path list, shots go to device/camera in the external cache folder.
        assertEquals(new File(main.getExternalCacheDir(), "device/camera"), shot.getParentFile());
        assertTrue(shot.length() > 0);
    }

    /** What the call gives; it runs on a thread of its own and fails after 10 s. */
    private static File within10s(Callable<File> call) throws Exception {
        // The daemon thread lets a hung call fail by timeout without holding the JVM open.
        FutureTask<File> task = new FutureTask<File>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void tempFilesAreCreatedInTheFolderAndUnderTheNameAsked() throws Exception {
        main = launch();
        TempFileGenerator files = new TempFileGenerator("local://tmp", 3, new String[]{"local://shots"});
        // Given a folder, the circle file is named 1 plus the extension.
        assertEquals(file("other/1.jpeg"), files.createCircleTmpFile(file("other").getAbsolutePath(), "jpeg"));
        // Time-stamped files go into the listed folder, shots; two calls in a row must give
        // distinct files.
        File first = within10s(() -> files.createTimeStampTmpFile("jpeg"));
        File second = within10s(() -> files.createTimeStampTmpFile("jpeg"));
        assertEquals(file("shots"), first.getParentFile());
        assertTrue(first.isFile() && second.isFile() && !first.equals(second));

        // A path without extension gets ".jpeg" added; the file is created and the bare path is
        // not.
        File named = files.createTmpFile(file("named").getAbsolutePath(), "jpeg");
        assertEquals(file("named.jpeg"), named);
        assertTrue(named.isFile() && !file("named").exists());
        // Asking for the same name again must return the existing file, and not hang.
        assertEquals(named, within10s(() -> files.createTmpFile(file("named").getAbsolutePath(), "jpeg")));
    }

    @Test
    public void systemCameraWritesThePictureToThePathOrIsCancelled() throws Exception {
        launchShowingTheCamera();
        call("sys-camera", "", "{\"path\":\"local://sys/s.jpg\"}");
        Start.answerPermission(main, true);
        // capture true delivers a picture to the path asked; false below cancels, answering code
        // 1.
        assertTrue(Start.capture(main, true));
        File picture = file("sys/s.jpg");
        assertEquals(picture.getAbsolutePath(), data().getString("path"));
        assertEquals(600, ImageIO.read(picture).getWidth());

        call("sys-camera", "", "{}");
        assertTrue(Start.capture(main, false));
        assertAnswer(1, "");
    }

    @Test
    public void audioRecordsAndPlaysOneAtATime() throws Exception {
        main = launch();
        String path = file("rec/a.3gp").getAbsolutePath();
        call("audio", "startRecorder", "{\"path\":\"local://rec/a.3gp\"}");
        // one more while the system asks: Android answers it with no results, nothing granted
        call("audio", "startRecorder", "{}");
        // That second call fails before the first one's permission is granted.
        assertAnswer(2, "无权限录音");
        Start.answerPermission(main, true);
        call("audio", "startPlay", "{\"path\":\"local://rec/a.3gp\"}");
        // Playing while recording answers CANCEL, code 1.
        assertAnswer(1, "audio device is running");
        call("audio", "stopRecorder", "{}");
        // Stopping the recording answers with the file's path.
        assertEquals(path, data().getString("path"));

        call("audio", "startPlay", "{\"path\":\"local://rec/a.3gp\"}");
        Start.idle(scripts);
        // Playback answers only when it ends, so idling alone brings nothing.
        assertTrue(scripts.isEmpty());
        // end is expected to end one media run, after which the play call answers with its path.
        assertEquals(1, ShownMedia.end());
        assertEquals(path, data().getString("path"));
        call("audio", "startPlay", "{\"path\":\"local://rec/none.3gp\"}");
        // Playing a file that doesn't exist answers code 2.
        assertEquals(2, answer().getInt("code"));

        // a limit ends the recording as a stop does
        call("audio", "startRecorder", "{\"maxDuration\":1000}");
        // The limit is reached through end, as with playback above.
        assertEquals(1, ShownMedia.end());
        File recording = new File(data().getString("path"));
        // With no path, the recording goes to device/media in the external cache, as a .3gp file.
        assertEquals(new File(main.getExternalCacheDir(), "device/media"), recording.getParentFile());
        assertTrue(recording.getName().endsWith(".3gp"));
    }

    /**
     * Android's recorder where it fails, as ShownMedia's never does: prepare can't open a folder,
     * start fails while another recording holds the microphone, and stop fails before start or
     * before any sound came (the app's clock hasn't moved since start).
     */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShownMedia.Recorder {
        /**
         * -1 until start sets it; stop compares the current uptime with it.
         */
        private long started = -1;

        @Implementation
        protected void prepare() {
            // A folder as output gives Android's EISDIR message, which the test expects word for
            // word.
            if (new File(getOutputPath()).isDirectory()) {
                // raise lets this checked exception leave a method that declares none.
                FailingRecorder.<RuntimeException>raise(new FileNotFoundException(getOutputPath() + ": open failed: EISDIR (Is a directory)"));
            }
            super.prepare();
        }

        @Implementation
        protected void start() {
            // Any recorder already recording, including one the test makes itself, makes start
            // fail.
            for (ShownMedia.Recorder recorder : ShownMedia.recorders) {
                if (recorder.getState() == STATE_RECORDING) {
                    throw new RuntimeException("start failed.");
                }
            }
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            // Stopping without recording, or at the same uptime start saw, fails as Android's stop
            // does.
            if (getState() != STATE_RECORDING || SystemClock.uptimeMillis() == started) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }

        /** Throws the IOException Android's prepare throws, which the shadow's prepare doesn't declare. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable e) throws T {
            // The unchecked cast lets the caller choose T as RuntimeException, so no throws clause
            // is needed.
            throw (T) e;
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void aRecordingThatFailsAnswersAnErrorAndLeavesTheDeviceFree() throws Exception {
        main = launch();
        // free: a missing file's play fails (busy answers CANCEL, 1)
        String missing = "{\"path\":\"local://rec/none.3gp\"}";
        // The rec folder is made first so that recording into it fails in prepare.
        assertTrue(file("rec").mkdirs());
        call("audio", "startRecorder", "{\"path\":\"local://rec\"}");
        Start.answerPermission(main, true);
        assertAnswer(2, file("rec").getAbsolutePath() + ": open failed: EISDIR (Is a directory)");
        call("audio", "startPlay", missing);
        // Code 2 here, not the busy code 1, shows the failed recording freed the device.
        assertEquals(2, answer().getInt("code"));

        // stopped at once, before any sound came
        call("audio", "startRecorder", "{}");
        call("audio", "stopRecorder", "{}");
        assertAnswer(2, "stop failed.");
        call("audio", "startPlay", missing);
        assertEquals(2, answer().getInt("code"));

        // another app records
        MediaRecorder other = new MediaRecorder();
        // Started outside the app, this recorder holds the microphone, so the app's start fails.
        other.start();
        call("audio", "startRecorder", "{}");
        assertAnswer(2, "start failed.");
        call("audio", "startPlay", missing);
        assertEquals(2, answer().getInt("code"));
        other.release();
    }

    @Test
    public void videoRecordsAtTheQualityAskedForAndBackCancels() throws Exception {
        main = launch();
        // Quality 9 is above the highest level the app names, so it is clamped.
        call("video", "startRecorder", "{\"path\":\"local://v/v.mp4\",\"quality\":9}");
        Start.answerPermission(main, true);
        Activity screen = Start.openScreen(main);
        assertTrue(screen instanceof RecordActivity);
        // The first tap on start begins recording; the last recorder made is the app's.
        Start.click(main, "start", -1);
        // above 8 is QUALITY_HIGH (1)
        ShownMedia.Recorder recorder = ShownMedia.recorders.get(ShownMedia.recorders.size() - 1);
        // 1920 is the width expected at QUALITY_HIGH, and the output is the path asked for.
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(file("v/v.mp4").getAbsolutePath(), recorder.getOutputPath());
        // Tapping start again ends the recording; the answer carries the output path.
        use("start");
        assertEquals(file("v/v.mp4").getAbsolutePath(), data().getString("path"));

        call("video", "startRecorder", "{}");
        use("back");
        assertAnswer(1, "");
    }

    @Test
    public void writePadSavesThePictureOrCancels() throws Exception {
        main = launch();
        call("writepad", "", "{\"path\":\"local://sign/s.png\"}");
        Activity pad = Start.openScreen(main);
        // The pad view's width is read before any tap, to compare with the saved picture.
        int width = pad.findViewById(fox.device.system.R.id.tablet_view).getWidth();
        // Clear, then ok, saves the pad; this answer's data is the path text itself, not a JSON
        // object.
        use("tablet_clear", "tablet_ok");
        JSONObject answer = answer();
        File picture = file("sign/s.png");
        assertEquals(picture.getAbsolutePath(), answer.getString("data"));
        assertEquals(width, ImageIO.read(picture).getWidth());

        call("writepad", "", "{}");
        use("tablet_cancel");
        assertAnswer(1, "");

        // the path names a folder: the picture can't be written there
        call("writepad", "", "{\"path\":\"local://sign\"}");
        use("tablet_ok");
        // The error message is that of the failed file write, naming the folder.
        assertAnswer(2, file("sign").getAbsolutePath() + " (Is a directory)");
    }
}
