/*
 * A touch-driven view that maps a Slider's fractional position to whole numbers between a minimum
 * and a maximum. Every touch event goes to the slider first, and its callbacks come back through
 * the SliderListener methods here: redraw requests post an invalidate, and position changes are
 * turned into integers for the registered Listener. setValue goes the other way, turning an
 * integer into a fraction for the slider. The slider's bounds follow the view's drawing rectangle,
 * which is refreshed on each size change.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SliderNumberSelector extends View
    implements Slider.SliderListener
{
	/**
	 * Receives the integer produced from each slider change; it is called only while a listener is
	 * set.
	 */
	public interface Listener {
		public void onValueSelected(int val);
	}
	
	private static final int SLIDER_ID = 1;
	
	protected int _minValue = 0; 
	protected int _maxValue = 1; 
    /**
     * Every callback from this slider reports SLIDER_ID, and onSliderChanged ignores the id.
     */
    protected Slider _slider = new Slider( SLIDER_ID ); 

    protected Rect _drawRect = new Rect();

    protected Listener _listener = null;
    
	/** Used when creating views from java (not from XML) */
	public SliderNumberSelector(Context context)
	{
		super(context);
		// Each constructor switches to a software layer before init, so the slider is created and
		// given bounds the same way whichever constructor is used.
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init(context);
	}

	/** Used when inflating xml layout */
	public SliderNumberSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init(context);
	}
	
	public SliderNumberSelector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init(context);
	}
	
	public void setMin( int min ) { _minValue = min; }
	public void setMax( int max ) { _maxValue = max; }
	/**
	 * The value is clamped to the range and scaled to 0..1: with min 0 and max 10, 15 becomes 10
	 * and gives 1.0, and 3 gives 0.3.
	 */
	public void setValue( int value ) {
		try {
			if ( value < _minValue ) value = _minValue;
			if ( value > _maxValue ) value = _maxValue;
			double valueDouble = value - _minValue;
			double maxDouble = _maxValue - _minValue;
			_slider.setValue( valueDouble / maxDouble );
			postInvalidate();
		} catch ( Throwable t ) {
		}
	}
	
	public void setListener( Listener list ) {
		_listener = list;
	}
	
	/**
	 * Bounds taken here can be empty before layout, so onSizeChanged sets them again once the real
	 * size is known.
	 */
	protected void init( Context context ) {
		setSliderBounds();
	    _slider.setListener(this);
	}

    @Override 
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged( w, h, oldw, oldh );
        setSliderBounds();
        postInvalidate();
    }
    
	protected void setSliderBounds() {
		getDrawingRect( _drawRect );
		_slider.setBounds( _drawRect );
	}

	@Override
	public void sliderredraw() {
        postInvalidate();
	}

	@Override
	public void onSliderChanged( int id, double val ) {
		if ( _listener==null )
			return;
		
		try {
			double minValueDouble = _minValue;
			double delta = _maxValue - _minValue;
			double newVal = minValueDouble + delta * val;
			// The 1e-9 nudge stops a value just under a whole number from truncating down, so
			// 2.9999999999999996 still gives 3.
			int newValInt = (int)( newVal + 1e-9 );
			_listener.onValueSelected( newValInt );
		} catch ( Throwable t ) {
		}
	}
	
	@Override 
	public boolean onTouchEvent( MotionEvent event ) {
		try {
			// Events the slider consumes never reach the default View handling.
			if ( _slider.handleTouchEvent( event ) )
				return true;
			return super.onTouchEvent( event );
		} catch ( Throwable t ) {
			// An exception still reports the event as consumed.
			return true; 
		}
	}

	@Override 
	protected void onDraw( Canvas canvas ) {
		try {
			super.onDraw( canvas );
			_slider.draw( canvas );
		} catch ( Throwable t ) {
		}
	}
}
