// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * List showing the rows of a cursor, one text per column, side by side.
 */
public class ListView extends android.widget.ListView {
	private Cursor _cursor;

	public ListView(Context context) {
		super(context);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the rows of cursor (the list owns it from now on and closes the one it replaces),
	 * then tells listener, if any.
	 */
	public void setCursor(Cursor cursor, OnNotifyListener listener) {
		Cursor old = _cursor;
		_cursor = cursor;
		setAdapter(new RowsAdapter(cursor));
		if(old != null && old != cursor && !old.isClosed()) old.close();
		if(listener != null) listener.onNotify(this);
	}

	private static final class RowsAdapter extends BaseAdapter {
		private final Cursor _rows;

		RowsAdapter(Cursor rows) {
			_rows = rows;
		}

		@Override
		public int getCount() {
			return _rows == null || _rows.isClosed() ? 0 : _rows.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cols = _rows.getColumnCount();
			LinearLayout row;
			if(convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == cols) {
				row = (LinearLayout) convertView;
			} else {
				row = new LinearLayout(parent.getContext());
				row.setOrientation(LinearLayout.HORIZONTAL);
				for(int i = 0; i < cols; i++) {
					TextView tv = new TextView(parent.getContext());
					row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				}
			}
			_rows.moveToPosition(position);
			for(int i = 0; i < cols; i++)
				((TextView) row.getChildAt(i)).setText(_rows.getString(i));
			return row;
		}
	}
}
