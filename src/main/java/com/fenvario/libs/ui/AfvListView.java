/*
 * Wraps the shared list control with a row buffer and a shared background color. Callers add rows
 * with insertValue, set extra cells with setItemValue, then call fillGrid, which copies the buffer
 * into a MatrixCursor, hands it to the control and starts a new empty buffer. Every drawing pass
 * goes through AfvCtrlRender.stdOnDraw before the base drawing.
 */
package com.fenvario.libs.ui;

import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.fenvario.libs.AfvSys;
import com.p.libs.ui.ListView;
import com.p.libs.ui.OnNotifyListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AfvListView extends ListView {
    //Construtores
    public AfvListView(Context context) {
        super(context);

        init();
    }
    public AfvListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    //View
    @Override
    protected void onDraw(Canvas canvas) { AfvCtrlRender.stdOnDraw(this, canvas); super.onDraw(canvas); }
    //Acesso aos Dados
    public int insertValue(String value) {
        // Returns the new row index, or -1 if an exception was caught. In edit mode the buffer is
        // null, so this always returns -1 there.
        int iReturn = -1;
        try {
            HashMap<Integer, String> mapValue = new HashMap<Integer, String>();
            mapValue.put(0, value);
            // The key is the size before the put, so keys stay 0..n-1 with no gaps, and fillGrid
            // can walk them in order.
            _mapData.put(_mapData.size(), mapValue);
            iReturn = _mapData.size() - 1;
        }
        catch(Exception ex) { AfvSys.addLog(ex); }
        return iReturn;
    }
    public void setItemValue(int line, int col, String value) {
        try {
            // Rows that were never inserted are ignored, so this can only change existing rows.
            if(_mapData.containsKey(line)) {
                HashMap<Integer, String> mapValue = _mapData.get(line);
                mapValue.put(col, value);
            }
        }
        catch(Exception ex) { AfvSys.addLog(ex); }
    }
    public void fillGrid() {
        fillGrid(null);
    }
    public void fillGrid(OnNotifyListener listener) {
        try {
            //Colunas
            ArrayList<String> arrCols = new ArrayList<String>();
            // Row 0's cell count decides how many columns there are. If row 0 has keys {0,1}, the
            // columns are Col0 and Col1, and a value at column 2 of any row is dropped. If the
            // buffer is empty, get(0) is null, and the exception is caught and logged with nothing
            // loaded.
            for(int i = 0; i < _mapData.get(0).size(); i++)
                arrCols.add(String.format("Col%d",i));
            //Cursor
            MatrixCursor mxc = new MatrixCursor(arrCols.toArray(new String[arrCols.size()]));
            //Linhas
            for(int i = 0; i < _mapData.size(); i++) {
                HashMap<Integer, String> mapValue = _mapData.get(i);
                ArrayList<String> arrValues = new ArrayList<String>();
                for(int j = 0; j < arrCols.size(); j++) {
                    // Rows with fewer cells than row 0 are padded with empty strings, so each
                    // cursor row matches the column count.
                    if(mapValue.containsKey(j))
                        arrValues.add(mapValue.get(j));
                    else
                        arrValues.add("");
                }
                mxc.addRow(arrValues.toArray(new String[arrValues.size()]));
            }
            //Carregar no Controle
            setCursor(mxc, listener);
            //Limpar Dados
            _mapData = new HashMap<Integer, HashMap<Integer, String>>();
        }
        catch(Exception ex) { AfvSys.addLog(ex); }
    }

    /**
     * -1 means no color has been chosen, and init then leaves the background alone. The chosen
     * value only affects lists built afterwards.
     */
    private static int _defaultBackgroundColor = -1;
    public static void setDefaultListViewBackGroundColor() {
        // ARGB value: white with alpha 0x33, so the background is mostly see-through.
        _defaultBackgroundColor = 0x33FFFFFF;
    }
    public static void setListViewBackGroundColor(int color) {
        _defaultBackgroundColor = color;
    }

    private void init() {
        // The row buffer exists only at runtime. The static background color is applied to every
        // list built after it is set.
        if(!isInEditMode()) {
            _mapData = new HashMap<Integer, HashMap<Integer, String>>();
        }
        if(_defaultBackgroundColor != -1)
            setBackgroundColor(_defaultBackgroundColor);
    }
    private HashMap<Integer, HashMap<Integer, String>> _mapData;
    }
