/*
 * Draws a push button as a rounded rectangle with a centred label and an optional price line below
 * it. The constructor sets PushBtn's colour fields, setBounds sizes the text from the button
 * height, and drawBack and drawFace pick colours from _state. States 1 and 2 fill with the select
 * colour; any other state draws a light fill with a coloured frame.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GoProBtn extends PushBtn
{
	
	String _priceText = "";
	
	/**
	 * Frame colour used only in the unpressed drawing; setFrameColor changes it.
	 */
	int _colorBounds =  0xFF278A1D;
	
	public GoProBtn(int id)
	{
		super(id);
		
		_staysOff = true;
		_color =  0xFF278A1D;
		_colorFill =  0xFFDDDFDE;
		
		_selectColor =  0xFF0A5109;
		_activeColor =  0xFFDDDFDE;
		
	}



	public void setFrameColor(int color)
	{
		_colorBounds = color;
	}
	



	@Override
	public void  setBounds(Rect rect)
	{
	    if(rect == null) return;
	    
	    _rect.set(rect);
	  	     
	    // Text height is the rect height divided by 3.5, so a 70-pixel button gets 20-pixel text.
	    float textSize   = _rect.height()/3.5f;

	    _tpaint.setTextSize(textSize);
	}
	
	@Override
	public void drawBack(Canvas canvas)
	{
		try
		{
			// The stroke width is saved and restored so this drawing leaves the shared paint as it
			// found it.
			float strokeW = _tpaint.getStrokeWidth();
			
			_tpaint.setStrokeWidth(2.f);
			
			// The corner radius is a fifth of the height.
			float rx = _rect.height()/5.f;
			
			_tmpRect.set(_rect);
			 
			
			if(_state == 2)
			{
			    _tpaint.setColor(_selectColor);
			    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			    canvas.drawRoundRect(_tmpRect, rx, rx, _tpaint);
			}
			else
			if(_state  == 1)
			{
			    _tpaint.setColor(_selectColor);
			    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			    canvas.drawRoundRect(_tmpRect, rx, rx, _tpaint);
			}
			else
			{
				
				_tpaint.setColor(_colorFill);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			    canvas.drawRoundRect(_tmpRect, rx, rx, _tpaint);
				
		        _tpaint.setColor(_colorBounds);
		        _tpaint.setStyle(Paint.Style.STROKE);
		        canvas.drawRoundRect(_tmpRect, rx, rx, _tpaint);
		        
		        _tpaint.setColor(_color);
				
			}
			
			_tpaint.setStrokeWidth(strokeW);
			
		
	}
	catch (Throwable th)
	{
		
	}
		
			 
	}

	@Override
	public void drawFace(Canvas canvas)
	{
		try
		{
			// With no label, nothing is drawn, not even the price line.
			if(_text == null) return;
			
			int tl = _text.length();
			
			if(tl <= 0) return;
			
			if(_state  == 2)
			{
			    _tpaint.setColor(_activeColor);
			    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else
			if(_state == 1)
			{
			    _tpaint.setColor(_color);
			    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else
			{
			    _tpaint.setColor(_color);
			    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			
 
			_tpaint.getTextBounds(_text, 0, tl, _textRect);
		    
		    int x   = _rect.left + (_rect.width()  - _textRect.width())/(2);
		    // y is the text baseline. With height 70 and 20-pixel text, it sits (35 - 20)/2 = 7
		    // pixels above the bottom after integer division.
		    int y   = _rect.bottom  - ((_rect.height()/2 - _textRect.height()) / 2);
		    
		    canvas.drawText(_text, x, y, _tpaint);
		    
		    tl = _priceText.length();
		    
		    // An empty price text leaves only the label drawn.
		    if(tl <= 0) return;
		    
		    _tpaint.getTextBounds(_priceText, 0, tl, _textRect);
			    
			x   = _rect.left + (_rect.width()  - _textRect.width())/(2);
			// The price line's baseline is one text height below the label's.
			y +=  _textRect.height();
		 
			canvas.drawText(_priceText, x, y, _tpaint);
			    
			
	  }
	  catch (Throwable th)
	   {
		
	   } 
			 
	}

	public void setPriceText(String text)
	{
		_priceText = text;
	}
 
 

}
