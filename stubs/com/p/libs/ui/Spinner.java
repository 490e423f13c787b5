// Stand-in for the base library com.p.libs (ui package) written for this project from its calls;
// not the original.
package com.p.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.p.libs.db.DatabaseCursor;

import java.util.ArrayList;

/**
 * Spinner of labels, each with an id (an Integer, a String or a cursor value as String).
 */
public class Spinner extends android.widget.Spinner {
	/** Fired when the selected index changes. */
	public interface OnSingleChoiceSelChanged {
		void onSelChanged(Spinner ctrl, int selIndex);
	}

	/** Fired when a multiple choice is confirmed. */
	public interface OnMultiChoiceConfirmSel {
		void onConfirm(Spinner ctrl, Integer[] sel, String[] selLabel);
	}

	private final ArrayList<Object> _ids = new ArrayList<Object>();
	private LabelAdapter _labels;
	private boolean _bShowSelOnSelChanged = true;
	private OnSingleChoiceSelChanged _onSelChanged;
	// No caller turns on a multiple choice mode, so this listener is only kept.
	private OnMultiChoiceConfirmSel _onConfirm;

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp();
	}

	public Spinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp();
	}

	private void setUp() {
		_labels = new LabelAdapter(getContext());
		_labels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(_labels);
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(_onSelChanged != null) _onSelChanged.onSelChanged(Spinner.this, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
	}

	/** Adds an item with its id. */
	public void putLabel(String label, Object id) {
		_ids.add(id);
		_labels.add(label);
		selectFirstIfNone();
	}

	/**
	 * Adds one item per row, from the cursor's current row (or its first, if before it) to the
	 * last. clear removes the existing items first and selects the first new one. The cursor is
	 * left open.
	 */
	public void fillList(DatabaseCursor cr, int idCol, int labelCol, boolean clear) {
		if(clear) removeAll();
		if(cr == null || (cr.isBeforeFirst() && !cr.moveToFirst()) || cr.isAfterLast()) return;
		_labels.setNotifyOnChange(false);
		do {
			_ids.add(cr.getString(idCol));
			_labels.add(cr.getString(labelCol));
		} while(cr.moveToNext());
		_labels.notifyDataSetChanged();
		if(clear)
			setSelection(0);
		else
			selectFirstIfNone();
	}

	/** Id of the selected item, or null if none is selected. */
	public Object getSelId() {
		int pos = getSelectedItemPosition();
		return pos >= 0 && pos < _ids.size() ? _ids.get(pos) : null;
	}

	public void setSel(int index) {
		setSelection(index);
	}

	public void removeAll() {
		_ids.clear();
		_labels.clear();
	}

	/** When false, the closed spinner shows its prompt instead of the selected label. */
	public void setShowSelOnSelChanged(boolean show) {
		_bShowSelOnSelChanged = show;
		_labels.notifyDataSetChanged();
	}

	public void setOnSelChangedListener(OnSingleChoiceSelChanged l) {
		_onSelChanged = l;
	}

	public void setOnConfirmClickListener(OnMultiChoiceConfirmSel l) {
		_onConfirm = l;
	}

	private void selectFirstIfNone() {
		if(getSelectedItemPosition() == INVALID_POSITION && _labels.getCount() > 0)
			setSelection(0);
	}

	private final class LabelAdapter extends ArrayAdapter<String> {
		LabelAdapter(Context ctx) {
			super(ctx, android.R.layout.simple_spinner_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if(!_bShowSelOnSelChanged && v instanceof TextView) {
				CharSequence prompt = getPrompt();
				((TextView) v).setText(prompt != null ? prompt : "");
			}
			return v;
		}
	}
}
