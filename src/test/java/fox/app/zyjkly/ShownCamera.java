package fox.app.zyjkly;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The phone's camera for the start command and the tests (a Robolectric shadow: @Config(shadows =
 * ShownCamera.class)): Robolectric's camera, with one back camera whose sensor is turned 90 degrees
 * as phones have it, looking at the picture the host shows it (show). Its preview frames are that
 * picture as NV21 of the preview size, handed to the preview callback (frame, run); a picture it
 * takes is that picture as JPEG of the picture size, turned by the rotation asked for. It records
 * video at each CamcorderProfile quality.
 */
@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class ShownCamera extends ShadowCamera {

    /** The sensor's turn against the phone held upright, in degrees clockwise. */
    public static final int ORIENTATION = 90;

    private static final List<ShownCamera> cameras = new ArrayList<ShownCamera>();

    /** The video sizes of the CamcorderProfile qualities, QUALITY_LOW (0) to QUALITY_2160P (8). */
    private static final int[][] VIDEO_SIZES = {{176, 144}, {1920, 1080}, {176, 144}, {352, 288}, {720, 480},
            {1280, 720}, {1920, 1080}, {320, 240}, {3840, 2160}};

    private static BufferedImage picture;

    @RealObject
    private Camera camera;

    public ShownCamera() {
        cameras.add(this);
        for (int quality = 0; quality < VIDEO_SIZES.length; quality++) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                    VIDEO_SIZES[quality][0], VIDEO_SIZES[quality][1], MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    /** Takes a picture as a phone's camera does: the preview stops, then the callbacks hear it. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Parameters parameters = getParameters();
        Camera.Size size = parameters.getPictureSize();
        String rotation = parameters.get("rotation");
        int turn = rotation == null ? 0 : Integer.parseInt(rotation);
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            boolean turned = turn % 180 != 0;
            jpeg.onPictureTaken(jpeg(turned ? size.height : size.width, turned ? size.width : size.height, turn - ORIENTATION), camera);
        }
    }

    /** What the camera sees as a JPEG of that size, the picture turned by that many degrees clockwise. */
    public static byte[] jpeg(int width, int height, int turn) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(seen(width, height, turn), "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = ORIENTATION;
    }

    /** From now on the camera sees this picture (null: nothing). */
    public static void show(BufferedImage image) {
        picture = image;
    }

    public static void show(File file) throws IOException {
        BufferedImage image = file.isFile() ? ImageIO.read(file) : null;
        if (image == null) {
            throw new IOException("not a picture: " + file);
        }
        show(image);
    }

    /** True while a camera previews and a picture is shown. */
    public static boolean previewing() {
        for (ShownCamera camera : cameras) {
            if (picture != null && camera.isPreviewing() && !camera.isReleased()) {
                return true;
            }
        }
        return false;
    }

    /** Hands each previewing camera one frame of the shown picture. */
    public static void frame() {
        for (ShownCamera camera : new ArrayList<ShownCamera>(cameras)) {
            if (camera.isReleased()) {
                cameras.remove(camera);
            } else if (picture != null && camera.isPreviewing()) {
                camera.invokePreviewCallback(camera.nv21());
            }
        }
    }

    /**
     * Lets the cameras run as the person waits: a frame each 100 ms of the app's clock (and of real
     * time, while the screen's own threads work), for 3 seconds at most; then the clock goes on
     * until the main looper has nothing due within 2 seconds, so what the screen schedules happens.
     */
    public static void run() throws InterruptedException {
        if (!previewing()) {
            return;
        }
        for (int tick = 0; tick < 30 && previewing(); tick++) {
            // the screen lays out (and works on the last frame) first
            pass();
            frame();
        }
        for (int tick = 0; tick < 50; tick++) {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            if (tick >= 2 && (next == 0 || next > SystemClock.uptimeMillis() + 2000)) {
                return;
            }
            pass();
        }
    }

    private static void pass() throws InterruptedException {
        Thread.sleep(100);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Start.idle();
    }

    /** The picture turned by that many degrees clockwise, scaled to cover w x h; black when none is shown. */
    private static BufferedImage seen(int w, int h, int turn) {
        BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        if (picture != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.translate(w / 2.0, h / 2.0);
            g.rotate(Math.toRadians(turn));
            boolean turned = turn % 180 != 0;
            double scale = Math.max((turned ? h : w) / (double) picture.getWidth(), (turned ? w : h) / (double) picture.getHeight());
            g.scale(scale, scale);
            g.drawImage(picture, -picture.getWidth() / 2, -picture.getHeight() / 2, null);
        }
        g.dispose();
        return frame;
    }

    /** The picture as the sensor sees it: turned back by its orientation, scaled to cover the preview size. */
    private byte[] nv21() {
        Camera.Size size = getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        BufferedImage frame = seen(w, h, -ORIENTATION);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = frame.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int gr = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                nv21[y * w + x] = (byte) Math.round(0.299 * r + 0.587 * gr + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    nv21[uv] = (byte) Math.round(0.5 * r - 0.419 * gr - 0.081 * b + 128);
                    nv21[uv + 1] = (byte) Math.round(-0.169 * r - 0.331 * gr + 0.5 * b + 128);
                }
            }
        }
        return nv21;
    }
}
