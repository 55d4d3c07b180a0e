/*
 * Robolectric tests of the scanner screens the page opens through the native call action, with
 * ShownCamera standing in for the camera. Most tests launch the app, send a call over the bridge,
 * grant or refuse the camera permission, show the camera a picture, and then read the single
 * answer evaluated back into the page. Other tests call the picture compressor, the card-corner
 * model and the native straightening routine directly. Those tests use synthetic cards drawn by
 * card and inside.
 */
package fox.app.zyjkly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.meldenix.ailab.docscanner.R;
import com.meldenix.ailab.docscanner.function.HedTFLite;
import com.meldenix.ailab.docscanner.function.RectInfo;
import com.meldenix.ailab.docscanner.helper.ScannerHelper;
import com.meldenix.ailab.docscanner.jni.JNIUtil;
import com.meldenix.ailab.docscanner.utils.BitmapUtils;
import com.meldenix.ailab.docscanner.view.HollowView;

import fox.core.ext.cmbocr.ScannerLocalActivity;
import fox.core.ext.codescanner.CodeScannerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ShownCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannersTest extends AppTest {

    private static void call(String action, String message, String callbackId) throws Exception {
        // Builds the bridge argument array ["action","message"], backslash-escaping quotes in the
        // message so it stays one JSON string; for example {"type":"1"} arrives as a single string
        // argument.
        Start.exec("native", "call", "[\"" + action + "\",\"" + message.replace("\"", "\\\"") + "\"]", callbackId, new ArrayList<String>());
    }

    /** The one answer the page got since, for that callback: the native's {code, message, data}. */
    private static JSONObject answer(String callbackId) throws Exception {
        // Pending work runs first so the answer has been evaluated; exactly one evaluated script
        // must be waiting, and removing it leaves the list empty for the next check.
        Start.idle();
        assertEquals(Start.evaluated.toString(), 1, Start.evaluated.size());
        String js = Start.evaluated.remove(0);
        // Only a script addressed to this callback id is accepted; answerOf then parses the rest
        // into the JSON answer.
        assertTrue(js, js.startsWith("window.fxBridge.callbackFromNative(false,\"" + callbackId + "\","));
        return answerOf(js);
    }

    @Test
    public void codeScannerAnswersTheCodeItsCameraSees() throws Exception {
        Activity main = launch();
        call("codeScanner", "{\"type\":\"1\"}", "cb1");
        // The permission prompt comes before the scanner screen, so granting it is what lets
        // openScreen find a CodeScannerActivity.
        Start.answerPermission(main, true);
        assertTrue(Start.openScreen(main) instanceof CodeScannerActivity);

        ShownCamera.show(ImageIO.read(getClass().getResource("/scanner/qr.png")));
        // run feeds preview frames until the scanner stops previewing; closeFinished then closes
        // the finished screen so its result reaches main.
        ShownCamera.run();
        Start.closeFinished(main);

        JSONObject answer = answer("cb1");
        assertEquals(0, answer.getInt("code"));
        assertEquals("https://example.org/zyjkly?id=42", answer.getString("data"));
    }

    @Test
    public void codeScannerCancelsOnBackAndErrsWithoutTheCamera() throws Exception {
        Activity main = launch();
        call("codeScanner", "{}", "cb1");
        // A refused permission is answered at once with the error message checked below.
        Start.answerPermission(main, false);
        assertEquals("无权限访问相机", answer("cb1").getString("message"));

        call("codeScanner", "{}", "cb2");
        Start.answerPermission(main, true);
        Start.openScreen(main);
        ShownCamera.show(ImageIO.read(getClass().getResource("/scanner/card.png")));
        ShownCamera.run();
        // The card picture holds no code, so backing out after its frames ends the scan with the
        // no-result message.
        Start.back(main);
        Start.closeFinished(main);
        assertEquals("未识别出结果", answer("cb2").getString("message"));
    }

    @Test
    public void cardScannerIsRefusedWithoutLicenceAndBehindItAnswersFailureOnBack() throws Exception {
        Activity main = launch();
        call("cmbOcr", "{}", "cb1");
        // The licence check fails here, so the call only shows a toast and starts no activity; the
        // callback stays open until the screen opened below answers it.
        assertEquals("绑定包名错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        // The false flag opens the card scanner rather than the local one, so its frame view can
        // be inspected.
        Activity scanner = Start.openScanner(main, false);
        Start.answerPermission(scanner, true);
        HollowView frame = (HollowView) scanner.findViewById(R.id.hollow_view);
        assertEquals(HollowView.VERTICAL, frame.getOrientation());
        assertEquals(HollowView.DRAW_TYPE_ROUND_RECT, frame.getDrawStyle());
        Start.back(main);

        // The card scanner's result is itself a JSON string inside data; after back, it carries
        // code 1 and empty image fields.
        JSONObject answer = new JSONObject(answer("cb1").getString("data"));
        assertEquals(1, answer.getInt("code"));
        assertEquals("识别失败", answer.getString("message"));
        assertEquals("", answer.getString("image"));
        assertEquals("", answer.getString("imageSource"));
    }

    @Test
    public void localScannerIsRefusedByItsStartAndBehindItShowsThePlainFrame() throws Exception {
        Activity main = launch();
        ScannerHelper.ScannerParam param = ScannerHelper.with(null);
        ScannerLocalActivity.startThis(main, param);
        assertEquals("绑定包名错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());

        call("cmbOcr", "{}", "cb1");
        Activity scanner = Start.openScanner(main, true);
        Start.answerPermission(scanner, true);
        HollowView frame = (HollowView) scanner.findViewById(R.id.hollow_view);
        // The local scanner draws a plain rectangle, where the card scanner drew a rounded one.
        assertEquals(HollowView.DRAW_TYPE_RECT, frame.getDrawStyle());
        Start.back(main);

        assertEquals(1, new JSONObject(answer("cb1").getString("data")).getInt("code"));
    }

    @Test
    public void cardScannersAnswerOnlyTheBackPressedWhileClosingAfterAScan() throws Exception {
        Activity main = launch();
        // The same flow runs once for the card scanner and once for the local scanner, on the same
        // main screen.
        for (boolean local : new boolean[] {false, true}) {
            call("cmbOcr", "{}", "cb1");
            Start.answerPermission(Start.openScanner(main, local), true);
            ShownCamera.show(ImageIO.read(getClass().getResource("/scanner/card.png")));
            // frames until the card is read: the preview stops, and the screen closes a second later
            for (int tick = 0; tick < 100 && ShownCamera.previewing(); tick++) {
                Thread.sleep(100);
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                Start.idle();
                ShownCamera.frame();
            }
            assertFalse(ShownCamera.previewing());
            Thread.sleep(100);
            // Back is pressed after the read but before the one-second close; advancing 2 s lets
            // that close run, and answer still insists on a single answer with code 1.
            Start.back(main);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            Start.closeFinished(main);
            assertEquals(1, new JSONObject(answer("cb1").getString("data")).getInt("code"));
        }
    }

    @Test
    public void aPictureIsCompressedToTheSizeAsked() {
        int[] noise = new int[400 * 400];
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            // Full alpha with random colour channels gives noise that hardly compresses, so the
            // size limit is met only if the compressor actually reduces the picture.
            noise[i] = 0xff000000 | random.nextInt();
        }
        Bitmap picture = Bitmap.createBitmap(noise, 400, 400, Bitmap.Config.ARGB_8888);
        // Integer division makes any length up to 205,823 bytes (201 * 1024 - 1) count as 200 KB.
        assertTrue(BitmapUtils.compressImageBytePNG(picture, 200).length / 1024 <= 200);
    }

    /** A 160 x 192 model input (scale 1) or its crop at twice the size (scale 2): a card, left half red, right half blue. */
    private static int[] card(float[] corners, int scale) {
        int w = 160 * scale;
        int h = 192 * scale;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // middle is the mean x of the four corners in output pixels; for the corners used
                // below, (30+128+124+26)/4 = 77, which becomes x = 154 at scale 2.
                float middle = (corners[0] + corners[2] + corners[4] + corners[6]) / 4 * scale;
                // Each pixel is tested at its model-input coordinate x/scale, so both scales draw
                // the same card: dark grey outside it, red left of middle, blue otherwise.
                pixels[y * w + x] = !inside(corners, x / (float) scale, y / (float) scale) ? 0xff3c3c3c
                        : x < middle ? 0xffe03020 : 0xff2030e0;
            }
        }
        return pixels;
    }

    /** Inside the convex quadrilateral (clockwise corners). */
    private static boolean inside(float[] c, float x, float y) {
        // For each edge a to b, the cross product (b-a)x(p-a) must not be negative in y-down
        // screen coordinates. For edge (30,20)->(128,26) and point (77,96), it is 98*76 - 6*47 =
        // 7166. Points on an edge count as inside.
        for (int i = 0; i < 8; i += 2) {
            float ax = c[i];
            float ay = c[i + 1];
            // The modulo wraps the last corner's edge back to the first corner.
            float bx = c[(i + 2) % 8];
            float by = c[(i + 3) % 8];
            if ((bx - ax) * (y - ay) - (by - ay) * (x - ax) < 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void cardCornersAreFoundAndTheCardStraightened() throws Exception {
        launch();
        HedTFLite model = HedTFLite.create(main().getAssets());
        assertNotNull(model);
        // The corners are x,y pairs, clockwise from top-left, within the 160 x 192 model input.
        float[] corners = {30, 20, 128, 26, 124, 172, 26, 166};

        RectInfo rect = model.recognizeImage(Bitmap.createBitmap(card(corners, 1), 160, 192, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 8; i++) {
            // Each recognised coordinate may differ from the drawn one by up to 3 pixels.
            assertEquals("corner coordinate " + i, corners[i], rect.rect[i], 3f);
        }
        int[] plain = new int[160 * 192];
        Arrays.fill(plain, 0xff808080);
        // A uniform grey image holds no card, and recognizeImage answers null for it.
        assertNull(model.recognizeImage(Bitmap.createBitmap(plain, 160, 192, Bitmap.Config.ARGB_8888)));

        int[] crop = card(corners, 2);
        // ARGB ints are packed into BGR bytes: the low byte is blue, then green, then red, and
        // alpha is dropped.
        byte[] bgr = new byte[crop.length * 3];
        for (int i = 0; i < crop.length; i++) {
            bgr[i * 3] = (byte) crop[i];
            bgr[i * 3 + 1] = (byte) (crop[i] >> 8);
            bgr[i * 3 + 2] = (byte) (crop[i] >> 16);
        }
        byte[] straight = new byte[100 * 150 * 3];
        // The call gets the 320 x 384 crop, the corners found in 160 x 192 input coordinates
        // together with that size, and a 100 x 150 output buffer.
        JNIUtil.getArrayToMat(bgr, 320, 384, rect.rect, 160, 192, straight, 100, 150);
        for (int y = 10; y < 140; y += 10) {
            // In BGR, offset +2 is red and offset +0 is blue; column 25 lies in the left half and
            // column 75 in the right, and each must read 0xe0 within 8.
            assertEquals("left half is red at row " + y, 0xe0, straight[(y * 100 + 25) * 3 + 2] & 0xff, 8);
            assertEquals("right half is blue at row " + y, 0xe0, straight[(y * 100 + 75) * 3] & 0xff, 8);
        }
    }

    private Activity main() {
        return controller.get();
    }
}
