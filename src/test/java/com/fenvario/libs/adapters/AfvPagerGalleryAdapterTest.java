/*
 * Tests the paged image gallery and its rows. AfvPagerGalleryAdapter splits items into pages of
 * cells and loads each cell's bitmap from the path its listener returns. When that file is missing
 * it shows a given fallback image, and it reports taps and long presses by item index. The two
 * AfvAsyncRelativeLayout tests take over the AsyncTask executor. One checks that a slower earlier
 * load does not replace a newer image, and the other that a row still loads when the executor
 * rejects its task.
 */
package com.fenvario.libs.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvario.libs.test.Gestures;
import com.fenvario.libs.test.Images;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.ui.AfvAsyncRelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfvPagerGalleryAdapterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects click and long-click reports in the order they arrive.
	 */
	final List<String> events = new ArrayList<String>();

	@Test
	public void pagesOfCellsLoadTheirImagesAndReportTaps() throws Exception {
		final int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		final List<String> paths = new ArrayList<String>();
		for (int i = 0; i < 4; i++)
			paths.add(Images.file(tmp.getRoot(), "p" + i + ".png", colors[i], 40, 30).getPath());
		// The fifth item points at a file that is never created, so its cell should show the
		// fallback image.
		paths.add(new File(tmp.getRoot(), "missing.png").getPath());
		File notFound = Images.file(tmp.getRoot(), "notfound.png", Color.MAGENTA, 40, 30);

		Activity act = Gestures.screen();
		ViewPager pager = new ViewPager(act);
		// 2 by 2 cells and 5 items give two pages, and the second page holds one cell.
		AfvPagerGalleryAdapter adapter = new AfvPagerGalleryAdapter(act, 2, 2, 5, notFound.getPath(),
				new AfvPagerGalleryAdapter.AfvPagerGalleryAdapterListener() {
					public void onAfvPagerGalleryAdapterItemClick(int i) { events.add("click " + i); }
					public void onAfvPagerGalleryAdapterItemLongClick(int i) { events.add("long " + i); }
					public void onAfvPagerGalleryAdapterLoadingData(int i) { }
					public void onAfvPagerGalleryAdapterLoadDataFinished(int i, RelativeLayout rl) { }
					public String onAfvPagerGalleryAdapterLoadingBitmap(int i) { return paths.get(i); }
				});
		pager.setAdapter(adapter);
		act.setContentView(pager);
		Looping.idle(100);
		assertEquals(2, adapter.getCount());
		// Pages are tagged with their index as text.
		final ViewGroup page0 = (ViewGroup) pager.findViewWithTag("0");
		final ViewGroup page1 = (ViewGroup) pager.findViewWithTag("1");
		assertEquals(1, page1.getChildCount());
		// Waits until each of the five cells has a drawable.
		Looping.await(() -> image(page1, 0).getDrawable() != null && image(page0, 0).getDrawable() != null
				&& image(page0, 1).getDrawable() != null && image(page0, 2).getDrawable() != null
				&& image(page0, 3).getDrawable() != null);
		for (int i = 0; i < 4; i++)
			assertEquals(colors[i], Images.color(image(page0, i)));
		assertEquals(Color.MAGENTA, Images.color(image(page1, 0)));

		pager.setCurrentItem(1, false);
		Looping.idle(100);
		// On page 1 the top-left cell is item 4, and on page 0 the bottom-right cell is item 3, so
		// the events read click 4 then long 3.
		Gestures.tap(pager, 20, 20);
		pager.setCurrentItem(0, false);
		Looping.idle(100);
		Gestures.longPress(pager, pager.getWidth() - 20, pager.getHeight() - 20);
		assertEquals("[click 4, long 3]", events.toString());
	}

	/**
	 * Parallel loading: row 0's task is still decoding when the row is loaded as row 1, and ends
	 * only after row 1's task has decoded its image.
	 */
	@Test
	public void aReloadedRowShowsItsNewImage() throws Exception {
		final String red = Images.file(tmp.getRoot(), "red.png", Color.RED, 40, 30).getPath();
		final String green = Images.file(tmp.getRoot(), "green.png", Color.GREEN, 40, 30).getPath();
		final CountDownLatch firstDecoding = new CountDownLatch(1), secondLoaded = new CountDownLatch(1);
		final List<Thread> threads = new ArrayList<Thread>();
		// Each task gets its own thread, kept in order so the test can join the first and second
		// loads separately.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			threads.add(t);
			t.start();
		});
		AfvAsyncRelativeLayout row = new AfvAsyncRelativeLayout(Gestures.screen());
		row.setLoadInParallel(true);
		Rows rows = new Rows() {
			public String onAsyncRelativeLayoutLoadingBitmap(int position) {
				if (position == 1)
					return green;
				firstDecoding.countDown();
				// Row 0's decode blocks until row 1's load has finished, and the loop retries
				// after an interrupt so it cannot return early.
				while (true)
					try {
						secondLoaded.await();
						return red;
					} catch (InterruptedException e) { }
			}
		};
		row.load(0, 40, 30, rows);
		firstDecoding.await();
		row.load(1, 40, 30, rows);
		// Row 1's task finishes first, and only then is row 0's task released and joined. Idle
		// then runs the results waiting on the main thread.
		threads.get(1).join();
		secondLoaded.countDown();
		threads.get(0).join();
		Looping.idle();
		// The row must show green, from the newer load, even though the red load finished later.
		assertEquals(Color.GREEN, Images.color((ImageView) row.getChildAt(0)));
	}

	/** The executor turns the first task away, as a full pool does. */
	@Test
	public void aRowTheExecutorRejectsStillLoads() throws Exception {
		final String red = Images.file(tmp.getRoot(), "red.png", Color.RED, 40, 30).getPath();
		// Counts the submissions left to refuse, and after the first rejection each task runs on a
		// new thread.
		final int[] rejects = { 1 };
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (rejects[0]-- > 0)
				throw new RejectedExecutionException();
			new Thread(r).start();
		});
		AfvAsyncRelativeLayout row = new AfvAsyncRelativeLayout(Gestures.screen());
		row.setLoadInParallel(true);
		row.load(0, 40, 30, new Rows() {
			public String onAsyncRelativeLayoutLoadingBitmap(int position) { return red; }
		});
		// Waits until the row's image has a nonzero color, meaning the load went through despite
		// the rejection.
		Looping.await(() -> Images.color((ImageView) row.getChildAt(0)) != 0);
		assertEquals(Color.RED, Images.color((ImageView) row.getChildAt(0)));
	}

	/**
	 * Supplies empty defaults for the listener methods these tests do not use, and
	 * onAsyncRelativeLayoutLoadingBitmapNotFound gives null.
	 */
	abstract static class Rows implements AfvAsyncRelativeLayout.AsyncRelativeLayoutListener {
		public void onAsyncRelativeLayoutLoadingData(int position) { }
		public void onAsyncRelativeLayoutLoadDataFinished(int position, RelativeLayout relativeLayout) { }
		public String onAsyncRelativeLayoutLoadingBitmapNotFound() { return null; }
	}

	/**
	 * A cell is a frame whose second child holds the image as its first child.
	 */
	static ImageView image(ViewGroup grid, int cell) {
		ViewGroup frame = (ViewGroup) grid.getChildAt(cell);
		return (ImageView) ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
	}
}
