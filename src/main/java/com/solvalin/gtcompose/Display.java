/*
 * Draws a tempo readout: a filled, framed rectangle with the BPM value centred in it, clipped to
 * the bounds that setBounds stores.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import java.text.NumberFormat;

public class Display {	
	private Rect _rect = new Rect();
	private Rect _tmpRect = new Rect();
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	
	protected Display() {
		_paint.setColor(0xFFBC5D1C);
		_tpaint.setColor(0xFFDDDFDE);
	}
	
	protected void setBounds(Rect rect) {
		_rect.set(rect);
		
		// Integer arithmetic before conversion, e.g. a height of 40 gives 40*7/10 = 28.
		float textSize = _rect.height() * 7 / 10; // text % relative to display bounds
		_tpaint.setTextSize(textSize);
	}
	
	protected Rect getBounds() {
		return _rect;
	}
	
	public void draw(Canvas canvas, float bpm) {
		try {
			
			// Saving and restoring the canvas keeps the clip from leaking into later drawing.
			int saveCnt = canvas.save();
			
			canvas.clipRect(_rect, Region.Op.INTERSECT);
			
			// fill
			_paint.setColor(0xFF293575);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);			
			canvas.drawRect(_rect, _paint);
			
			// frame
			_paint.setColor(0xFF210900);
			_paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(_rect, _paint);
			
			// text
			NumberFormat nFormat = NumberFormat.getInstance();
			// Keeps at most one fraction digit in the current locale's format, e.g. 98.5 shows as
			// "98.5 BPM" and 120 as "120 BPM".
			nFormat.setMaximumFractionDigits(1);
			String txt = nFormat.format(bpm) + " BPM";
			_tpaint.getTextBounds(txt, 0, txt.length(), _tmpRect);
			
			// x centres the measured text width; the baseline sits half the spare height above the
			// bottom, e.g. height 40 and text size 28 give bottom minus 6.
			canvas.drawText(
				txt,
				_rect.left + (_rect.width()-_tmpRect.width()) / 2,
				_rect.bottom - (int)((_rect.height()-_tpaint.getTextSize()) / 2) ,
				_tpaint);
			
			canvas.restoreToCount(saveCnt);
			
		}
		catch(Throwable ex) {
		}
	}
}
