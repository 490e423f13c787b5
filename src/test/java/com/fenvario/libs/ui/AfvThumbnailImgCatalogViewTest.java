/*
 * Tests the thumbnail strip in native graphics mode, so real pixels can be read. Three
 * solid-colour images are added, and once all of them have loaded, the first is fully opaque, the
 * other two are dimmed, and each shows its own colour. Tapping the third image moves the full
 * alpha to it, and the click listener receives index 0 and then 2.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvario.libs.AfvLoadImage;
import com.fenvario.libs.test.Gestures;
import com.fenvario.libs.test.Images;
import com.fenvario.libs.test.Looping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfvThumbnailImgCatalogViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The indices the strip passes to its click listener, in order.
	 */
	final List<Integer> clicks = new ArrayList<Integer>();

	@Test
	public void imagesShowFirstSelectedTapSelectsAnother() throws Exception {
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		Activity act = Gestures.screen();
		AfvThumbnailImgCatalogView strip = new AfvThumbnailImgCatalogView(act);
		act.setContentView(strip);
		strip.setOnThumbnailClickListener(clicks::add);
		for (int i = 0; i < 3; i++)
			strip.addImage(Images.file(tmp.getRoot(), i + ".png", colors[i], 60, 40).getPath(), AfvLoadImage.IMAGE_NOT_FOUND, 60, 40);
		// The image views sit two levels below the strip: its first child holds the row.
		ViewGroup row = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		// Images load asynchronously, so the test waits until every view has a drawable.
		Looping.await(() -> {
			for (int i = 0; i < 3; i++)
				if (((ImageView) row.getChildAt(i)).getDrawable() == null)
					return false;
			return true;
		});
		// 255 is full alpha; 76 is the dimmed level of the unselected images.
		assertEquals("255 76 76", alphas(row));
		for (int i = 0; i < 3; i++)
			assertEquals(colors[i] & 0xffffff, Images.color((ImageView) row.getChildAt(i)) & 0xffffff);

		Gestures.tap(row.getChildAt(2));
		assertEquals("76 76 255", alphas(row));
		// Index 0 was recorded before any tap, so the selection made at load time also reaches the
		// listener.
		assertEquals("[0, 2]", clicks.toString());
	}

	/**
	 * Joins each child's image alpha with spaces, e.g. "255 76 76".
	 */
	static String alphas(ViewGroup row) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++)
			sb.append(i > 0 ? " " : "").append(((ImageView) row.getChildAt(i)).getImageAlpha());
		return sb.toString();
	}
}
