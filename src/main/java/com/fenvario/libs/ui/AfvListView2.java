/*
 * Gets a SQLiteCursor out of a cursor. It returns the cursor itself if it is one, unwraps
 * AfvCursor layers until it finds one, and returns null for null or any other cursor type.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.util.AttributeSet;

import com.fenvario.libs.AfvCursor;
import com.p.libs.ui.ListView2;

public class AfvListView2 extends ListView2 {
    //Construtores
    public AfvListView2(Context context) {
        super(context);
    }
    public AfvListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //Cursor
    public SQLiteCursor toSQLiteCursor(Cursor cursor) {
        SQLiteCursor sqlCursor = null;
        if(cursor != null) {
            if(cursor instanceof SQLiteCursor)
                sqlCursor = (SQLiteCursor)cursor;
            else if(cursor instanceof AfvCursor)
                sqlCursor = toSQLiteCursor(((AfvCursor)cursor).getCursor());
        }
        return sqlCursor;
    }
}
