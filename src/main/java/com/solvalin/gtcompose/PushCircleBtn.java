/*
 * Draws a push button as a filled circle whose color follows its state: 2 is pressed, 1 is on and
 * anything else is off. switchOn and switchOff set that state and ask the listener, if there is
 * one, to redraw. The face is drawn by PushBtn in the tab button text color, which is set again
 * before each draw.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalin.gtcompose.theme.Themes;

public class PushCircleBtn extends PushBtn
{
	public PushCircleBtn(int id)
	{
		super(id);
	}

	public void switchOn()
	{
		_state = 1;
		if(_listener != null) _listener.redraw();
	}

	public void switchOff()
	{
		_state = 0;
		if(_listener != null) _listener.redraw();
	}

	protected float radius()
	{
		// Uses half the shorter side so the circle fits inside the rect; a 100x60 rect gives a
		// radius of 30.
		float r = _rect.width() > _rect.height() ? _rect.height() : _rect.width();
		return r/2;
	}

	@Override
	protected void drawBack(Canvas canvas)
	{
		if(_state == 2)//pressed
			_tpaint.setColor(Themes.serverBtnSelect);
		else if(_state == 1)//on
			_tpaint.setColor(Themes.tabs_playSelectionColor);
		else
			_tpaint.setColor(Themes.tabs_metricColor);
		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawCircle(_rect.centerX(), _rect.centerY(), radius(), _tpaint);
	}

	@Override
	protected void drawFace(Canvas canvas)
	{
		_color = Themes.tabs_btn_textColor;
		super.drawFace(canvas);
	}
}
