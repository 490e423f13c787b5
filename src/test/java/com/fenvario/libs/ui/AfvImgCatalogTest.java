/*
 * Robolectric tests for AfvImgCatalog, which lists a directory's images as thumbnails in a grid
 * (its first child) and opens a viewer dialog on long press. The first test writes small
 * solid-colour images with Images and checks the thumbnail files made in the app's temp directory
 * and the colours of the cells. It then taps, long-presses, swipes in the viewer and closes it
 * with back, comparing the listener calls gathered in events. The second writes 40 images, scrolls
 * down, reloads and scrolls back up, checking that every visible cell has a drawable.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.fenvario.libs.test.Gestures;
import com.fenvario.libs.test.Images;
import com.fenvario.libs.test.Looping;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode gives real bitmap pixels, so the shown colours can be compared with the
 * source files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfvImgCatalogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> events = new ArrayList<String>();

	@Test
	public void thumbnailsInAGridThenTheViewer() throws Exception {
		File dir = tmp.getRoot();
		Images.file(dir, "a.jpg", Color.RED, 40, 30);
		Images.file(dir, "b.jpeg", Color.GREEN, 40, 30);
		Images.file(dir, "c.jpg", Color.BLUE, 40, 30);
		Images.file(dir, "d.png", Color.BLACK, 40, 30);
		// d.png is written but left out of listed, and the grid must show only the other three;
		// listed keeps the directory's order, which the grid is expected to follow.
		File[] listed = dir.listFiles((d, n) -> !n.endsWith(".png"));

		Activity act = Gestures.screen();
		AfvImgCatalog cat = catalog(act);
		cat.setExpandedCatalogListener(new AfvImgCatalog.AfvExpandedImgCatalogListener() {
			public void onExpandedCatalogClosed() { events.add("closed"); }
			public View onExpandedCatalogImgDraw(int position, View view) { events.add("draw " + position); return null; }
		});
		cat.addImgs(dir.getPath(), false);
		act.setContentView(cat);
		// Laid out once, as a parent measuring once lays it out: 400 / 4 = 100 px cells, one row.
		int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
		cat.measure(spec, spec);
		cat.layout(0, 0, 400, 400);
		GridView grid = (GridView) cat.getChildAt(0);
		// Cells 0 and 2 share a top, so all three fit in one row of the 400 px width.
		assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(2).getTop());
		Looping.idle(100);
		// Each thumbnail is written as mini_ plus the source name in the temp folder under the
		// app's data directory.
		File temp = new File(act.getApplicationInfo().dataDir, "temp");
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 3; i++) {
			File mini = new File(temp, "mini_" + listed[i].getName());
			assertTrue(mini.getPath(), mini.isFile());
			// Each cell's image must be close to its source file's colour, compared with
			// Images.near rather than exactly.
			assertTrue(Images.near(Images.color(listed[i]), Images.color(image(grid, i))));
		}

		View cell = grid.getChildAt(1);
		Gestures.tap(grid, cell.getLeft() + 10, cell.getTop() + 10);
		// A tap selects the cell, which then has the given background colour.
		assertEquals(0xff55b7ff, ((ColorDrawable) cell.getBackground()).getColor());
		cell = grid.getChildAt(2);
		Gestures.longPress(grid, cell.getLeft() + 10, cell.getTop() + 10);
		// The long press opens the viewer as the latest dialog; its ViewSwitcher is the first
		// child of the content root's first child and starts on image 2.
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		ViewSwitcher vs = (ViewSwitcher) ((ViewGroup) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(Images.near(Images.color(listed[2]), shown(vs)));
		View decor = dlg.getWindow().getDecorView();
		int w = decor.getWidth();
		// A right-to-left swipe on image 2 of three wraps to image 0, and the reverse swipe goes
		// back to image 2.
		Gestures.swipe(decor, w * 0.9f, w * 0.1f, 100);
		assertTrue(Images.near(Images.color(listed[0]), shown(vs)));
		Gestures.swipe(decor, w * 0.1f, w * 0.9f, 100);
		assertTrue(Images.near(Images.color(listed[2]), shown(vs)));
		// Back is sent as a down and up pair on the decor view; the viewer closes and reports
		// closed.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Looping.idle(1000);
		assertFalse(dlg.isShowing());
		// The viewer's draw callback runs once per image shown, in viewing order: 2, 0, 2.
		assertEquals("[click 1, long 2, draw 2, draw 0, draw 2, closed]", events.toString());

		cat.clearTempDir();
		// clearTempDir must leave no mini_ thumbnail in the temp folder.
		assertEquals(0, temp.listFiles((d, n) -> n.startsWith("mini_")).length);
	}

	@Test
	public void cellsShowTheirImagesAfterAReloadWhileScrolledDown() throws Exception {
		for (int i = 0; i < 40; i++)
			Images.file(tmp.getRoot(), i + ".jpg", Color.GREEN, 8, 8);
		Activity act = Gestures.screen();
		AfvImgCatalog cat = catalog(act);
		cat.addImgs(tmp.getRoot().getPath(), false);
		act.setContentView(cat);
		Looping.idle(100);
		GridView grid = (GridView) cat.getChildAt(0);
		for (int i = 0; i < 5; i++) {
			grid.scrollListBy(100);
			Looping.idle(100);
		}
		assertEquals(20, grid.getFirstVisiblePosition());
		cat.removeAll();
		cat.addImgs(tmp.getRoot().getPath(), false);
		Looping.idle(100);
		assertEquals(20, grid.getFirstVisiblePosition());
		// Scrolling back up in five steps, every cell on screen at each step must have a drawable,
		// until position 0 is at the top.
		for (int k = 0; k < 5; k++) {
			grid.scrollListBy(-100);
			Looping.idle(100);
			for (int i = 0; i < grid.getChildCount(); i++)
				assertNotNull("cell " + (grid.getFirstVisiblePosition() + i), image(grid, i).getDrawable());
		}
		assertEquals(0, grid.getFirstVisiblePosition());
	}

	AfvImgCatalog catalog(Activity act) {
		AfvImgCatalog cat = new AfvImgCatalog(act);
		cat.setImgCatalogListener(new AfvImgCatalog.AfvImgCatalogListener() {
			public View onImgCatalogCellDraw(int position, View view) { return null; }
			public void onImgCatalogItemClick(int position) { events.add("click " + position); }
			public boolean onImgCatalogItemLongClick(int position) { events.add("long " + position); return false; }
		});
		return cat;
	}

	static int shown(ViewSwitcher vs) {
		// The switcher's current view wraps the ImageView as its first child.
		return Images.color((ImageView) ((ViewGroup) vs.getCurrentView()).getChildAt(0));
	}

	static ImageView image(GridView grid, int i) {
		// A grid cell's ImageView is two levels down: the cell's first child, then that child's
		// first child.
		return (ImageView) ((ViewGroup) ((ViewGroup) grid.getChildAt(i)).getChildAt(0)).getChildAt(0);
	}
}
