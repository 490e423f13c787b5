package com.fenvario.libs.ui;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class AfvCtrlRender {
	//Utilizado para não criar o Paint em cada User Control
	private static volatile Paint _pntIditMode1 = null;
	/**Método que desenha o nome da classe no centro do controle no modo de edição
	 * @param v Controle a ser desenhado
	 * @param canvas Objeto de desenho da View 
	 */
	public static void stdOnDraw(View v,Canvas canvas){
		// Only draws in the layout editor preview; on a device this does nothing.
		if (v.isInEditMode()){
			final int iW = v.getMeasuredWidth();
			final int iH = v.getMeasuredHeight();
			
			// One Paint is created lazily and reused by every control; its color is set before
			// each draw.
			if (_pntIditMode1 == null){
				_pntIditMode1 = new Paint(Paint.ANTI_ALIAS_FLAG);
			}
			String strText = v.getClass().getCanonicalName();
			Rect rct = new Rect();
            final TypedArray ta = v.getContext().getTheme().obtainStyledAttributes(
            							new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorPrimaryInverse});
            _pntIditMode1.getTextBounds(strText, 0, strText.length(), rct);
            
            _pntIditMode1.setColor(ta.getColor(0,0xFF000000));
            // Keeps the theme color's RGB and forces alpha to 0x33 for a light tint; for example,
            // the fallback 0xFFFFFFFF becomes 0x33FFFFFF.
            canvas.drawColor((ta.getColor(1,0xFFFFFFFF) & 0x00FFFFFF) | 0x33000000);
            canvas.drawText(strText, (iW / 2) - (rct.width() / 2), (iH/2) - (rct.height() / 2), _pntIditMode1);
            ta.recycle();
		}		
	}
}
