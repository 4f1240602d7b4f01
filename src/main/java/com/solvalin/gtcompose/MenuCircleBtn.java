/*
 * Paints a round button on top of the PushBtn base. drawBack fills a circle sized to the shorter
 * side of _rect, choosing its color from _state and the scroll flag, and drawFace puts three
 * vertical dots on it. Errors in either drawing step are swallowed, so a failed step just draws
 * nothing.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class MenuCircleBtn extends PushBtn
{
	/**
	 * Keeps a color's RGB and replaces its alpha with 0x55; the constructor turns 0xff5e5e5e into
	 * 0x555e5e5e.
	 */
	protected static final int ALPHA_MASK = 0x55ffffff;
	protected Path _path = new Path();
	protected int _backColor = (0x00101010);
	protected int _faceColor =(0xff3b3b43);
	protected int _activeColor = (0xee454545);
	protected int _backColorS = (0xff5e5e5e);
	protected int _faceColorS = (0xffdddfde);
	
	protected boolean _bScroll = false;

	public MenuCircleBtn(int id) {
		super(id);
		_backColorS &= ALPHA_MASK;
	}
	
	public void setScrolled(boolean bScroll)
	{
		_bScroll = bScroll;
	}
	
	@Override
	protected void drawBack(Canvas canvas) 
	{
		try
		{
			float sw = _tpaint.getStrokeWidth();
			float cx = (_rect.left + _rect.right )/2;
			float cy = (_rect.top + _rect.bottom)/2;
			float rx = _rect.width();
			float ry = _rect.height();
			// The radius is half the shorter side, so an 80 x 60 rect gets a 30 px circle.
			rx = rx > ry ? ry : rx;
			rx = rx/2;
			
			if(_state == 2)//pressed
			{
				if(_bScroll)
					_tpaint.setColor(_backColorS);
				else
				  _tpaint.setColor(_backColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else if(_state == 1)//active
			{
				_tpaint.setColor(_activeColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else //normal
			{
				if(_bScroll)
					_tpaint.setColor(_backColorS);
				else
					_tpaint.setColor(_backColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			canvas.drawCircle(cx, cy, rx, _tpaint);
		}
		catch(Throwable ex)
		{
			
		}
	}
	
	@Override
	protected void drawFace(Canvas canvas) 
	{
		try
		{
			if(_bScroll)
				_tpaint.setColor(_faceColorS);
			else
			  _tpaint.setColor(_faceColor);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			int lx = _rect.width();
			int ly = _rect.height();
			// Dot radius is a sixteenth of the height, at least 1, with centers 4 radii apart: a
			// 64 px height gives radius 4 and dots at cy - 16, cy and cy + 16.
			int cc = ly/16;
			if(cc <1)cc = 1;
			int cx = (_rect.left + _rect.right)/2;
			int cy = (_rect.top + _rect.bottom)/2;
			canvas.drawCircle(cx, cy - cc*4, cc, _tpaint);
			cy = (_rect.top + _rect.bottom)/2;
			canvas.drawCircle(cx, cy, cc, _tpaint);
			cy = (_rect.top + _rect.bottom)/2;
			canvas.drawCircle(cx, cy + cc*4, cc, _tpaint);
		}
		catch(Throwable ex)
		{
			
		}
	}
}
