/*
 * Button drawn directly on a canvas by its owner view instead of being a platform widget. The
 * owner sets its bounds, calls draw and feeds it MotionEvents, and the button reports back through
 * ButtonListener. A press sets state 2, and a release inside the bounds calls onClick with the
 * button's id. The state then returns to what it was before the press, or to 0 when _staysOff is
 * set. Subclasses change the look by overriding drawBack, drawFace or acceptTouch.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

public class PushBtn
{
	/**
	 * Implemented by the owner view: playClick runs on a press, onClick on a release inside the
	 * bounds, and redraw whenever the look changes.
	 */
	public interface ButtonListener
	{
		void onClick(int id);
		void playClick(int id);
		void redraw();
	}

	protected int _id = 0;
	protected String _text = null;
	protected Rect _rect = new Rect();
	protected Rect _textRect = new Rect();
	protected RectF _tmpRect = new RectF();
	/**
	 * One paint serves for both fill and text, and each draw step sets its colour and style before
	 * use.
	 */
	protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	protected int _state = 0;//0 normal, 1 on, 2 pressed
	protected boolean _staysOff = false;

	protected int _color = 0xff3b3b43;
	protected int _colorFill = 0xffdddfde;
	protected int _selectColor = 0xfff3b848;
	protected int _activeColor = 0xff7e9aac;

	protected ButtonListener _listener = null;
	private boolean _tracking = false;
	/**
	 * State to restore when the gesture ends, so a button that was on is on again after a press.
	 */
	private int _stateBeforePress = 0;

	public PushBtn(int id)
	{
		_id = id;
	}

	public void setListener(ButtonListener listener)
	{
		_listener = listener;
	}

	public void setFillColor(int color)
	{
		_colorFill = color;
	}

	protected void setText(String text)
	{
		_text = text;
	}

	protected void setBounds(Rect r)
	{
		_rect.set(r);
		// Text height follows the button height: a button 60 px tall gets 20 px text.
		_tpaint.setTextSize(_rect.height()/3.0f);
	}

	public void draw(Canvas canvas)
	{
		try
		{
			// Canvas state is saved and restored around the subclass drawing, so clips or
			// transforms made there do not leak out.
			int saveCount = canvas.save();
			drawBack(canvas);
			drawFace(canvas);
			canvas.restoreToCount(saveCount);
		}
		catch(Throwable ex)
		{

		}
	}

	protected void drawBack(Canvas canvas)
	{
		if(_state == 2)//pressed
			_tpaint.setColor(_selectColor);
		else if(_state == 1)//on
			_tpaint.setColor(_activeColor);
		else
			_tpaint.setColor(_colorFill);
		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_rect, _tpaint);
	}

	protected void drawFace(Canvas canvas)
	{
		if(_text == null || _text.length() <= 0) return;
		_tpaint.setColor(_color);
		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		_tpaint.getTextBounds(_text, 0, _text.length(), _textRect);
		// Centres the text bounds: in a rect from y 0 to 60 with text 20 high, the baseline goes
		// at 40.
		int x = _rect.left + (_rect.width() - _textRect.width())/2;
		int y = _rect.bottom - (_rect.height() - _textRect.height())/2;
		canvas.drawText(_text, x, y, _tpaint);
	}

	protected boolean acceptTouch(int x, int y)
	{
		return _rect.contains(x, y);
	}

	//returns true for every event of a gesture that started on the button
	public boolean handleTouchEvent(MotionEvent event, int scrollY)
	{
		int x = (int)event.getX();
		// scrollY moves the touch into content coordinates when the owner scrolls.
		int y = (int)event.getY() + scrollY;

		switch(event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			if(!acceptTouch(x, y)) return false;
			_tracking = true;
			_stateBeforePress = _state;
			_state = 2;
			if(_listener != null)
			{
				_listener.playClick(_id);
				_listener.redraw();
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if(!_tracking) return false;
			// Sliding off the button shows the pre-press state and sliding back shows it pressed
			// again, with a redraw only when the state changes.
			int state = acceptTouch(x, y) ? 2 : _stateBeforePress;
			if(state != _state)
			{
				_state = state;
				if(_listener != null) _listener.redraw();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if(!_tracking) return false;
			_tracking = false;
			// The state is restored before onClick, so the listener can set the final state
			// itself.
			_state = _staysOff ? 0 : _stateBeforePress;
			if(_listener != null)
			{
				if(acceptTouch(x, y)) _listener.onClick(_id);
				_listener.redraw();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if(!_tracking) return false;
			cancelTouchEvent();
			return true;
		}
		// Other actions, such as extra pointers, are claimed only while a gesture is being
		// tracked.
		return _tracking;
	}

	/**
	 * Ends a tracked press without a click; does nothing when no press is tracked.
	 */
	public void cancelTouchEvent()
	{
		if(!_tracking) return;
		_tracking = false;
		_state = _staysOff ? 0 : _stateBeforePress;
		if(_listener != null) _listener.redraw();
	}
}
