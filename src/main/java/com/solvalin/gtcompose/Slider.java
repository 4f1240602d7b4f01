/*
 * Draws a horizontal slider on a canvas and drives it with touch events passed in by its owner.
 * The value is a fraction from 0 to 1, mapped onto a track inset by the knob radius at both ends.
 * A press inside the bounds captures later moves until up or cancel. Each change made by touch is
 * reported to the listener with the slider's id, followed by a redraw request. Until setBounds
 * gives a non-empty rect, the slider draws nothing and ignores touches.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.solvalin.gtcompose.theme.Themes;

public class Slider
{
	public interface SliderListener {
		public void sliderredraw();
		public void onSliderChanged( int id, double value );
	}

	protected int _id = 0;
	protected double _value = 0.0;
	protected Rect _rect = new Rect();
	protected SliderListener _listener = null;
	protected boolean _tracking = false;
	protected Paint _paint = new Paint( Paint.ANTI_ALIAS_FLAG );

	public Slider( int id ) {
		_id = id;
	}

	public void setListener( SliderListener listener ) {
		_listener = listener;
	}

	/** value 0..1; the listener is not called */
	public void setValue( double value ) {
		if ( value < 0.0 ) value = 0.0;
		if ( value > 1.0 ) value = 1.0;
		_value = value;
	}

	public void setBounds( Rect rect ) {
		_rect.set( rect );
	}

	protected int knobRadius() {
		// A third of the height, so a 90-pixel-high rect gives a radius of 30; the track is inset
		// by this radius at both ends.
		return _rect.height() / 3;
	}

	protected void setFromX( float x ) {
		int r = knobRadius();
		// The usable span excludes a radius at each end. For left 0, width 200 and r 10, the span
		// is 180 and x 110 gives (110-0-10)/180 ≈ 0.556. A rect no wider than two radii always
		// gives 0.
		double span = _rect.width() - 2 * r;
		double value = 0.0;
		if ( span > 0 )
			value = ( x - _rect.left - r ) / span;
		if ( value < 0.0 ) value = 0.0;
		if ( value > 1.0 ) value = 1.0;
		// An unchanged value, such as repeated moves past an end, fires no callbacks.
		if ( value == _value )
			return;
		_value = value;
		if ( _listener == null )
			return;
		_listener.onSliderChanged( _id, _value );
		_listener.sliderredraw();
	}

	public boolean handleTouchEvent( MotionEvent event ) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch ( event.getActionMasked() ) {
		case MotionEvent.ACTION_DOWN:
			// Only a press inside non-empty bounds starts tracking; later events check only
			// _tracking, so a drag may leave the rect.
			if ( _rect.isEmpty() || !_rect.contains( x, y ) )
				return false;
			_tracking = true;
			setFromX( x );
			return true;
		case MotionEvent.ACTION_MOVE:
			if ( !_tracking )
				return false;
			setFromX( x );
			return true;
		case MotionEvent.ACTION_UP:
			if ( !_tracking )
				return false;
			setFromX( x );
			_tracking = false;
			return true;
		// Cancel ends tracking without taking the last position.
		case MotionEvent.ACTION_CANCEL:
			if ( !_tracking )
				return false;
			_tracking = false;
			return true;
		}
		// Any other action is claimed only while a drag is in progress.
		return _tracking;
	}

	public void draw( Canvas canvas ) {
		if ( _rect.isEmpty() )
			return;
		int r = knobRadius();
		float cy = _rect.exactCenterY();
		float left = _rect.left + r;
		float right = _rect.right - r;
		// Places the knob between the inset ends; with a value of 0.25 on a track from 10 to 190,
		// it lands at 10 + 180 * 0.25 = 55.
		float knobX = left + (float)( ( right - left ) * _value );
		_paint.setStyle( Paint.Style.STROKE );
		// Line thickness grows with the knob, so r 30 gives a stroke of 16.
		_paint.setStrokeWidth( r / 2.0f + 1.0f );
		_paint.setColor( Themes.keyboard_linesColor );
		canvas.drawLine( left, cy, right, cy, _paint );
		_paint.setColor( Themes.tabs_selectionColor );
		canvas.drawLine( left, cy, knobX, cy, _paint );
		_paint.setStyle( Paint.Style.FILL );
		canvas.drawCircle( knobX, cy, r, _paint );
	}
}
