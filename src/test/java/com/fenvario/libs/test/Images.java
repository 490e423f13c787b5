package com.fenvario.libs.test;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small image files of one colour, and the colour an image shows.
 */
public class Images {

	public static File file(File dir, String name, int color, int w, int h) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return f;
	}

	/** The colour at the centre of what the view shows, 0 when it shows nothing. */
	public static int color(ImageView v) {
		Drawable d = v.getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0)
			return 0;
		Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(new Canvas(b));
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** True when two colours differ by at most 16 in each channel (JPEG is lossy). */
	public static boolean near(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8)
			if (Math.abs(((expected >>> shift) & 0xff) - ((actual >>> shift) & 0xff)) > 16)
				return false;
		return true;
	}

	/** The colour at the centre of an image file. */
	public static int color(File f) {
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}
}
