/*
 * Checks image scaling. AfvThumbnail.createAndSaveThumbnail writes a scaled copy in the source's
 * format. The catalog helpers build product thumbnails sized from the screen: AfvCatalogUtil
 * writes them to a thumbnails folder beside the photo, and KlinCatalogUtil writes them to the temp
 * folder set on it. Native graphics mode gives real decoding and real pixel values.
 */
package com.fenvario.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.fenvario.libs.test.Images;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfvThumbnailTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void scaledCopiesAndProductThumbnails() throws Exception {
		File dir = tmp.getRoot();
		File out = new File(dir, "out");
		assertTrue(AfvThumbnail.createAndSaveThumbnail(Images.file(dir, "a.png", Color.RED, 200, 100).getPath(), out.getPath(), 0.25f));
		// A factor of 0.25 turns 200x100 into 50x25, and a PNG source gives a PNG output.
		assertEquals("50x25 image/png", info(out));
		assertTrue(AfvThumbnail.createAndSaveThumbnail(Images.file(dir, "b.jpg", Color.BLUE, 200, 100).getPath(), out.getPath(), 0.25f));
		// The same output path is overwritten, and a JPEG source gives a JPEG.
		assertEquals("50x25 image/jpeg", info(out));

		// a product photo, its right half transparent
		Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.TRANSPARENT);
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 100; y++)
				bmp.setPixel(x, y, Color.RED);
		File photo = new File(dir, "p.png");
		FileOutputStream fo = new FileOutputStream(photo);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// The thumbnail height is a tenth of the longer screen side, and for this 2:1 photo the
		// width is twice that. For example, an 800 px longest side gives 80 high and 160 wide.
		int h = Math.max(dm.widthPixels, dm.heightPixels) / 10;

		AfvCatalogUtil.getInstance().createThumbnail(photo.getPath());
		File thumb = new File(AfvCatalogUtil.getInstance().getThumbnailPath(photo.getPath()));
		assertEquals(new File(dir, "thumbnails"), thumb.getParentFile());
		Bitmap t = BitmapFactory.decodeFile(thumb.getPath());
		assertEquals(h * 2 + "x" + h, t.getWidth() + "x" + t.getHeight());
		assertEquals(Color.RED, t.getPixel(1, 1));
		// Transparent pixels come out white, so the right half of the thumbnail is white while the
		// left half stays red.
		assertEquals(Color.WHITE, t.getPixel(t.getWidth() - 2, 1));

		KlinCatalogUtil klin = KlinCatalogUtil.getInstance();
		klin.setTempDir(tmp.newFolder("klin").getPath());
		klin.createItemsCatalogThumbnail(photo.getPath());
		// The Klin thumbnail is twice the size in each direction, 4h by 2h, and is saved as PNG.
		assertEquals(h * 4 + "x" + h * 2 + " image/png", info(new File(klin.getThumbnailPath(photo.getPath()))));
	}

	/**
	 * Decoding with inJustDecodeBounds reads only the header, which gives the size and MIME type
	 * without allocating pixels.
	 */
	static String info(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return o.outWidth + "x" + o.outHeight + " " + o.outMimeType;
	}
}
