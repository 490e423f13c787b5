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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfvPagerGalleryAdapterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> events = new ArrayList<String>();

	@Test
	public void pagesOfCellsLoadTheirImagesAndReportTaps() throws Exception {
		final int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		final List<String> paths = new ArrayList<String>();
		for (int i = 0; i < 4; i++)
			paths.add(Images.file(tmp.getRoot(), "p" + i + ".png", colors[i], 40, 30).getPath());
		paths.add(new File(tmp.getRoot(), "missing.png").getPath());
		File notFound = Images.file(tmp.getRoot(), "notfound.png", Color.MAGENTA, 40, 30);

		Activity act = Gestures.screen();
		ViewPager pager = new ViewPager(act);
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
		final ViewGroup page0 = (ViewGroup) pager.findViewWithTag("0");
		final ViewGroup page1 = (ViewGroup) pager.findViewWithTag("1");
		assertEquals(1, page1.getChildCount());
		Looping.await(() -> image(page1, 0).getDrawable() != null && image(page0, 0).getDrawable() != null
				&& image(page0, 1).getDrawable() != null && image(page0, 2).getDrawable() != null
				&& image(page0, 3).getDrawable() != null);
		for (int i = 0; i < 4; i++)
			assertEquals(colors[i], Images.color(image(page0, i)));
		assertEquals(Color.MAGENTA, Images.color(image(page1, 0)));

		pager.setCurrentItem(1, false);
		Looping.idle(100);
		Gestures.tap(pager, 20, 20);
		pager.setCurrentItem(0, false);
		Looping.idle(100);
		Gestures.longPress(pager, pager.getWidth() - 20, pager.getHeight() - 20);
		assertEquals("[click 4, long 3]", events.toString());
	}

	static ImageView image(ViewGroup grid, int cell) {
		ViewGroup frame = (ViewGroup) grid.getChildAt(cell);
		return (ImageView) ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
	}
}
