/*
 * Robolectric test that lays out a five-item shopping cart subclass on a test screen. Although
 * three columns are set, the cart must show its first three items in a single column, each row as
 * wide as the cart and one third of its height.
 */
package com.fenvario.libs.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvario.libs.test.Gestures;
import com.fenvario.libs.test.Looping;
import com.fenvario.libs.test.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AfvDigitalCatalogShoppingCarTest {

	/** A cart of five items, as an app would write it. */
	static class Cart extends AfvDigitalCatalogShoppingCar {
		Cart(Context ctx) {
			super(ctx);
		}

		public int getCount() { return 5; }
		public Object getItem(int position) { return "item " + position; }
		public long getItemId(int position) { return position; }
		public boolean isEmpty() { return false; }

		/**
		 * Reuses convertView when one is given, so a recycled row only gets new text.
		 */
		public View getView(int position, View convertView) {
			TextView tv = convertView != null ? (TextView) convertView : new TextView(getContext());
			tv.setText("item " + position);
			return tv;
		}
	}

	@Test
	public void oneColumnOfRowsAThirdOfTheHeight() {
		Activity act = Gestures.screen();
		Cart cart = new Cart(act);
		cart.setNumColumns(3);
		act.setContentView(cart);
		Looping.idle(100);
		// Integer division, so a cart 601 px high gives 200 px rows, and each item view must match
		// exactly.
		int row = cart.getHeight() / 3;
		assertEquals("item 0\nitem 1\nitem 2\n", Views.text(cart));
		for (int i = 0; i < cart.getChildCount(); i++) {
			// Each child of the cart wraps its item view as its first child; the wrapper sits at x
			// 0 and the item fills the cart's width.
			View v = ((ViewGroup) cart.getChildAt(i)).getChildAt(0);
			assertEquals(0, cart.getChildAt(i).getLeft());
			assertEquals(cart.getWidth(), v.getWidth());
			assertEquals(row, v.getHeight());
		}
	}
}
