package jp.co.gallarix.hybridapp.appbase.api.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import jp.co.gallarix.hybridapp.appbase.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page resizes a real JPEG whose EXIF orientation says "turn 90 degrees to view". */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	@Test
	public void resizeTurnsAnExifRotatedJpegUprightAndScalesIt() throws Exception {
		final AppHarness app = AppHarness.launch();
		final File input = new File(app.activity.getFilesDir(), "in.jpg");
		// A blank 40x20 RGB image; ImageIO.write returns false when it finds no jpg writer, which
		// the assert catches.
		assertTrue(ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", input));
		// ExifInterface rewrites the file in place with the orientation tag, and saveAttributes
		// must run before resize reads the file.
		final ExifInterface exif = new ExifInterface(input);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		app.create("image", "i1");
		final JSONObject result = new JSONObject(app.answer("i1", "resize",
			"{\"inputPath\":\"file:///files/in.jpg\",\"outputPath\":\"file:///files/out.jpg\",\"width\":10}"));
		// without format the input's type is kept; stored 40x20 turned upright is 20x40, width 10 gives height 20
		assertEquals(0, result.getInt("format"));
		assertEquals(10, result.getInt("width"));
		assertEquals(20, result.getInt("height"));
		assertTrue(new File(app.activity.getFilesDir(), "out.jpg").length() > 0);
	}

	@Test
	public void resizeMirrorsTransposedAndTransverseJpegsAcrossTheRightDiagonal() throws Exception {
		final AppHarness app = AppHarness.launch();
		app.create("image", "i1");
		// stored 48x24 with a red top-left quadrant: transposed (5) it stays top-left of the 24x48
		// upright image, transverse (7) it goes to the bottom-right
		final BufferedImage stored = new BufferedImage(48, 24, BufferedImage.TYPE_INT_RGB);
		final Graphics graphics = stored.getGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, 24, 12);
		// Each pair holds an orientation and a sample value v read at (v, 2v) in the 24x48 output.
		// For 5 that is (5,10), inside the top-left 12x24 block; for 7 it is (18,36), inside the
		// bottom-right block spanning x 12–24 and y 24–48.
		final int[][] redCorner = {{5, 5}, {7, 18}};
		for (final int[] orientation : redCorner) {
			final File input = new File(app.activity.getFilesDir(), "in" + orientation[0] + ".jpg");
			assertTrue(ImageIO.write(stored, "jpg", input));
			final ExifInterface exif = new ExifInterface(input);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation[0]));
			exif.saveAttributes();
			// No width is given, so the output keeps the upright 24x48 size, and both passes
			// overwrite the same out.png.
			app.answer("i1", "resize", "{\"inputPath\":\"file:///files/in" + orientation[0]
				+ ".jpg\",\"outputPath\":\"file:///files/out.png\",\"format\":1}");
			final Bitmap out = BitmapFactory.decodeFile(new File(app.activity.getFilesDir(), "out.png").getPath());
			assertEquals(24, out.getWidth());
			assertEquals(48, out.getHeight());
			final int red = out.getPixel(orientation[1], orientation[1] * 2);
			// JPEG shifts colors, so the pixel counts as red when its red channel is above 200 and
			// its green below 60, rather than by exact match.
			assertTrue("orientation " + orientation[0] + ": " + Integer.toHexString(red),
				(red >> 16 & 0xff) > 200 && (red >> 8 & 0xff) < 60);
		}
	}
}
