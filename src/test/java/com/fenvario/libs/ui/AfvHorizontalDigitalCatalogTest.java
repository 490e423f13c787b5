/*
 * Robolectric tests for AfvHorizontalDigitalCatalog, whose first child holds the pages and whose
 * second child is a thumbnail strip. The Pages listener labels page p as "p<p>" and builds the
 * thumbnail's text from the cell view it is handed. A text such as "tp3" therefore shows which
 * page fed the thumbnail. Page changes, clicks and long presses go to events. Tests jump with
 * setCurrentPage or swipe, run the looper, then read pages and the strip.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvario.libs.test.Gestures;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AfvHorizontalDigitalCatalogTest {

	/**
	 * Filled by the Pages listeners; compared by its toString with the expected order of calls.
	 */
	final List<String> events = new ArrayList<String>();

	/** The app's listener: page p shows "p<p>", its thumbnail "t" and the page's text; events are noted. */
	class Pages implements AfvHorizontalDigitalCatalog.AfvHorizontalDigitalCatalogListener {
		public View getHorizontalDigitalCatalogCellView(int page, View current, AfvHorizontalDigitalCatalog self) {
			return text(current, "p" + page);
		}
		public View getHorizontalDigitalCatalogThumbnailView(int page, View cellView, View current, AfvHorizontalDigitalCatalog self) {
			// Prefixes "t" to the cell view's text, or to "-" when that view is not a TextView, so
			// "tp3" proves the thumbnail came from page 3's view.
			return text(current, "t" + (cellView instanceof TextView ? ((TextView) cellView).getText() : "-"));
		}
		public boolean freeHorizontalDigitalCatalogView(View view) { return true; }
		public void onHorizontalDigitalCatalogPageChanged(int page) { events.add("page " + page); }
		public void onHorizontalDigitalCatalogCellClick(int page) { events.add("click " + page); }
		public void onHorizontalDigitalCatalogCellLongClick(int page) { events.add("long " + page); }
	}

	@Test
	public void setCurrentPageDrawsItsPagesAndThumbnail() {
		Activity act = Gestures.screen();
		AfvHorizontalDigitalCatalog cat = new AfvHorizontalDigitalCatalog(act);
		cat.setHorizontalDigitalCatalogoListener(new Pages());
		cat.setCoverCell(0, true);
		cat.setCoverCell(4, true);
		cat.setPageCount(5);
		act.setContentView(cat);
		Looping.idle(100);
		View strip = cat.getChildAt(1);
		assertEquals("p0 p1 p2 - - ", pages(cat));
		assertEquals("", Views.text(strip));

		// Jumping to page 3 fills every page and shows page 3's thumbnail; the looper runs 1000 ms
		// so the jump completes before reading.
		cat.setCurrentPage(3);
		Looping.idle(1000);
		assertEquals(3, cat.getCurrentPage());
		assertEquals("p0 p1 p2 p3 p4 ", pages(cat));
		assertEquals("tp3\n", Views.text(strip));
		assertEquals(View.VISIBLE, strip.getVisibility());

		// On cover page 4 the strip is hidden but keeps page 3's thumbnail.
		cat.setCurrentPage(4);
		Looping.idle(1000);
		assertEquals("tp3\n", Views.text(strip));
		assertEquals(View.INVISIBLE, strip.getVisibility());
		assertEquals("[page 0, page 3, page 4]", events.toString());
	}

	@Test
	public void threePagesSwipeAndReportPagesTapsAndLongPresses() {
		Activity act = Gestures.screen();
		AfvHorizontalDigitalCatalog cat = new AfvHorizontalDigitalCatalog(act);
		cat.setHorizontalDigitalCatalogoListener(new Pages());
		cat.setPageCount(3);
		act.setContentView(cat);
		Looping.idle(100);
		View strip = cat.getChildAt(1);
		assertEquals("tp0\n", Views.text(strip));
		int w = cat.getWidth(), h = cat.getHeight();

		Gestures.swipe(cat, w * 0.9f, w * 0.1f, h / 4);
		assertEquals(1, cat.getCurrentPage());
		assertEquals("tp1\n", Views.text(strip));
		Gestures.tap(cat, w / 2, h / 4);
		Gestures.longPress(cat, w / 2, h / 4);
		assertEquals("[page 0, page 1, click 1, long 1]", events.toString());
	}

	/** A listener that makes a new view at each call: a jump replaces the pages' views and the thumbnail. */
	@Test
	public void newViewsFromTheListenerReplaceThePagesAndThumbnail() {
		Activity act = Gestures.screen();
		AfvHorizontalDigitalCatalog cat = new AfvHorizontalDigitalCatalog(act);
		cat.setHorizontalDigitalCatalogoListener(new Pages() {
			// Drops current, so each call returns a new TextView.
			public View getHorizontalDigitalCatalogCellView(int page, View current, AfvHorizontalDigitalCatalog self) {
				return super.getHorizontalDigitalCatalogCellView(page, null, self);
			}
			// Also drops current for the thumbnail, so the strip gets a new view after the jump.
			public View getHorizontalDigitalCatalogThumbnailView(int page, View cellView, View current, AfvHorizontalDigitalCatalog self) {
				return super.getHorizontalDigitalCatalogThumbnailView(page, cellView, null, self);
			}
		});
		cat.setPageCount(3);
		act.setContentView(cat);
		Looping.idle(100);

		cat.setCurrentPage(1);
		Looping.idle(1000);
		assertEquals("p0 p1 p2 ", pages(cat));
		assertEquals("tp1\n", Views.text(cat.getChildAt(1)));
	}

	/**
	 * Reuses current when given; otherwise a new TextView is made from the application context, as
	 * no parent is passed in.
	 */
	static TextView text(View current, String s) {
		TextView tv = current != null ? (TextView) current : new TextView(RuntimeEnvironment.getApplication());
		tv.setText(s);
		return tv;
	}

	/** The text of each page, "-" for a blank one (the pager's last, ghost page left out). */
	static String pages(ViewGroup cat) {
		// The pager's pages are the first child of the catalog's first child; the loop stops one
		// short of the last child.
		ViewGroup pages = (ViewGroup) ((ViewGroup) cat.getChildAt(0)).getChildAt(0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pages.getChildCount() - 1; i++) {
			String s = Views.text(pages.getChildAt(i)).trim();
			// Blank pages become "-" so they keep their place: five pages with 3 and 4 blank give
			// "p0 p1 p2 - - ".
			sb.append(s.isEmpty() ? "-" : s).append(' ');
		}
		return sb.toString();
	}
}
