/*
 * Grid of metric buttons, three per row, where the button matching _metrics is drawn as on. Each
 * button is a PushBtn that reports back through this view. Every touch goes to all buttons, a
 * click on button i sets _metrics to METRICS[i] and tells the listener, and redraw requests become
 * postInvalidate. setMetrics changes the selection from outside without calling the listener.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MetricsSelector extends View
    implements PushBtn.ButtonListener
{
	public interface MetricsListener {
		public void MetricsSelected(int metrics);
	}

	/** Takt metric codes: 4/4 3/4 2/4 5/4 6/4 5/8 7/8 9/8 12/8 */
	private static final int[] METRICS = { 0, 1, 2, 3, 4, 11, 12, 13, 14 };
	private static final int COLUMNS = 3;

	/**
	 * Indexed like METRICS; each button's id is its index, which onClick maps back to a metric
	 * code.
	 */
	protected MetricsButton[] _buttons = new MetricsButton[METRICS.length];
	protected int _metrics = 0;
	protected MetricsListener _listener = null;
	protected Rect _drawRect = new Rect();
	protected Rect _tmpRect = new Rect();

	/** Used when creating views from java (not from XML) */
	public MetricsSelector(Context context)
	{
		super(context);
		init(context);
	}

	/** Used when inflating xml layout */
	public MetricsSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public MetricsSelector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Buttons have no bounds until onSizeChanged lays them out, so before the first layout nothing
	 * is drawn and no touch hits.
	 */
	protected void init(Context context)
	{
		for (int i = 0; i < METRICS.length; ++i) {
			_buttons[i] = new MetricsButton(i);
			_buttons[i].setMetrics(METRICS[i]);
			_buttons[i].setListener(this);
		}
		updateStates();
	}

	public void setListener(MetricsListener listener)
	{
		_listener = listener;
	}

	public void setMetrics(int metrics)
	{
		// A code that is not in METRICS leaves every button off.
		_metrics = metrics;
		updateStates();
		postInvalidate();
	}

	protected void updateStates()
	{
		for (int i = 0; i < METRICS.length; ++i)
			_buttons[i]._state = (METRICS[i] == _metrics) ? 1 : 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		getDrawingRect(_drawRect);
		// Rounds up, so 9 metrics in 3 columns give 3 rows. For a 300x240 view the cells are
		// 100x80 with an 8 px margin, so button 4 gets the rect (108, 88, 192, 152).
		int rows = (METRICS.length + COLUMNS - 1) / COLUMNS;
		int cw = _drawRect.width() / COLUMNS;
		int ch = _drawRect.height() / rows;
		int margin = Math.min(cw, ch) / 10;
		for (int i = 0; i < METRICS.length; ++i) {
			int left = _drawRect.left + (i % COLUMNS) * cw;
			int top = _drawRect.top + (i / COLUMNS) * ch;
			_tmpRect.set(left + margin, top + margin, left + cw - margin, top + ch - margin);
			_buttons[i].setBounds(_tmpRect);
		}
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try {
			boolean hit = false;
			for (int i = 0; i < METRICS.length; ++i) {
				// Every button sees every event, and only the one the gesture started on claims
				// it.
				if (_buttons[i].handleTouchEvent(event, 0))
					hit = true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				// States are rebuilt from _metrics when a gesture ends, so the highlight follows
				// the selection whatever state the pressed button restored.
				updateStates();
				postInvalidate();
			}
			if (hit)
				return true;
			// When no button was hit, the platform default decides whether the rest of the gesture
			// is delivered.
			return super.onTouchEvent(event);
		} catch (Throwable t) {
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		try {
			super.onDraw(canvas);
			for (int i = 0; i < METRICS.length; ++i)
				_buttons[i].draw(canvas);
		} catch (Throwable t) {
		}
	}

	@Override
	public void onClick(int id)
	{
		// Ids outside the array are ignored.
		if (id < 0 || id >= METRICS.length)
			return;
		_metrics = METRICS[id];
		updateStates();
		postInvalidate();
		if (_listener != null)
			_listener.MetricsSelected(_metrics);
	}

	/**
	 * No click sound is played here.
	 */
	@Override
	public void playClick(int id)
	{
	}

	@Override
	public void redraw()
	{
		postInvalidate();
	}
}
