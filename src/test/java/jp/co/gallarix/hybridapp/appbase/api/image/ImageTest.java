package jp.co.gallarix.hybridapp.appbase.api.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.exifinterface.media.ExifInterface;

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
		assertTrue(ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", input));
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
}
