/*
 * Shows a time signature on a push button as two stacked numbers, upper over lower. When pressed
 * or active, drawBack fills the rect with the selection color. Otherwise it draws a fill in
 * _colorFill and an outline in _color, which the constructor sets to 0, fully transparent.
 * drawFace renders _metrics, a Takt metric constant, and shows any unknown value as 4 over 4.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalin.gtcompose.tabs.Takt;
import com.solvalin.gtcompose.theme.Themes;

public class MetricsButton extends PushBtn 
{
	public int _metrics = 0;
	private Rect _textRect = new Rect();
    protected MetricsButton(int id) 
	{
		super(id);
		_color = 0;
		_colorFill = 0;
		_selectColor = Themes.tabs_selectionColor;
		_activeColor = Themes.tabs_selectionColor;
	}
    
    public void setMetrics(int metrics)
    {
    	_metrics = metrics;
    }
    
	@Override
	protected void drawBack(Canvas canvas) 
	{
		try{
			float sw = _tpaint.getStrokeWidth();
			// Outline width is 2 px; the previous width in sw is restored at the end.
			_tpaint.setStrokeWidth(2);
			_tmpRect.set(_rect);
			if(_state == 2)//pressed
			{
				_tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else if(_state == 1)//active
			{
				_tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			} 
			else //normal
			{
				_tpaint.setColor(_colorFill);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRect(_rect, _tpaint);
				_tpaint.setColor(_color);
				_tpaint.setStyle(Paint.Style.STROKE);
			}
			canvas.drawRect(_rect, _tpaint);
			_tpaint.setStrokeWidth(sw);
			}catch(Throwable ex)
			{
			}
	}
	
	protected void drawMetric(Canvas canvas)
	{
		//绘制拍号
		float sty =  _rect.height()/5.0f; 
		// Text size is one fifth of the height, and the two lines take 2 * sty centered
		// vertically. For a 100 px rect, sty = 20, the upper baseline is top + 50 and the lower is
		// top + 70.
		_tpaint.setTextSize(sty);
		_tpaint.setColor(Themes.dlgTextColor);
		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		final String m34 = "3"; 
		final String m44 = "4";
		final String m55 = "5";
		final String m77 = "7";
		final String m88 = "8";
		final String m99 = "9";
		final String m1212 = "12";
		String xx = m34;
		String yy = m44;
		switch(_metrics)
		{
		case Takt.METRIC_44: xx = m44; yy = m44; break;
		case Takt.METRIC_34: xx = m34; yy = m44; break;
		case Takt.METRIC_24: xx = m24; yy = m44; break;
		case Takt.METRIC_54: xx = m54; yy = m44; break;
		case Takt.METRIC_64: xx = m64; yy = m44; break;
		case Takt.METRIC_58: xx = m55; yy = m88; break;// 5/8  
		case Takt.METRIC_78: xx = m77; yy = m88; break;//7/8 
		case Takt.METRIC_98: xx = m99; yy = m88; break;//9/8 
		case Takt.METRIC_128: xx = m1212 ; yy = m88; break;//12/8 
		default: xx = m44; yy = m44; break;
		}
		_tpaint.getTextBounds(xx, 0, xx.length(), _textRect);
		// Each number is centered horizontally on its own measured width.
		int py = _rect.left + (_rect.width() - _textRect.width())/2;
		int pry = _rect.top + (int)((_rect.height() - sty*2)/2);
		float pt = pry + (int)sty;
		canvas.drawText(xx, py, pt, _tpaint);
		_tpaint.getTextBounds(yy, 0, yy.length(), _textRect);
		canvas.drawText(yy, _rect.left + (_rect.width() - _textRect.width())/2, (int)(pt + sty), _tpaint);
	}
	
	static private final String m24 = "2";
	static private final String m54 = "5";
	static private final String m64 = "6";
	
	@Override
	protected void drawFace(Canvas canvas) 
	{
		try
		{
			drawMetric(canvas);
		}
		catch(Throwable ex)
		{
			
		}
	}
}
