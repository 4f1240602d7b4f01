/*
 * Lays out a vertical, scrollable list of text rows inside a canvas rectangle, paints it, and
 * turns raw touch events into scrolling, flinging and row selection. Items live in a full list and
 * in a filtered visible list, and drawing, hit testing and selection indexes all refer to the
 * visible list. A press inside the rows highlights one row; a vertical drag past a threshold
 * becomes a scroll, and on release the menu either flings through a Scroller stepped by a
 * background Timer or selects the row under the press. Repaint requests and selection callbacks go
 * through a weakly held IRedraw. init must run before touch handling, because it creates the
 * Scroller and sizes the rows.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//menu class for draw and process touch event
public class Menu {

	/**
	 * Menu area in canvas coordinates, set by setBounds; drawing is clipped to it and hit tests
	 * are limited to it.
	 */
	protected Rect _bounds = new Rect();
	protected RectF _rctF = new RectF();
	/**
	 * Scratch rectangle shared by loadActualBoundsInTmpRect and drawItem, so its contents are
	 * valid only right after the call that filled it.
	 */
	protected Rect _tmpRect = new Rect();
	protected Rect _textRect = new Rect();
	protected int _firstVisibleItem = 0;
	/**
	 * Content offset in pixels; scrollTo keeps it within 0.._maxScrollY.
	 */
	protected int _scrollY = 0; //scroll from top
	protected int _maxY = 0;
	protected int _maxScrollY = 0;
	protected int actualHeight = 0;
	protected int _itemHeight = 0;
	protected int _itemPadding = 0;
	protected float _stroke = 1;
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int _oldX = 0;
	protected int _oldY = 0;
	protected boolean _isSelected = false;
	protected boolean _isMovedByX = false;
	protected VelocityTracker _velocityTracker = null;
	protected WeakReference<IRedraw> _redraw = null;
	protected boolean _isScrolling = false;
	/**
	 * Vertical drag distance in pixels a press must exceed before it counts as a scroll; init
	 * recomputes it from the display density.
	 */
	protected int _scrollDelta = 20;
	/**
	 * Scroll offset when the current drag or pointer handover began; drag positions are measured
	 * from it.
	 */
	protected int _startScrollY = 0;
	protected float _maxVelocity = 10;
	/**
	 * Fling velocity for the Scroller, stored with its sign inverted because dragging the finger
	 * up moves the content offset down.
	 */
	protected int _velocity = 0;
	protected int _activePointerId = 0;
	protected Scroller _scroller = null;
	protected boolean _isTablet = false;
	/**
	 * Non-null only while a fling animates; ACTION_UP treats a tap during a fling as "stop" rather
	 * than "select".
	 */
	private Timer _timer = null;
	private ArrayList<MenuItem> _items = new ArrayList<>();
	private ArrayList<MenuItem> _visibleItems = new ArrayList<>();
	/**
	 * _selectedItem is the chosen index and _hitItem the row highlighted while pressed, both
	 * indexes into _visibleItems, with -1 meaning none.
	 */
	private int _selectedItem = -1;
	private int _hitItem = -1;
	protected float _scale = 1;
	private int _maxItemHeight = 24;
	private float _textHeiht = 10;
	private static final int COLOR_TEXT = 0xFFDDDFDE;
	private static final int COLOR_BACK = 0xFA454545;
	private static final int COLOR_SELECTION = 0x33FFFFFF;
	private static final int COLOR_FRAME = 0xFA454545;
	// constructor
	public Menu(IRedraw redraw) {
		_redraw = null;
		if (redraw != null)
			_redraw = new WeakReference<>(redraw);
	}
	
	public int getVisibleItemsCount() {
		return _visibleItems.size();
	}
		
	/**
	 * Resets the items, the scroll range and the selection together, so a refilled list starts at
	 * the top.
	 */
	public void clearList() {
		try {
			_items.clear();
			_maxScrollY = 0;
			_scrollY = 0;
			_selectedItem = -1;

			_visibleItems.clear();
			
		} catch (Throwable e) {
		}		
	}
		
	/**
	 * Returns null for any index outside the visible list, including -1.
	 */
	public MenuItem getVisibleItem(int indx) {
		if (indx < 0)
			return null;
		try {
			if (indx >= _visibleItems.size())
				return null;
			MenuItem mi = _visibleItems.get(indx);
			return mi;
		} catch (Throwable e) {
		}
		return null;
	}
			
	/**
	 * A null name is ignored. New items start visible, go into both lists, and the scroll range is
	 * recomputed for the longer list.
	 */
	public void addItem(String name, int id) {
		if (name == null)
			return;
		try {	
			MenuItem item = new MenuItem();
			item._name = name;
			item._id = id;
			item._visible = true;
			_items.add(item);
			//add to visible
			_visibleItems.add(item);
			//calc scroll range
			initScroll();

		} catch (Throwable e) {
		}
	}
	
	/**
	 * Example: 10 rows of 38 px in a 200 px area give 380 - 200 = 180, plus 200/5 = 40, so 220. If
	 * the content fits, the range is 0. The extra fifth lets the last row scroll up past the
	 * bottom edge.
	 */
	private void initScroll() {
		_maxScrollY = _visibleItems.size() * _itemHeight;
		_maxScrollY -= _bounds.height();
		
		if (_maxScrollY < 0) {
			_maxScrollY = 0;
		} else {
			_maxScrollY += _bounds.height()/5;
		}
	}

	/**
	 * Example at density 2: rows are 17 * 160 / 72 * 2 ≈ 75 px, capped at 102 px and floored at 44
	 * px, and the drag threshold is about 13 px.
	 */
	public void init(Context context) {
		_scale = context.getResources().getDisplayMetrics().density;
// base on dpi = 160 (1 dp cnt. pixels)
		_scrollDelta = (int)pointToPx(3.0f);
		_maxVelocity = (int)pointToPx(1000.0f);
		_itemHeight = (int)pointToPx(17.0f);
		_maxItemHeight = (int)pointToPx(23.0f);
		if (_itemHeight > _maxItemHeight) {
			_itemHeight = _maxItemHeight;
		}
		int _minItemHeight = (int)pointToPx(10);
		if (_itemHeight < _minItemHeight)
			_itemHeight = _minItemHeight;
		_scroller = new Scroller(context);
		_tpaint.setColor(COLOR_TEXT);
	}
	
	/**
	 * Treats the value as points at 72 per inch, converts it to density-independent pixels at 160
	 * per inch, then scales by the device density.
	 */
	protected float pointToPx(float points) {
        return points * 160.0f / 72.0f * _scale;
	}
		
	/**
	 * Saving, clipping and restoring the canvas keeps the background and rows inside _bounds and
	 * leaves the caller's canvas state unchanged.
	 */
	public void draw(Canvas canvas) {
		try {
			int res = canvas.save();			
			canvas.clipRect(_bounds);
			//draw underline back
			drawBack(canvas);
			//draw what need(text...)
			drawFace(canvas);
			canvas.restoreToCount(res);			
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Copies _bounds but cuts the bottom to the content height. Example: 3 rows of 40 px in a 200
	 * px area give a bottom of top + 120, so presses below the last row count as outside.
	 */
	protected void loadActualBoundsInTmpRect() {
		
		_tmpRect.left = _bounds.left;
		_tmpRect.right = _bounds.right;
		_tmpRect.top = _bounds.top;
		_tmpRect.bottom = _bounds.bottom;
		
		int h = getVisibleItemsCount() * _itemHeight;
		if (_tmpRect.height() > h) {
			_tmpRect.bottom = _tmpRect.top + h;
		}
	}
	
	/**
	 * The corner radius is a quarter of the row height; the division is on integers before the
	 * result is widened to float.
	 */
	protected void drawBack(Canvas canvas) {
		try {
			_tpaint.setColor(COLOR_BACK);			
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			loadActualBoundsInTmpRect();
			float r = _itemHeight/4;
			_rctF.set(_tmpRect);
			canvas.drawRoundRect(_rctF, r, r, _tpaint);
			
		} catch (Throwable e) {
		}
	}
	
	/**
	 * The stroke width is restored afterwards because _tpaint is also used to draw the row text.
	 */
	protected void drawFrame(Canvas canvas) {
		try {
			//set stroke
			float oldStroke = _tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(_stroke);
			_tpaint.setColor(COLOR_FRAME);
			_tpaint.setStyle(Paint.Style.STROKE);
			loadActualBoundsInTmpRect();
			canvas.drawRect(_tmpRect, _tpaint);
			// restore stroke
			_tpaint.setStrokeWidth(oldStroke);
			
		} catch (Throwable e) {
		}		
	}
	
	/**
	 * Walks rows in content coordinates and passes each drawn row its offset relative to the
	 * scroll position. Example: rows of 40 px with _scrollY 50 skip row 0 and draw row 1 at -10,
	 * where the clip trims its top. The loop stops after the first row that starts below the
	 * visible area.
	 */
	protected void drawFace(Canvas canvas) {
		
		int sz = _visibleItems.size();
		_tpaint.setTypeface(Typeface.DEFAULT);		

        int h = _bounds.height();
        int y = 0;
        for (int i=0; i<sz; i++) {         	
             	        	
        	if (y+_itemHeight >= _scrollY) {

            	//draw item
        		drawItem(canvas, i, y-_scrollY);
        	}
        	
        	y += _itemHeight;
        	if (y > _scrollY + h)
            	break;
        	
        }        		
	}
	//draw menu item at vertical offset y
	protected void drawItem(Canvas canvas, int indx, int y) {
		try {
			int size_cursor = _itemHeight/18;
			_tmpRect.left = _bounds.left;
			_tmpRect.right = _bounds.right;
			_tmpRect.top = _bounds.top + y;
			_tmpRect.bottom = _tmpRect.top + _itemHeight;
			
			// Only the pressed row gets the translucent highlight; the persistent selection is not
			// drawn.
			if (indx == _hitItem) {
				_paint.setColor(COLOR_SELECTION);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				float r = _itemHeight/4;
				_rctF.set(_tmpRect);
				canvas.drawRoundRect(_rctF, r, r, _paint);
			}		
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			MenuItem item = _visibleItems.get(indx);
			String stmp = item._name;
			int xtext = _itemHeight/2;
			_tpaint.setColor(COLOR_TEXT);
			_tpaint.getTextBounds(stmp, 0, stmp.length(), _textRect);
			
			// center the text vertically in the item
			int yText = _tmpRect.top + _itemHeight - (_itemHeight - _textRect.height())/ 2;
			canvas.drawText(stmp, _tmpRect.left + xtext, yText, _tpaint);
		} catch (Throwable e) {
		}		
	}
			
	/**
	 * On tablets the row height grows to its maximum. Text size is 14/30 of the row height, and
	 * the stroke is 1/40 of it (halved on tablets) but at least 1 px. The scroll range is
	 * recomputed because it depends on the area height.
	 */
	public void setBounds(Rect bounds) {

		_bounds.set(bounds);
		//set other text size
		if ((_isTablet) && (_maxItemHeight > _itemHeight)) {
			_itemHeight = _maxItemHeight;
		}
		_tpaint.setTextSize(_itemHeight * 14/30);		
		if (_isTablet)
			_itemPadding = _itemHeight / 18;
		else
			_itemPadding = _itemHeight / 15;

		//reset stroke width
		_stroke = (float)_itemHeight / 40.0f;
		if (_isTablet) {
			_stroke /= 2.0f;
		}
		if (_stroke < 1)
			_stroke = 1;
		initScroll();
	}
		
	/**
	 * Clamps to the scroll range and requests a repaint only when the offset actually changes.
	 * Example: with a range of 220, scrollTo(300) settles at 220.
	 */
	public void scrollTo(int y) {
		int scrollY = _scrollY;
		_scrollY = y;
        if (_scrollY < 0)
            _scrollY = 0;
        if (_scrollY > _maxScrollY)
        	_scrollY = _maxScrollY;
        if (scrollY == _scrollY)
        	return;
        if (_redraw != null) 
        	_redraw.get().postRedraw();
	}
			
	/**
	 * When the tracked finger lifts, tracking moves to a remaining finger and the drag origin is
	 * rebased, so the content does not jump to the new finger's position.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == _activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            int newPointerIndex = pointerIndex == 0? 1 : 0;
            _oldX = (int)ev.getX(newPointerIndex);
            _oldY = (int)ev.getY(newPointerIndex);
            // Rebasing _startScrollY together with _oldY makes later moves continue from the
            // current offset.
            _startScrollY = _scrollY;
            _activePointerId = ev.getPointerId(newPointerIndex);
            if (_velocityTracker != null)
                _velocityTracker.clear();
        }    		
    }

	//touch
	public boolean handleTouchEvent(MotionEvent ev) {
        if (_velocityTracker == null)
            _velocityTracker = VelocityTracker.obtain();
        _velocityTracker.addMovement(ev);
        
        final int action = ev.getActionMasked();
        // findPointerIndex returns -1 once the tracked pointer is gone, and this falls back to the
        // first pointer.
        final int activeIndex = Math.max(0, ev.findPointerIndex(_activePointerId));
        final int x = (int)ev.getX(activeIndex);
        final int y = (int)ev.getY(activeIndex);
        
        switch (action) {
        
        // Only a press inside the content area starts a gesture. It records the origin and the
        // active pointer and highlights the row under it.
        case MotionEvent.ACTION_DOWN:
            _isScrolling = false;            
            _isSelected = false;
            _isMovedByX = false;
            _hitItem = -1;
            loadActualBoundsInTmpRect();
            if (_tmpRect.contains(x, y)) {
                _isSelected = true;
    	        _oldX = x;
    	        _oldY = y;        	        
    	        _activePointerId = ev.getPointerId(ev.getActionIndex());    	        
    	        _startScrollY = _scrollY;
    	        hitItemOnDown(_oldX, _oldY);
    	        if (_redraw != null)
    	        	_redraw.get().postRedraw();
            }        
            break;
            
        case MotionEvent.ACTION_MOVE: {
    		if (!_isSelected)
    			return false;

    			 // Example: starting at offset 100, dragging the finger up 30 px gives
    			 // scrollTo(100 + 30) = 130.
    			 int dy = y - _oldY;
    			 int dx = x - _oldX;
    			 
        		// Once the threshold is crossed, the gesture stays a scroll until release and the
        		// pressed-row highlight is dropped.
        		if (Math.abs(dy) > _scrollDelta) {
        	        _isScrolling = true; 
        	        _hitItem = -1;
        	        if (_redraw != null)
        	        	_redraw.get().postRedraw();
        		}
        		
    			if (_isScrolling) {
    		        // Velocity is in pixels per second, capped at _maxVelocity.
    		        _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                    final int initialVelocity = (int)_velocityTracker.getYVelocity(
                            _activePointerId);
    		        _velocity = initialVelocity;
    		        _velocity = -_velocity;
    				scrollTo(_startScrollY + _oldY - y);        												
    			} else {
    				// A sideways move of at least one row height marks the gesture so that release
    				// does not select.
    				if (Math.abs(dx) >= _itemHeight)
    					_isMovedByX = true;    				
    			}
    		}
    		break;
            
    	// A second finger that lands during a scroll becomes the tracked pointer, with the origin
    	// rebased to it.
    	case MotionEvent.ACTION_POINTER_DOWN: {
    		if (!_isSelected) {
    			return false;
    		}
    		if (!_isScrolling)
    			return false;
            final int pointerIndex = ev.getActionIndex();
            final int xx = (int)ev.getX(pointerIndex);
            final int yy = (int)ev.getY(pointerIndex);

            
            _oldX = xx;
            _oldY = yy;
            _startScrollY = _scrollY;
            _activePointerId = ev.getPointerId(pointerIndex);                
            }
    		break;
    		
    	case MotionEvent.ACTION_POINTER_UP:
    		if (!_isSelected) {
    			return false;
    		}
    		if (!_isScrolling)
    			return false;
            onSecondaryPointerUp(ev);
    		
    		break;
    		
    	// On a scroll, the release applies the final drag position and starts a fling. On a tap,
    	// it stops any fling and may select the row under the original press.
    	case MotionEvent.ACTION_UP: {
    		
    		if (!_isSelected) {
    			_hitItem = -1;
    			if (_redraw != null)
    				_redraw.get().postRedraw();
    			return false;
    		}
    		
    		boolean isH = false;
    		if (_isScrolling) {
    			scrollTo(_startScrollY + _oldY - y);
    			startScroll();
			} else {
		      // isH must be read before stopScroll, because stopScroll clears _timer.
		      isH = ((_timer == null) && (!_isMovedByX));
              stopScroll();
			}
    			
	        _isScrolling = false;
	        
	        if (_velocityTracker != null) {
	            _velocityTracker.recycle();
	            _velocityTracker = null;
	        }
	        
	        if (isH) {
	        	// Selection uses the press coordinates, not the release point.
	        	hit(_oldX, _oldY);
	        }	        
        	_isMovedByX = false;
	        if (_redraw != null)
	        	_redraw.get().postRedraw();
    		return true;
    		}
    		
    	// Cancel clears the highlight and gesture state without selecting anything.
    	case MotionEvent.ACTION_CANCEL:
    		_hitItem = -1;
    		if (_redraw != null)
    			_redraw.get().postRedraw();
    		if (!_isSelected)
    			return false;
	        _isSelected = false;
	        _isScrolling = false;
        	_isMovedByX = false;
	        if (_velocityTracker != null) {
	            _velocityTracker.recycle();
	            _velocityTracker = null;
	        }
    		return true;
        }
        
        // Down, move and pointer events end up here and are consumed only while this menu owns the
        // gesture.
        if (_isSelected) {
        	return true;
        }
        
        return false;
        
    }
	
	
	/**
	 * Returns -1 when nothing is selected or when the index no longer fits the visible list.
	 */
	public int getSelectedItemId() {
		if (_selectedItem < 0)
			return -1;
		if (_selectedItem >= _visibleItems.size())
			return -1;
		MenuItem item = _visibleItems.get(_selectedItem);
		if (item == null)
			return -1;
		return item._id;
	}
		
	public String getSelectedItemName() {
		if (_selectedItem < 0)
			return null;
		if (_selectedItem >= _visibleItems.size())
			return null;
		MenuItem item = _visibleItems.get(_selectedItem);
		if (item == null)
			return null;
		return item._name;
		
	}
		
	public void clearVisibleSelection() {
		_hitItem = -1;
		if (_redraw != null)
			_redraw.get().postRedraw();
	}
	
	/**
	 * run executes on the Timer thread, not the UI thread; the synchronized scroll methods
	 * serialize it with start and stop.
	 */
	class TimeScrollWorker extends TimerTask {
		public TimeScrollWorker() {
		}

		public void run() {
			onTimerScroll();
		}
	}

	/**
	 * Each fling gets its own daemon timer that ticks every 15 ms with no initial delay, after any
	 * earlier timer is cancelled.
	 */
	private void startTimer() {
		stopTimer();
		_timer = new Timer(true);
		TimeScrollWorker task = new TimeScrollWorker();
		_timer.schedule(task, 0, 15);
	}

	/**
	 * Nulling the field is what lets ACTION_UP see that no fling is running.
	 */
	private void stopTimer() {
		if (_timer == null)
			return;
		_timer.cancel();
		_timer.purge();
		_timer = null;
	}

	/**
	 * Flings vertically from the current offset, limited to 0.._maxScrollY.
	 */
	protected synchronized void startScroll() {
		_scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
		startTimer();
	}

	protected synchronized void stopScroll() {
		stopTimer();
		if (!_scroller.isFinished()) {
			_scroller.forceFinished(true);
		}
	}

	/**
	 * Each tick applies the Scroller position through scrollTo, which clamps it and requests a
	 * repaint from this timer thread. Ticking stops once computeScrollOffset reports the animation
	 * is over.
	 */
	protected synchronized void onTimerScroll() {
		
		if (_scroller.isFinished()) {
			stopScroll();
			return;
		}

		boolean isRedraw = _scroller.computeScrollOffset();
		scrollTo(_scroller.getCurrY());

		if (!isRedraw) {
			stopScroll();
		}
	}
	
	/**
	 * Converts the touch into content coordinates and selects the first row whose bottom reaches
	 * it. Example: top 100, scroll 50 and touch y 130 give 80; with 40 px rows, row 1 is selected.
	 * A point below the last row selects nothing.
	 */
	protected void hit(int xx, int yy) {
		
		if (!_bounds.contains(xx, yy))
    		return;
    	
    	yy += _scrollY;
    	yy -= _bounds.top;
    	
        int sz = _visibleItems.size();
        int h = _bounds.height();
        
int dx = _itemHeight / 18;

        int y = 0;
        for (int i=0; i<sz; i++) {
        	
        	if (y + _itemHeight >= yy) {
            	setSelection(i);
        		break;
        	}
        	y += _itemHeight;
        	if (y > _scrollY + h)
            	break;
        }        
        
	}
	
	/**
	 * Uses the same row lookup as hit but only sets the pressed highlight.
	 */
	protected void hitItemOnDown(int xx, int yy) {
		_hitItem = -1;
		if (!_bounds.contains(xx, yy))
    		return;
    	yy += _scrollY;
    	yy -= _bounds.top;
    	
        int sz = _visibleItems.size();
        int h = _bounds.height();
        
        int y = 0;
        for (int i=0; i<sz; i++) {
        	
        	if (y + _itemHeight >= yy) {
        		_hitItem = i;
        		break;
        	}
        	y += _itemHeight;
        	if (y > _scrollY + h)
            	break;
        }        
	}
	
	/**
	 * Needs a live IRedraw; without one, nothing changes. The index is stored even when invalid,
	 * but the listener gets the item id only when the index maps to a visible item.
	 */
	public void setSelection(int indx) {
		try {
			IRedraw redraw = _redraw.get();
			if (redraw == null)
				return;
			_selectedItem = indx;
			redraw.postRedraw();
			MenuItem item = getVisibleItem(_selectedItem);
			if (item == null)
				return;
			_hitItem = -1;			
			redraw.onMenuItemSelected(item._id);
		} catch (Throwable e) {
			
		}		
	}
	
	/**
	 * Sets _scrollY directly, without clamping or a repaint. Example: a 200 px area, 40 px rows
	 * and row 7 selected (y 280) at scroll 0 give 280 + 40 - 200 = 120.
	 */
	public void makeSelectionVisible() {
		try {
			int sz = _visibleItems.size();
			int h = _bounds.height();
			int y = 0;
			for (int i=0; i<sz; i++) {		        	
		        	if (_selectedItem == i) {
		        		if (y<_scrollY) {
		        			_scrollY = y;
		        			return;
		        		}
		        		if (y + _itemHeight > _scrollY + h) {
		        			_scrollY = y + _itemHeight - h;
		        			return;
		        		}
		        		return;
		        	}
		        	y += _itemHeight;
			}
			
		} catch (Throwable e) {		
		}		
	}

	private void clearItems() {

		if (_items != null)
			_items.clear();
		_hitItem = -1;
		if (_visibleItems != null)
			_visibleItems.clear();		
	}
	
	/**
	 * Tests against the rectangle trimmed to the content height, not the full bounds.
	 */
	public boolean isPointInside(int x, int y) {
		
		if (_bounds == null)
			return false;		
		
		loadActualBoundsInTmpRect();
		if (_tmpRect.contains(x, y)) {
			return true;
		}
		return false;		
	}

	/**
	 * Rebuilds the visible list in the original order, skipping null and hidden items; the scroll
	 * range and selection are left to the caller.
	 */
	public void reloadVisibleItems() {
		try {
			int sz = _items.size();
			_visibleItems.clear();
			for (int i = 0; i < sz; i++) {
				MenuItem item = _items.get(i);
				if (item == null)
					continue;
				if (!item._visible)
					continue;
				_visibleItems.add(item);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Every item with the given id is updated. The selection follows the same item object into the
	 * new list and becomes -1 if that item is now hidden.
	 */
	public void makeItemVisible(int id, boolean visible) {
		try {
			MenuItem selected = getVisibleItem(_selectedItem);
			int sz = _items.size();
			for (int i = 0; i < sz; i++) {
				MenuItem item = _items.get(i);
				if (item == null)
					continue;
				if (item._id == id)
					item._visible = visible;
			}
			reloadVisibleItems();
			_selectedItem = _visibleItems.indexOf(selected);
			initScroll();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
			
	/**
	 * postRedraw requests a repaint and may be called from the fling timer thread;
	 * onMenuItemSelected receives the selected item's id.
	 */
	public interface IRedraw {
		public void postRedraw();
		public void onMenuItemSelected(int id);
	}

	protected class MenuItem {
		protected String _name = "";
		protected int _id = 0;
		protected boolean _visible = true;

		protected MenuItem() {
		}
	}
	
}
