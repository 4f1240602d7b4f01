/*
 * Circle button whose face is a white plus sign.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;

//the round "new" button at the bottom right of the song list
public class NewTabBtn extends PushCircleBtn
{
	public NewTabBtn(int id)
	{
		super(id);
	}

	@Override
	protected void drawFace(Canvas canvas)
	{
		float cx = _rect.centerX();
		float cy = _rect.centerY();
		// Each arm reaches half of radius() on either side of the centre; for radius() 30, the
		// lines are 30 long and 5 thick.
		float r = radius()/2;
		float sw = _tpaint.getStrokeWidth();
		_tpaint.setStrokeWidth(r/3);
		_tpaint.setColor(0xffffffff);
		_tpaint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(cx - r, cy, cx + r, cy, _tpaint);
		canvas.drawLine(cx, cy - r, cx, cy + r, _tpaint);
		// The paint is shared with the rest of the button, so its stroke width is restored.
		_tpaint.setStrokeWidth(sw);
	}
}
