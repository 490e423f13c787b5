/*
 * Robolectric tests that lay out AfvDigitalCatalog and AfvDigitalCatalog2 on a test screen with a
 * one-cell cover and then grid pages, and drive them with Gestures swipes, taps and long presses.
 * The shared Cells listener numbers cells in order across all pages and records page changes,
 * clicks and long presses in events. A single string compare therefore checks both which callbacks
 * ran and their order. page reads a page's texts by its index among the children of the catalog's
 * first child.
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

import java.util.ArrayList;
import java.util.List;

/** AfvDigitalCatalog and AfvDigitalCatalog2, laid out alike: a cover page, then pages of 3 x 2 cells. */
@RunWith(RobolectricTestRunner.class)
public class AfvDigitalCatalogTest {

	/**
	 * Filled by the Cells listeners during gestures; tests compare its toString with the expected
	 * sequence of calls.
	 */
	final List<String> events = new ArrayList<String>();

	/** The app's listener for both catalogs: cell pos shows "c<pos>", events are noted. */
	class Cells implements AfvDigitalCatalog.AfvDigitalCatalogListener, AfvDigitalCatalog2.AfvDigitalCatalogListener {
		/**
		 * Both catalog types ask for cells the same way, and each overload hands the request to
		 * cell.
		 */
		public View getDigitalCatalogCellView(int pos, int page, View convert, AfvDigitalCatalog parent) {
			return cell(pos, convert, parent);
		}
		public View getDigitalCatalogCellView(int pos, int page, View convert, AfvDigitalCatalog2 parent) {
			return cell(pos, convert, parent);
		}
		public boolean freeDigitalCatalogView(View v) { return true; }
		public void onDigitalCatalogCellClick(int pos) { events.add("click " + pos); }
		public void onDigitalCatalogCellLongClick(int pos) { events.add("long " + pos); }
		public void onDigitalCatalogPageChanged(int page) { events.add("page " + page); }

		/**
		 * Reuses convert when given and only changes its text; the replacing-views test below
		 * passes null here to force a new view on every call.
		 */
		private View cell(int pos, View convert, View parent) {
			TextView tv = convert != null ? (TextView) convert : new TextView(parent.getContext());
			tv.setText("c" + pos);
			return tv;
		}
	}

	@Test
	public void coverAndGridPagesFillSwipeAndReportCells() {
		Activity act = Gestures.screen();
		AfvDigitalCatalog cat = new AfvDigitalCatalog(act);
		cat.setDigitalCatalogListener(new Cells());
		cat.setDimensions(3, 2);
		cat.setCoverPage(0, true);
		cat.setPageCount(5);
		act.setContentView(cat);
		Looping.idle(100);
		assertFirstPagesFilled(cat);
		int w = cat.getWidth(), h = cat.getHeight();

		Gestures.swipe(cat, w * 0.9f, w * 0.1f, h / 2);
		assertEquals(w, cat.getScrollX());
		// Page 3, still empty after layout, is filled once the catalog has moved to page 1.
		assertEquals("c13\nc14\nc15\nc16\nc17\nc18\n", page(cat, 3));

		// On page 1's grid of 3 rows by 2 columns, (w/4, h/6) is the top-left cell, c1, and (3w/4,
		// h/2) is the right cell of the middle row, c4.
		Gestures.tap(cat, w / 4, h / 6);
		Gestures.longPress(cat, w * 3 / 4, h / 2);
		assertEquals("[page 1, click 1, long 4]", events.toString());
	}

	@Test
	public void catalog2ReachesItsLastPageBySwiping() {
		Activity act = Gestures.screen();
		AfvDigitalCatalog2 cat = new AfvDigitalCatalog2(act);
		cat.setDigitalCatalogListener(new Cells());
		cat.setDimensions(3, 2);
		cat.setCoverPage(0, true);
		cat.setPageCount(5);
		act.setContentView(cat);
		Looping.idle(100);
		assertFirstPagesFilled(cat);
		int w = cat.getWidth(), h = cat.getHeight();

		for (int i = 0; i < 5; i++)
			Gestures.swipe(cat, w * 0.9f, w * 0.1f, h / 2);
		assertEquals(4, cat.getCurrentPage());
		assertEquals(4 * w, cat.getScrollX());
		assertEquals("c19\nc20\nc21\nc22\nc23\nc24\n", page(cat, 4));

		// The same tap and long press on page 4 (c19 to c24) hit its top-left cell, c19, and its
		// middle-right cell, c22.
		Gestures.tap(cat, w / 4, h / 6);
		Gestures.longPress(cat, w * 3 / 4, h / 2);
		assertEquals("[page 1, page 2, page 3, page 4, click 19, long 22]", events.toString());
	}

	@Test
	public void threePagesCoveredFirstAndLastReportASwipe() {
		Activity act = Gestures.screen();
		AfvDigitalCatalog cat = new AfvDigitalCatalog(act);
		cat.setDigitalCatalogListener(new Cells());
		cat.setDimensions(3, 2);
		cat.setCoverPage(0, true);
		cat.setCoverPage(2, true);
		cat.setPageCount(3);
		AfvDigitalCatalog2 cat2 = new AfvDigitalCatalog2(act);
		cat2.setDigitalCatalogListener(new Cells());
		cat2.setDimensions(3, 2);
		cat2.setCoverPage(0, true);
		cat2.setCoverPage(2, true);
		cat2.setPageCount(3);
		for (ViewGroup v : new ViewGroup[] { cat, cat2 }) {
			act.setContentView(v);
			Looping.idle(100);
			assertEquals("c7\n", page(v, 2));
			Gestures.swipe(v, v.getWidth() * 0.9f, v.getWidth() * 0.1f, v.getHeight() / 2);
		}
		assertEquals("[page 1, page 1]", events.toString());
	}

	/** A listener that makes a new view at each call: a redraw replaces the cover's and the cells' views. */
	@Test
	public void newViewsFromTheListenerReplaceTheCellsViews() {
		Activity act = Gestures.screen();
		// Drops convert, so each call returns a new TextView; without setDimensions the first grid
		// page still holds six cells, c1 to c6.
		Cells fresh = new Cells() {
			public View getDigitalCatalogCellView(int pos, int page, View convert, AfvDigitalCatalog parent) {
				return super.getDigitalCatalogCellView(pos, page, null, parent);
			}
			public View getDigitalCatalogCellView(int pos, int page, View convert, AfvDigitalCatalog2 parent) {
				return super.getDigitalCatalogCellView(pos, page, null, parent);
			}
		};
		AfvDigitalCatalog cat = new AfvDigitalCatalog(act);
		cat.setDigitalCatalogListener(fresh);
		cat.setCoverPage(0, true);
		cat.setPageCount(3);
		AfvDigitalCatalog2 cat2 = new AfvDigitalCatalog2(act);
		cat2.setDigitalCatalogListener(fresh);
		cat2.setCoverPage(0, true);
		cat2.setPageCount(3);
		for (ViewGroup v : new ViewGroup[] { cat, cat2 }) {
			act.setContentView(v);
			Looping.idle(100);
			assertEquals("c0\n", page(v, 0));
			assertEquals("c1\nc2\nc3\nc4\nc5\nc6\n", page(v, 1));
		}
	}

	/** Laid out: the cover and the next two pages are filled, the fourth not yet. */
	private static void assertFirstPagesFilled(ViewGroup cat) {
		assertEquals("c0\n", page(cat, 0));
		assertEquals("c1\nc2\nc3\nc4\nc5\nc6\n", page(cat, 1));
		assertEquals("c7\nc8\nc9\nc10\nc11\nc12\n", page(cat, 2));
		assertEquals("", page(cat, 3));
	}

	static String page(ViewGroup cat, int i) {
		// The catalog's first child holds the pages in order, cover included, so i is the page
		// number.
		return Views.text(((ViewGroup) cat.getChildAt(0)).getChildAt(i));
	}
}
