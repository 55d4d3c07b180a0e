package fox.core.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Pictures in files: watermarks drawn onto them, re-encoding to a size, saving a bitmap. A
 * picture is written back in the format its file name tells (getCompressFormat of its extension).
 */
public class BitmapUtil {

	/**
	 * The format of a name or file extension: "png", "webp", else JPEG.
	 */
	public static CompressFormat getCompressFormat(String name) {
		if ("png".equalsIgnoreCase(name)) {
			return CompressFormat.PNG;
		} else if ("webp".equalsIgnoreCase(name)) {
			return CompressFormat.WEBP;
		}
		return CompressFormat.JPEG;
	}

	private static CompressFormat formatOf(String path) {
		int dot = path.lastIndexOf('.');
		return getCompressFormat(dot < 0 ? "" : path.substring(dot + 1));
	}

	private static Bitmap decode(String path) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			throw new IOException("not a picture: " + path);
		}
		return bitmap;
	}

	private static void write(String path, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static byte[] encode(Bitmap bitmap, CompressFormat format, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(format, quality, out);
		return out.toByteArray();
	}

	/**
	 * Saves the bitmap to the file in the format of its name, at full quality.
	 */
	public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
		write(path, encode(bitmap, formatOf(path), 100));
	}

	/**
	 * Draws the lines onto the picture, one under the other, white with a dark shadow, and
	 * writes it back. x and y place the top left of the text in pixels, fontSize is in pixels;
	 * -1 takes the default: a margin of half a line from the left, the text at the bottom, a
	 * font of a 25th of the picture's smaller side.
	 */
	public static void addWatermark(String path, String[] lines, float x, float y, float fontSize)
			throws IOException {
		Bitmap picture = decode(path);
		Bitmap bitmap = picture.copy(Bitmap.Config.ARGB_8888, true);
		picture.recycle();
		if (fontSize == -1) {
			fontSize = Math.max(12, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 25f);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float lineHeight = metrics.descent - metrics.ascent;
		if (x == -1) {
			x = lineHeight / 2;
		}
		if (y == -1) {
			y = bitmap.getHeight() - lineHeight / 2 - lineHeight * lines.length;
		}
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], x, y - metrics.ascent + i * lineHeight, paint);
		}
		saveBitmap(bitmap, path);
		bitmap.recycle();
	}

	/**
	 * Re-encodes the picture in the format until it takes at most maxKB: lower quality first
	 * (down to 10), then smaller sides (by a fifth each time), and writes it back.
	 */
	public static void compressImage(String path, CompressFormat format, int maxKB) throws IOException {
		Bitmap bitmap = decode(path);
		int quality = 100;
		byte[] data = encode(bitmap, format, quality);
		while (data.length > maxKB * 1024L) {
			if (format != CompressFormat.PNG && quality > 10) {
				quality -= 10;
			} else if (bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
				Bitmap smaller = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * 4 / 5),
						Math.max(1, bitmap.getHeight() * 4 / 5), true);
				bitmap.recycle();
				bitmap = smaller;
			} else {
				break;
			}
			data = encode(bitmap, format, quality);
		}
		bitmap.recycle();
		write(path, data);
	}
}
