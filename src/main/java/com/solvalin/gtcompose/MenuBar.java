/*
 * Draws a one-row menu bar and turns taps on it into menu commands. set derives font size and item
 * widths from screen density and builds the items, setBounds places the bar, and setItemsBounds
 * stretches one spacer item so Back sits at the left and Save and More sit against the right edge.
 * draw and hit both walk the items left to right summing widths, so drawing and hit-testing agree
 * on each item's span. handleTouchEvent follows one press, highlights the pressed item through
 * _hitItem, and on release reports it to the listener, with More opening a popup instead.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.solvalin.gtcompose.theme.Themes;

public class MenuBar 
{
	/**
	 * Callbacks to the owner: showMenu gets the bar's bottom-right corner as the popup anchor,
	 * hideMenu gets each press that lands in the bar, and doredraw is requested whenever the
	 * highlight changes.
	 */
	interface MenuBarListener
	{
		public void showMenu(float px, float py);//菜单按钮点击事件
		public void hideMenu(MotionEvent event);
		public void onSelectMenuItemClick(int menuId);
		public void doredraw();
		public int getMenuIDByListIndex(int index);
	};
	
	/**
	 * One slot in the bar; _width is its span in pixels, and a slot with _isSpace set is never
	 * drawn and never hit.
	 */
	static class MenuBarItem
	{
		protected int _id = MENU_NONE;
		protected String _text = null;
		protected int _width = 0;
		protected boolean _isSpace = false;
	};
	
	/**
	 * Pixels a finger may drift from the press point on either axis before the press stops
	 * counting as a tap.
	 */
	private int _scrollDelta = 20;
	private int _oldX = 0;
	private int _oldY  = 0;
	/**
	 * True when the current gesture began inside the bar; cancel and release are ignored
	 * otherwise.
	 */
	private boolean _isSelected = false;
	private Rect _bounds = new Rect();
	private Rect _tmpRct = new Rect();
	private boolean _bHitted = false;
	protected float _textSize = 10; 
	protected int _offset = 0;
	private int _textColor = 0xff3b3b43;
	private int _activeTextColor = 0xff3b3b43;
	private MenuBarListener _listener = null;
	/**
	 * Id of the pressed item, or MENU_NONE; draw highlights the item with this id.
	 */
	private int _hitItem = MENU_NONE;
	protected MenuBarItem[] _items = null;
	/**
	 * The flexible gap, whose width is whatever the bar has left after the other items.
	 */
	protected MenuBarItem _midSpace = null;
	private int _rightOffset = 0;
	private float _fontSize = 2;
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG); 
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	protected float _scale = 1.0f;
	protected Path _path = new Path();
	/**
	 * MENU_NONE is the only negative id, so a check of id >= 0 means a real item is pressed.
	 */
	public static final int MENU_NONE = -1;
	public static final int MENU_BACK = 0;
	public static final int MENU_SAVE = 1;
	public static final int MENU_MORE = 2;
	public static final int MENU_EXPORT = 3;
	public static final int MENU_EXPORT_PDF = 4;
	public static final int MENU_EXPORT_MIDI = 5;
	public static final int MENU_SETTINGS = 6;
	public static final int MENU_ABOUT = 7;
	public static final int MENU_WEB_BACK = 8;
	public static final int MENU_WEB_FORWARD = 9;
	public static final int MENU_IAP_RESTORE = 10;
	public static final int MENU_IAP_BUY = 11;
	
	/**
	 * loadItems runs last because it measures widths with the density and text size set here. At
	 * density 2, _offset = 15 * 160 / 72 * 2 = 66 px and the text size is about 35.6 px.
	 */
	public void set(Context context)
	{
		_scale = context.getResources().getDisplayMetrics().density;
        _rightOffset = 0;
		_offset = (int)pointToPx(15);
		_textSize = pointToPx(8);
		_textColor = Themes.dlgTextColor;
		_activeTextColor = Themes.dlgTextColorH;
		_tpaint.setTextSize(_textSize);
		loadItems();
	}
	
	/**
	 * Treats 72 points as 160 * _scale pixels, so 9 pt at density 1.5 is 9 * 160 / 72 * 1.5 = 30
	 * px.
	 */
	protected float pointToPx(float pt)
	{
		return pt * 160.0f / 72.0f * _scale; 
	}
	
	public void setListener(MenuBarListener listener)
	{
		_listener = listener;
	}
	
	/**
	 * Null is ignored; new bounds recompute the spacer width so the right-hand items stay against
	 * the right edge.
	 */
	public void setBounds(Rect r)
	{
		if(r == null)return;
		_bounds.set(r);
		setItemsBounds();
	}
	
	public void draw(Canvas canvas)
	{
		// The clip keeps item drawing inside the bar; restoreToCount at the end removes it.
		int saved = canvas.save();
		canvas.clipRect(_bounds);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_paint.setColor(Themes.tabs_backColor);
		canvas.drawRect(_bounds, _paint);
		_paint.setColor(Themes.menubar_border);
		canvas.drawLine(_bounds.left, _bounds.bottom, _bounds.right, _bounds.bottom, _paint);
		if(_items != null)
		{
			// x advances by each item's width, including the spacer, which is drawn as nothing.
			int x = _bounds.left;
			int y = _bounds.top;
			_tpaint.setColor(_textColor);
			int bh = _bounds.height();
			int tnum = _items.length;
			_tmpRct.set(_bounds);
			// Separators are 70% of the bar height and centered: for a 60 px bar, tsx = 42 and
			// bmargin = 9, so each runs from top + 9 to top + 51.
			int tsx = (int)((bh * 0.7f));//分隔符的高度 
			int bmargin = (bh - tsx)/2;
			int bx = _bounds.top + bmargin;
			for(int i=0;i<tnum;++i)
			{
				MenuBarItem it = _items[i];
				if(it == null)continue;
				if(!it._isSpace) //不是空格
				{
					if(it._id == _hitItem)
					{
						_tmpRct.left = x;
						_tmpRct.right = x + it._width;
						_paint.setStyle(Paint.Style.FILL_AND_STROKE);
						_paint.setColor(Themes.tabs_metricSelectColor);
				    	canvas.drawRect(_tmpRct, _paint);
					}
					switch(it._id)
					{
					case MENU_BACK: //返回
						drawMenuBack(canvas, x, it);
						break;
					case MENU_MORE:
						drawMenuMore(canvas, x, it);
						break;
					case MENU_WEB_BACK: //web-back 
						drawWebMenuBack(canvas, x, it);
						break;
					case MENU_WEB_FORWARD://web-forward
						drawWebMenuForward(canvas, x, it);
						break;
					// Text items start half of _offset in from their left edge and get a separator
					// at their right edge.
					default:
						if(it._text != null)
						{
							_tpaint.setColor(Themes.dlgTextColor);
							int offset = _offset/2;
							// The baseline sits (bh - textSize) / 2 above the bottom; with bh 60
							// and text size 18 that is top + 39.
							int py = y + bh - (int)((bh - _textSize)/2);
							canvas.drawText(it._text, 0, it._text.length(), x+offset, py, _tpaint);
							// The stroke width is saved and restored so later drawing with the
							// shared _paint keeps its width after the 1 px separator.
							float bw = _paint.getStrokeWidth();
							_paint.setStrokeWidth(1);
							_paint.setStyle(Paint.Style.STROKE);
							_paint.setColor(Themes.menubar_border);
							canvas.drawLine(x + it._width, bx, x + it._width, bx + tsx, _paint);
							_paint.setStrokeWidth(bw);
						}
						break;
					}
				}
				x += it._width;
			}
		}
		canvas.restoreToCount(saved);
	}
	
	/**
	 * Strokes a left-pointing chevron with its tip at (sp, bar center) and arms reaching aw to the
	 * right and 1.05 * aw up and down; the stroke width is restored afterwards.
	 */
	private void drawMenuBack(Canvas canvas, int x, MenuBarItem item)
	{
		float sp = (int)pointToPx(7);  //起点像素 
		float aw = (int)pointToPx(5);  //箭头宽度像素
		float ah = pointToPx(2);//线宽像素
		float lw = _paint.getStrokeWidth();
		int space = _bounds.height();
		float fctr = 1.05f;
		float vdy = aw*fctr;
		int vcy = _bounds.top + space/2;
		int cy = vcy;
		//画线
		_paint.setStrokeWidth(ah);
		_paint.setColor(Themes.dlgTextColor);
		_paint.setStyle(Paint.Style.STROKE);
		_path.reset();
		_path.moveTo(sp+aw, cy - vdy);
		_path.lineTo(sp, cy);
		_path.lineTo(sp + aw, cy + vdy);
		canvas.drawPath(_path, _paint);
		_paint.setStrokeWidth(lw);
	}
	
	/**
	 * Draws a left arrow with a centered shaft 40% of the item width and two head strokes at its
	 * left end reaching aw = mm * 3/8 right and aw up or down. For a 100 px item, mm = 40 and dx =
	 * 30, so the shaft runs from x + 30 to x + 70 and the head lines end at (x + 45, cy ± 15).
	 */
	private void drawWebMenuBack(Canvas canvas, int x, MenuBarItem item)
	{
		float af = 1.0f/8.0f; //箭头长度系数
		float ah = pointToPx(0.7f);//线宽像素
		int space = _bounds.height();
		float cy = _bounds.top + space/2;
		float mm  = item._width * 0.4f;
		float dx = (item._width - mm) /2;
		float aw = mm*3 * af;
		float lw = _paint.getStrokeWidth();
		_paint.setStrokeWidth(ah);
		_paint.setColor(Themes.dlgTextColor);
		_paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x + dx, cy, x + dx+mm, cy, _paint);
		canvas.drawLine(x + dx, cy, x + dx +aw,  cy - aw, _paint);
		canvas.drawLine(x + dx, cy, x + dx +aw, cy + aw, _paint);
		_paint.setStrokeWidth(lw);		
	}
	
	/**
	 * Mirror of drawWebMenuBack with the head at the right end: for a 100 px item the tip is at x
	 * + 70 and the head lines end at (x + 55, cy ± 15).
	 */
	private void drawWebMenuForward(Canvas canvas, int x, MenuBarItem item)
	{
		float af = 1.0f/8.0f; //箭头长度系数
		float ah = pointToPx(0.7f);//线宽像素
		int space = _bounds.height();
		float cy = _bounds.top + space/2;
		float mm  = item._width * 0.4f;
		float dx = (item._width - mm) /2;
		float aw = mm*3 * af;
		float lw = _paint.getStrokeWidth();
		_paint.setStrokeWidth(ah);
		_paint.setColor(Themes.dlgTextColor);
		_paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x + dx, cy, x + dx+mm, cy, _paint);
		canvas.drawLine(x + dx + mm, cy, x + dx +mm -aw,  cy - aw, _paint);
		canvas.drawLine(x + dx + mm, cy, x + dx +mm - aw, cy + aw, _paint);
		_paint.setStrokeWidth(lw);		
	}
	
	/**
	 * Three dots of radius cr with centers 3 * cr apart span 8 * cr from the first dot's left edge
	 * to the last dot's right edge. lx therefore starts the group (width - 8cr) / 2 in from the
	 * item's left and adds cr to reach the first center.
	 */
	private void drawMenuMore(Canvas canvas, int x, MenuBarItem item)
	{
		float dp = 1.7f;  //半径
		float cr = pointToPx(dp);
		int space = _bounds.height();
		float cy = _bounds.top + space/2;
		float lx = x + (item._width - cr*8)/2 + cr;
		//画点
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_paint.setColor(Themes.dlgTextColor);
		canvas.drawCircle(lx, cy, cr, _paint);
		lx += cr*3;
		canvas.drawCircle(lx, cy, cr, _paint);
		lx += cr*3;
		canvas.drawCircle(lx, cy, cr, _paint);
	}
	
	/**
	 * Maps a point to the id of the item under it, or to MENU_NONE outside the bar or over the
	 * spacer. Take a 400 px bar starting at 0 with widths Back 80, spacer 230, Save 50 and More
	 * 40: vx 100 falls in the spacer, which ends at 310, and gives MENU_NONE, while vx 330 gives
	 * MENU_SAVE.
	 */
	private int hit(int vx, int vy)
	{
		if(_items == null)
			return MENU_NONE;
		if(vx < _bounds.left)return MENU_NONE;
		if(vx > _bounds.right)return MENU_NONE;
		if(vy < _bounds.top)return MENU_NONE;
		if(vy > _bounds.bottom)return MENU_NONE;
		int x = _bounds.left;
		int tcnt = _items.length;
		if(tcnt <=  0)return MENU_NONE;
		for(int i =0;i<tcnt;++i)
		{
			MenuBarItem it = _items[i];
			if(it == null)continue;
			x += it._width;
			// The first item whose right edge passes vx owns the point.
			if(vx < x)
			{
			  if(!it._isSpace) 
				return it._id;
			  else return MENU_NONE;
			}
			else 
			{
				// The bar's right edge counts as inside, so vx equal to it passes every item; this
				// gives that point to the last item, so vx 400 yields MENU_MORE in the example
				// above.
				if(i == (tcnt - 1)) //最后一个
				{
					if(_midSpace != null && !it._isSpace)
					  return it._id;
				}
			}
		}
		return MENU_NONE;
	}
	
    /**
     * Returns true while the bar owns the gesture; any exception makes it return false.
     */
    public boolean handleTouchEvent(MotionEvent event)
    {
    	try
    	{
        int action = event.getActionMasked();
        int vx = (int)event.getX();
        int vy = (int)event.getY();
        switch(action) 
        {
        // A press outside the bar clears the state and returns false.
        case MotionEvent.ACTION_DOWN: //按下事件
        	_isSelected = false;
        	_hitItem = MENU_NONE;
        	if(_bounds.contains(vx, vy)) 
        	{
        		_isSelected = true;
        		_oldX = vx;
        		_oldY = vy;
        		_hitItem = hit(_oldX, _oldY);
    			if(_listener != null)
    			{
    				_listener.hideMenu(event);
    				_listener.doredraw();
    			}
        	}
        	return _isSelected;
        // Moving more than _scrollDelta on either axis drops the highlight, so the release will
        // not fire a command.
        case MotionEvent.ACTION_MOVE:
            if(_isSelected) 
            {
               int dx = vx - _oldX;
               if(dx < 0)dx = -dx;
               if(dx > _scrollDelta) 
            	{
            	   _hitItem = MENU_NONE;
            	}
               else {
            	   int dy = vy - _oldY;
                   if(dy < 0)dy = -dy;
                   if(dy > _scrollDelta) 
                   {
                	   _hitItem = MENU_NONE;
                   }            	   
               }
            }
            else {
            	return _isSelected;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        	if(!_isSelected) return false;
        	_isSelected = false;
			_hitItem = MENU_NONE;
			if(_listener != null)
			{
				_listener.doredraw();
			}
        	return true;
        case MotionEvent.ACTION_UP: //点击抬起事件 
        	if(!_isSelected)return false;
        	// A command fires only when an item is still pressed, the release lands inside the
        	// bar, and the item at the press point still matches the recorded one, which can
        	// differ if items or bounds changed during the gesture.
        	if(_hitItem >= 0 && _bounds.contains(vx, vy)) //在范围内
        	{
        		int hitItem = hit(_oldX, _oldY);
        		if(_hitItem == hitItem && _listener != null)
        		{
        			// More opens the popup instead of reporting a selection.
        			if(_hitItem == MENU_MORE)
        			{
        				showMenu();
        			}
        			else
        			 _listener.onSelectMenuItemClick(_hitItem);
        		}
        	}
			// The highlight is cleared on every release that belongs to the bar.
			_hitItem = MENU_NONE;
			if(_listener != null)
			{
				_listener.doredraw();
			}
        	return true;
        default:
        	break;
         }  
    	}
    	catch(Throwable ex)
    	{
    		return false;
    	}
        return _isSelected;
    }
    
    public int getBottom()
    {
    	return _bounds.bottom;
    }
    
    public int getHeight()
    {
    	return _bounds.height();
    }
    
    /**
     * Builds the fixed four-item row Back, spacer, Save, More. Back and More get fixed point
     * widths, Save gets its measured text width plus _offset, and the spacer width is then
     * recomputed.
     */
    void loadItems()
    {
    	_items = new MenuBarItem[4];
        Rect r = new Rect();
		// The text size is set first because Save's width comes from measuring its text.
		_tpaint.setTextSize(_textSize);
		{
			MenuBarItem menuback = new MenuBarItem();
		    menuback._text = "Back";
		    menuback._isSpace = false;
		    _tpaint.getTextBounds(menuback._text, 0, menuback._text.length(), r);
		    menuback._width = (int)(pointToPx(35) + _offset);
	        menuback._id = MENU_BACK;
	        _items[0] = menuback;
		}
		{
			MenuBarItem midspace = new MenuBarItem();
			midspace._text = "";
			midspace._isSpace = true;
			midspace._width = 0;
			midspace._id = MENU_NONE;
			_items[1] = midspace;
			_midSpace = midspace;
		}
		{
			MenuBarItem menusave = new MenuBarItem();
			menusave._text = "Save";
			menusave._isSpace = false;
			_tpaint.getTextBounds(menusave._text, 0, menusave._text.length(), r);
			menusave._width = r.width() + _offset;
			menusave._id = MENU_SAVE;
			_items[2] = menusave;
		}
		{
			MenuBarItem menumore = new MenuBarItem();
			menumore._text = "More";
			menumore._isSpace = false;
			menumore._width = (int)pointToPx(27); 
			menumore._id = MENU_MORE;
			_items[3] = menumore;
		}
		setItemsBounds();
    }
    
  
    
    /**
     * Gives the spacer the leftover width, which is the bar width minus every other item and
     * _rightOffset, floored at 0 when the bar is too narrow. A 400 px bar whose other items total
     * 170 gives it 230.
     */
    protected void setItemsBounds()
    {
    	if(_midSpace == null)
    		return;
    	if(_items == null)
    		return;
    	int tcnt = _items.length;
    	if(tcnt <= 0)
    		return;
    	int total = 0;
    	for(int i=0;i<tcnt;++i)
    	{
    		MenuBarItem it = _items[i];
    		if(it == _midSpace)continue;
    		total += it._width;
    	}
    	float bw = _bounds.width();
    	bw = bw - total - _rightOffset;
    	if(bw < 0)bw = 0f;
    	_midSpace._width = (int)bw;
    }
    
	/**
	 * Anchors the popup at the bar's bottom-right corner; exceptions from the listener are
	 * swallowed.
	 */
	void showMenu()
	{
 	   	if(_listener  == null)
    	   return;
		int px = 0;
		int py = 0;
		try
		{
			px = _bounds.left + _bounds.width();
			py = _bounds.top + _bounds.height();
			_listener.showMenu(px, py);
		}
		catch(Throwable ex)
		{
		}
	}
}
