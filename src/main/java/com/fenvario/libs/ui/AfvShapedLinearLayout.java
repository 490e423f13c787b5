/*
 * LinearLayout that uses the theme's window background and draws a two-tone 2 px border. Bitmap
 * backgrounds are wrapped in a new drawable; nine-patch backgrounds are used as they are. Any
 * other kind is ignored. Padding and setWillNotDraw(false) make room for the border and let onDraw
 * run.
 */
package com.fenvario.libs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.LinearLayout;

import com.fenvario.libs.AfvSys;

class AfvShapedLinearLayout extends LinearLayout {
    //Construtores
    public AfvShapedLinearLayout() { this(AfvSys.getMainContext()); }
    public AfvShapedLinearLayout(Context ctx) {
        super(ctx);
        init();
    }
    //LinearLayout
    protected int getSuggestedMinimumHeight() { return 0; }
    //Metodos de Desenho
    @SuppressLint({"DrawAllocation", "DrawAllocation", "DrawAllocation"})
    @Override
    protected void onDraw(Canvas canvas) {
        //Dados
        int iW = getMeasuredWidth();
        int iH = getMeasuredHeight();
        Path path = new Path();
        // Light stroke shifted down and right. For a 100x50 view the rectangle runs from (1,1) to
        // (102,52).
        path.addRect(1, 1,iW + 2, iH + 2, Path.Direction.CW);
        Paint pnt = new Paint();
        pnt.setStyle(Paint.Style.STROKE);
        pnt.setStrokeWidth(2);
        pnt.setColor(0xFFEFEFEF);
        canvas.drawPath(path, pnt);
        path = new Path();
        // Dark stroke shifted up and left, from (-2,-2) to (99,49) for the same view. The two
        // offset edges give the raised, two-tone border.
        path.addRect(-2, -2, iW - 1, iH - 1, Path.Direction.CW);
        pnt.setColor(0xFF555555);
        canvas.drawPath(path, pnt);
        super.onDraw(canvas);
    }
    private void init() {
        //Origem dos Atributos
        TypedArray ta = AfvSys.getCurrentThemeStyledAttributes(new int[]{android.R.attr.windowBackground});
        if(ta.getDrawable(0) != null) {
            if(ta.getDrawable(0) instanceof BitmapDrawable) {
                // The themed drawable is rewrapped so that this view gets its own BitmapDrawable
                // over the same bitmap.
                BitmapDrawable bmpDw = (BitmapDrawable)ta.getDrawable(0);
                bmpDw = (BitmapDrawable) duplicateBitmapDrawable(bmpDw);
                setBackgroundDrawable(bmpDw);
            }
            else if(ta.getDrawable(0) instanceof NinePatchDrawable) {
                NinePatchDrawable npDw = (NinePatchDrawable)ta.getDrawable(0);
                setBackgroundDrawable(npDw);
            }
        }
        ta.recycle();
        setPadding(2, 2, 2, 2);
        // ViewGroups skip onDraw by default; this turns it on so the border is drawn.
        setWillNotDraw(false);
    }
    private static Drawable duplicateBitmapDrawable(Drawable dw) {
        // Exact class match: subclasses of BitmapDrawable are returned unchanged, not rewrapped.
        if(dw.getClass().getCanonicalName().equals(BitmapDrawable.class.getCanonicalName())) {
            return new BitmapDrawable(((BitmapDrawable) dw).getBitmap());
        }
        return dw;
    }
}
