/*
 * Implements an on-screen input panel for a tab editor. It shows six rows of 27 numbered string
 * keys, a row of note-duration keys and a row of command keys, or in menu mode three rows of menu
 * keys plus one duration key. Touch events go first to two ScrollZone objects, which can take over
 * horizontal swipes. Otherwise each finger is tracked in a Pointer: hitKeys turns its coordinates
 * into a key id, and findKey turns that id back into the Key that is pressed and released.
 * Released keys call back into this view through the four listener interfaces, which forward to
 * the KeyListener given to setKeysListener. resetWidths must run once the view has a size, because
 * every key size, zone bound and scroll limit comes from the drawing rect.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.theme.Themes;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class Keyboard extends View implements StringKeyListener,BottomKeyListener,TimeKeyListener,MenuKeyListener
{
	/**
	 * Different key types and ids
	 */
	public static final int KEY_EMPTY = -1;
	/**
	 * Command ids start at 10000, well above the generated ids (string keys 0 to 161, time keys
	 * 162 to 169 and 171), because findKey treats any id below 6 × 27 as a string key by
	 * arithmetic and searches the other arrays only for larger ids.
	 */
	public static final int KEY_DELETE = 10000;
	public static final int KEY_CLOSE_KEYBOARD = 10001;
	public static final int KEY_LEFT = 10002;
	public static final int KEY_RIGHT = 10003;
	public static final int KEY_MENU = 10004;

	/**
	 * Ids for the bar commands on the first menu row; onMenuKey maps each one to its own
	 * KeyListener call.
	 */
	public static final int KEY_COPY_BAR = 10005;
	public static final int KEY_PASTE_BAR = 10006;
	public static final int KEY_CLEAR_BAR = 10007;
	public static final int KEY_DELETE_BAR = 10008;
	public static final int KEY_INSERT_BAR = 10009;

	/**
	 * Used as the id of the tie time key instead of a generated id, so drawTimeKey and onTimeKey
	 * can recognise it whatever its time value.
	 */
	public static final int KEY_TIE = 10010;

	public static final int KEY_BEND_UP = 10011;
	public static final int KEY_BEND_DOWN = 10012;
	public static final int KEY_VIBRATO = 10013;
	public static final int KEY_UNDO = 10014;
	public static final int KEY_REPEATE_BEAT = 10015;
	public static final int KEY_START_LOOP = 10016;
	public static final int KEY_END_LOOP = 10017;
	public static final int KEY_PM = 10018;
	public static final int KEY_SOLO = 10019;
	public static final int KEY_SLIDE_UP = 10020;
	public static final int KEY_SLIDE_DOWN = 10021;

	//================================================================
	//context
	//================================================================

	/**
	 * weak reference to activity 
	 */
	protected WeakReference<GuitarTabsActivity> _activity = null;
	/**
	 * Draw rectangle
	 */
	protected Rect			_drawRect = new Rect();
	/**
	 * paint
	 */
	protected Paint			_paint = new Paint();
	/**
	 * text paint
	 */
	protected Paint			_tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * temp rect
	 */
	protected Rect			_tmpRect = new Rect();	
	/**
	 * temp rect for text
	 */
	protected Rect			_textRect = new Rect();		
	/**
	 * oval for the tie arc
	 */
	protected RectF			_oval = new RectF();	
	
	//================================================================
	//sizes
	//================================================================

	/**
	 * height of key
	 */
	protected int			_keyHeight = 10;
	/**
	 * width of key
	 */
	protected int			_stringKeyWidth = 10;
	/**
	 * width of key
	 */
	protected int			_bottomKeyWidth = 10;
	
	/**
	 * width of menu key
	 */
	protected int			_menuKeyWidth = 10;
	
	//================================================================
	//keys
	//================================================================

	/**
	 * strings keys
	 */
	protected StringKey[]			_string1keys = new StringKey[27]; //from 0 to 26
	/**
	 * Each array is one string row. The index is the number drawn on the key, and initKeys gives
	 * row n the ids (n-1)*27 up to (n-1)*27+26.
	 */
	protected StringKey[]			_string2keys = new StringKey[27]; //from 0 to 26
	protected StringKey[]			_string3keys = new StringKey[27]; //from 0 to 26
	protected StringKey[]			_string4keys = new StringKey[27]; //from 0 to 26
	protected StringKey[]			_string5keys = new StringKey[27]; //from 0 to 26
	protected StringKey[]			_string6keys = new StringKey[27]; //from 0 to 26
	/**
	 * time keys
	 */
	protected TimeKey[]			_timeKeys = new TimeKey[9];
	/**
	 * bottom keys
	 */
	protected BottomKey[]			_bottomKeys = new BottomKey[7];
	/**
	 * The three menu rows hold five keys each; resetWidths divides the full width by the length of
	 * the first row, so all three rows must keep the same count for hits and drawing to line up.
	 */
	protected MenuKey[]				_menuKeys1 = new MenuKey[5];
	protected MenuKey[]				_menuKeys2 = new MenuKey[5];
	protected MenuKey[]				_menuKeys3 = new MenuKey[5];
	/**
	 * Shown in the duration row while menu mode is on, in place of the normal time keys.
	 */
	protected TimeKey[]				_menuTimeKeys = new TimeKey[1];
	
	/**
	 * Slots in _bottomKeys whose ids toggleMenuMode switches between their command and KEY_EMPTY;
	 * initKeys sets them again, and they must match the order in which it fills the bottom row.
	 */
	private int _deleteIndex = 4;
	private int _soloIndex = 2;
	
	//================================================================
	//states
	//================================================================
	
	/**
	 * Scale
	 */
	protected			float _scale = 1.0f;
	/**
	 * max 10 pointers
	 */
	protected Pointer[] _pointers = new Pointer[10];
	/**
	 * pointers count
	 */
	protected int _pointersCount = 0;
	/**
	 * A single result object reused by hitKeys and hitKeysMenuMode; callers read its _key at once,
	 * because the next hit test clears and overwrites it.
	 */
	protected KeyHit _keyHit = new KeyHit();
	/**
	 * first zone
	 */
	protected ScrollZoneStrings _zone1 = new ScrollZoneStrings();
	/**
	 * second zone
	 */
	protected ScrollZoneTimes _zone2 = new ScrollZoneTimes();
	/**
	 * pointers must be released once scrolling starts
	 */
	protected boolean _mustClearAllPointer = false;
	/**
	 * Receiver of every editing action; most callbacks return early or swallow the exception when
	 * it is null.
	 */
	protected KeyListener _keyslistener = null;
	/**
	 * current note time
	 */
	protected int _time = 8;
	/**
	 * repeator timer
	 */
	private Timer				_timerRepeat = null;
	
	/**
	 * When true, the string rows are replaced by the menu rows, horizontal scrolling is off, and
	 * the delete and solo slots carry KEY_EMPTY.
	 */
	private boolean _menuMode = false;
	
	/**
	 * String key pressed by the most recent pointer down. It is reported early only when a
	 * vertical stroke starts inside the string zone, and pointerDown clears it.
	 */
	private StringKey _keyToReportDelayed = null;
	
	
	private Path					_path = new Path();
	
	/**
	 * Toggle state for one gesture: pointerDown stores the string and the listener's current value
	 * for it, and if the finger lifts on that same string and value, the value is cleared instead
	 * of entered again.
	 */
	private boolean _canToggleString = false;
	private int _oldPragche = -1;
	private int _oldString = -1;
	
	/**
	 * Upper limit for the string and time key width, set in init to 25 points converted to pixels.
	 */
	private int _maxStringKeyWidth = 30;
	
	/**
	 * Minimum beam spacing for the duration glyphs, in pixels; drawZone2 and drawZone2Menu
	 * recompute it from the stroke width on every draw.
	 */
	private int _minTail = 2;
	
	/**
	 * Chooses which string rows are drawn and hit-tested: banjo uses rows 2 to 6, bass and ukulele
	 * rows 3 to 6, and any other value all six.
	 */
	private int _instrument = Song.GUITAR;
	private boolean _soloMode = false;
	
	/**
	 * Set when a string value is sent to the listener during the current gesture; handleSolo moves
	 * right on release only when it is set, and down, up and cancel all reset it.
	 */
	private boolean _valueOrTimeHit = false;
	
	/**
	 * These three colours are copied from Themes once, when the view is created, while the
	 * background, selection and solo colours are read from Themes at every draw.
	 */
	private int _drawColor = Themes.keyboard_drawColor;
	private int _linesColor = Themes.keyboard_linesColor;
	private int _textColor = Themes.keyboard_textColor;
	
	//*******************************************************************
	//public 
	//*******************************************************************
	
	/**
	 * @param context
	 */
	public Keyboard(Context context)
	{
		super(context);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		// Each constructor ends in init, so every instance gets its density scale, scroll zones,
		// pointer pool and keys set up in the same order.
		init(context);
	}
	
	/**
	 * @param context
	 * @param attrs
	 */
	public Keyboard(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		init(context);
	}
	
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public Keyboard(Context context,AttributeSet attrs,int defStyle)
	{
        super(context,attrs,defStyle);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        init(context);
	}


	/**
	 * Order matters: _scale must be set before pointToPx is used (by the zones and by the width
	 * cap), and the zones need their keyboard reference before scrolling can request redraws.
	 */
	public void init(Context context)
	{
		// Density is the pixels-per-dp factor that pointToPx multiplies by.
		_scale = context.getResources().getDisplayMetrics().density;
		_zone1.setKeyboard(this);
		_zone2.setKeyboard(this);
		_zone1.init(context, this);
		_zone2.init(context, this);

		// With density 2, 25 points gives 25 × 160 / 72 × 2 ≈ 111 pixels.
		_maxStringKeyWidth = (int)pointToPx(25);

		initPointers();
		initKeys();
		// Before layout the drawing rect can be empty, giving zero sizes here; onSizeChanged calls
		// resetWidths again once the real size is known.
		resetWidths();
	}	
	
	public void setKeysListener(KeyListener listener)
	{_keyslistener = listener;}
	
	/**
	 * Fills the fixed pool of ten Pointer objects once; after this they are only cleared and
	 * copied, never replaced.
	 */
	private void initPointers()
	{
		int c = _pointers.length;
		for(int i = 0; i < c; ++i)
		{_pointers[i] = new Pointer();}
		
		_pointersCount = 0;
	}
	
	/**
	 * Derives every size from the drawing rect. Example for 720 × 480 at density 2: key height 480
	 * / 8 = 60, string key width 720 / 9 = 80 (below the 111 cap), bottom keys 720 / 7 = 102, menu
	 * keys 720 / 5 = 144. Zone 1 spans the first 360 pixels of height, zone 2 the next 60, and the
	 * bottom row uses what is left.
	 */
	public void resetWidths()
	{
		getDrawingRect(_drawRect);
		final int width = _drawRect.width();
		// Eight units of height: six string rows, one duration row, and the bottom row.
		_keyHeight = _drawRect.height() / 8;
		_stringKeyWidth = width / 9;
		// On wide screens the cap keeps keys from stretching; zone 1 then scrolls less, or not at
		// all once 27 keys fit in the width.
		if(_stringKeyWidth > _maxStringKeyWidth){_stringKeyWidth = _maxStringKeyWidth;}
		_bottomKeyWidth = width;
		if(_bottomKeys != null && _bottomKeys.length > 0)
		{_bottomKeyWidth = width / _bottomKeys.length;}
		
		_menuKeyWidth = width;
		if(_menuKeys1 != null && _menuKeys1.length > 0)
		{_menuKeyWidth = width / _menuKeys1.length;}
	
		_tmpRect.set(_drawRect);
		// Zone 1 covers exactly the six string rows, the same range that hitKeys tests with y < 6
		// × key height.
		_tmpRect.bottom = _tmpRect.top + (_keyHeight * 6);
		_zone1.setBounds(_tmpRect);
		
		_tmpRect.top = _tmpRect.bottom;
		_tmpRect.bottom = _tmpRect.top + _keyHeight;
		// Zone 2 starts where zone 1 ends and is one key row tall.
		_zone2.setBounds(_tmpRect);

		//recalc scrolls
		_zone1.initScroll(this);
		// The maximum scroll depends on the new key width, so it is recomputed here and any
		// current offset past it is pulled back.
		_zone2.initScroll(this);
	}
	
	/** 
	 * init keys
	 */
	public void initKeys()
	{
		//string keys
		int len = _string1keys.length;
		// One pass builds column i of all six rows. Each key keeps its string number and column,
		// and its listener is this view, so presses come back through onStringKey.
		for(int i = 0; i < len; ++i)
		{
			StringKey sk = new StringKey(1,i);
			sk.setName("" + i);
			sk.setListener(this);
			sk.setID(i);
			_string1keys[i] = sk;
			//
			sk = new StringKey(2,i);
			sk.setListener(this);
			sk.setName("" + i);
			// Row 2 ids are shifted by one row length; for example, string 2 column 3 gets id 3 +
			// 27 = 30, which findKey maps back by subtracting 27.
			sk.setID(i + len);
			_string2keys[i] = sk;
			//
			sk = new StringKey(3,i);
			sk.setListener(this);
			sk.setName("" + i);
			sk.setID(i + len * 2);
			_string3keys[i] = sk;
			//
			sk = new StringKey(4,i);
			sk.setListener(this);
			sk.setName("" + i);
			sk.setID(i + len * 3);
			_string4keys[i] = sk;
			//
			sk = new StringKey(5,i);
			sk.setListener(this);
			sk.setName("" + i);
			sk.setID(i + len * 4);
			_string5keys[i] = sk;
			//
			sk = new StringKey(6,i);
			sk.setListener(this);
			sk.setName("" + i);
			sk.setID(i + len * 5);
			_string6keys[i] = sk;
		}//for
		
		//time keys
		int id = len * 6;
		// The constructor argument is the time value that onTimeKey passes on and that drawTimeKey
		// compares with _time to highlight the current duration; generated ids continue from 6 ×
		// 27 = 162.
		TimeKey tk = new TimeKey(4);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[0] = tk;
		id++;
		tk = new TimeKey(8);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[1] = tk;
		id++;
		tk = new TimeKey(16);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[2] = tk;
		id++;
		tk = new TimeKey(32);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[3] = tk;
		id++;
		// Values 9 and 17 are drawn by the eighth and sixteenth glyphs with their dot variant, and
		// 12 and 24 by the three-stem glyphs (see the switch in drawTimeKey).
		tk = new TimeKey(9);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[4] = tk;
		id++;		
		tk = new TimeKey(17);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[5] = tk;
		id++;		
		tk = new TimeKey(12);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[6] = tk;
		id++;		
		tk = new TimeKey(24);
		tk.setName(" ");
		tk.setID(id);
		tk.setListener(this);
		_timeKeys[7] = tk;
		//tie
		tk = new TimeKey(-1);
		tk.setName(" ");
		tk.setID(Keyboard.KEY_TIE);        
		tk.setListener(this);
		_timeKeys[8] = tk;

		// The eighth time key took 169, so after these two increments id is 171, which becomes the
		// id of the menu tuplet key.
		id++;		
		id++;
		
		// Array order is screen order from left to right, because drowBottomKeys and both hit
		// tests step through the array in equal-width slots.
		BottomKey ck = new BottomKey(Keyboard.KEY_CLOSE_KEYBOARD);
		ck.setName(" ");
		ck.setListener(this);
		_bottomKeys[0] = ck;
		ck = new BottomKey(Keyboard.KEY_MENU);
		ck.setName(" ");
		ck.setListener(this);
		_bottomKeys[1] = ck;
		ck = new BottomKey(Keyboard.KEY_SOLO);
		ck.setName(" ");
		ck.setListener(this);
		_bottomKeys[2] = ck;
		_soloIndex = 2;
		ck = new BottomKey(Keyboard.KEY_UNDO);
		ck.setName(" ");
		ck.setListener(this);
		_bottomKeys[3] = ck;
		ck = new BottomKey(Keyboard.KEY_DELETE);
		ck.setName(" ");
		ck.setListener(this);
		// Only delete, left and right repeat; pointerDown starts the repeater for them, and
		// onRepeatKeyPRV handles exactly these three ids.
		ck.setCanRepeat(true);
		_bottomKeys[4] = ck;
		// Records the slot that toggleMenuMode blanks in menu mode; the solo slot is recorded the
		// same way above.
		_deleteIndex = 4;
		ck = new BottomKey(Keyboard.KEY_LEFT);
		ck.setName(" ");
		ck.setListener(this);
		ck.setCanRepeat(true);
		_bottomKeys[5] = ck;
		ck = new BottomKey(Keyboard.KEY_RIGHT);
		ck.setName(" ");
		ck.setListener(this);
		ck.setCanRepeat(true);
		_bottomKeys[6] = ck;
		
		MenuKey mk = new MenuKey(Keyboard.KEY_COPY_BAR);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys1[0] = mk;

		mk = new MenuKey(Keyboard.KEY_PASTE_BAR);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys1[1] = mk;

		mk = new MenuKey(Keyboard.KEY_CLEAR_BAR);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys1[2] = mk;

		mk = new MenuKey(Keyboard.KEY_DELETE_BAR);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys1[3] = mk;

		mk = new MenuKey(Keyboard.KEY_INSERT_BAR);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys1[4] = mk;

		mk = new MenuKey(Keyboard.KEY_BEND_UP);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys2[0] = mk;

		mk = new MenuKey(Keyboard.KEY_BEND_DOWN);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys2[1] = mk;

		mk = new MenuKey(Keyboard.KEY_VIBRATO);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys2[2] = mk;

		mk = new MenuKey(Keyboard.KEY_START_LOOP);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys2[3] = mk;

		mk = new MenuKey(Keyboard.KEY_END_LOOP);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys2[4] = mk;

		mk = new MenuKey(Keyboard.KEY_PM);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys3[0] = mk;

		mk = new MenuKey(Keyboard.KEY_SLIDE_UP);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys3[1] = mk;

		mk = new MenuKey(Keyboard.KEY_SLIDE_DOWN);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys3[2] = mk;

		// A blank slot: its id -1 is the same value hitKeysMenuMode returns for no key, so
		// touching it presses nothing, and drawMenuKey has no case for it.
		mk = new MenuKey(Keyboard.KEY_EMPTY);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys3[3] = mk;

		mk = new MenuKey(Keyboard.KEY_REPEATE_BEAT);
		mk.setName(" ");
		mk.setListener(this);
		_menuKeys3[4] = mk;
		
		// Time 20 is drawn by drawTimeKey_tuplet5; the key is reachable only in menu mode, through
		// hitKeysMenuMode's duration row.
		TimeKey tuplet5 = new TimeKey(20);
		tuplet5.setName(" ");
		tuplet5.setID(id);        
		tuplet5.setListener(this);
		_menuTimeKeys[0] = tuplet5;
	}

	public void setActivity(GuitarTabsActivity activity)
	{
		// Held weakly so that this view does not keep the activity in memory; activity() returns
		// null once it has been collected.
		_activity = new WeakReference<GuitarTabsActivity>(activity);
	}

	public GuitarTabsActivity activity()
	{
		if (_activity == null)
		{
			return null;
		}
		else
		{
			return _activity.get();
		}
	}
	
	/**
	 * Detaches the outer listener and the string keys' listener; exceptions are swallowed, so it
	 * can be called on a partly built view.
	 */
	public void release()
	{
		try
		{
			_keyslistener = null;
			int c = _string1keys.length;
			for(int i = 0; i < c; ++i)
			{
				_string1keys[i].setListener(null);
				_string2keys[i].setListener(null);
				_string3keys[i].setListener(null);
				_string4keys[i].setListener(null);
				_string5keys[i].setListener(null);
				_string6keys[i].setListener(null);
			}

		}
		catch(Throwable e)
		{}
	}

	/**************************************************************
	 * drawing
	 **************************************************************/
	@Override
	protected void onDraw(Canvas canvas)
	{
		try
		{
			// Refreshed every frame because hit testing and the zones' initScroll also write into
			// _drawRect.
			getDrawingRect(_drawRect);
			drawBackground(canvas);
			drawKeys(canvas);
		}
		catch(Throwable e)
		{}
	}
	
	protected void drawBackground(Canvas canvas)
	{
		_paint.setColor(Themes.keyboard_back);
		_paint.setStyle(Style.FILL_AND_STROKE);
		_tmpRect.set(_drawRect);
		float iw = _paint.getStrokeWidth();
		// Integer division: key height 60 gives 3, and any height below 20 gives 0, which the next
		// line raises to 1.
		float sw = _keyHeight/ 20;
		if(sw < 1){sw = 1;}
		// _tmpRect is the drawing rect raised by sw, so the second line is drawn sw pixels above
		// the first border line.
		_tmpRect.top -= sw;
		canvas.drawRect(_drawRect, _paint);
		_paint.setStrokeWidth(sw);
		_paint.setColor(0x30777777);
		canvas.drawLine(_drawRect.left, _drawRect.top, _drawRect.right, _drawRect.top, _paint);
		_paint.setColor(0xffdddfde);
		canvas.drawLine(_tmpRect.left, _tmpRect.top, _tmpRect.right, _tmpRect.top, _paint);
		
		// _paint is shared by all drawing helpers, so the stroke width is put back before
		// returning.
		_paint.setStrokeWidth(iw);
		

	}
	
	protected void drawKeys(Canvas canvas)
	{
		// Order gives layering: both zone methods draw only outside menu mode (zone 2 switches to
		// its menu form), the menu rows return at once outside menu mode, and the bottom row is
		// drawn last.
		drawZone1(canvas);
		
		drawZone2(canvas);
		
		drawMenuKeys1(canvas);
		drawMenuKeys2(canvas);
		drawMenuKeys3(canvas);
		
		drowBottomKeys(canvas);
	}
	
	protected void drawZone2(Canvas canvas)
	{
		// In menu mode the duration row shows only the menu time keys.
		if(_menuMode)
		{drawZone2Menu(canvas);return;}
		
		
		_tmpRect.set(_zone2._bounds);
		
		int left = _tmpRect.left;
		int right = _tmpRect.right;
		int top = _tmpRect.top;
		int bottom = _tmpRect.bottom;
		int len = _timeKeys.length;
		
		float sw = _keyHeight / 30f;
		if(sw < 1){sw = 1;}
		
		// Rounds 2 × sw up unless it is already whole: sw 2 gives 4, sw 1.6 gives 4, sw 1.5 gives
		// 3.
		_minTail = (int)(sw * 2f + 0.999f);
		
		float iw = _paint.getStrokeWidth();
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);
		
		// maxW is the right edge of the current key and resW the right edge of the visible window,
		// both in scrolled content coordinates.
		int maxW = left + _stringKeyWidth;
		int scrollX = _zone2._scrollX;
		int resW = right + scrollX;
		
		for(int i = 0; i < len; ++i)
		{
			TimeKey tk = _timeKeys[i];
			// A key is drawn only when its span overlaps the window from scrollX to right +
			// scrollX; with scrollX 0 and width 720, all nine 80-pixel keys pass.
			if((maxW >= scrollX) && (left <= resW))
			{
				drawTimeKey(canvas, left, top, bottom, tk);
			}
			//
			left += _stringKeyWidth;
			maxW += _stringKeyWidth;
		}//for
		_paint.setStrokeWidth(iw);
		
	}
	
	/**
	 * Same layout as drawZone2 without scrolling: the menu time keys are laid out from the zone's
	 * left edge at the string key width.
	 */
	protected void drawZone2Menu(Canvas canvas)
	{
		
		_tmpRect.set(_zone2._bounds);
		
		int left = _tmpRect.left;
		int right = _tmpRect.right;
		int top = _tmpRect.top;
		int bottom = _tmpRect.bottom;
		int len = _menuTimeKeys.length;
		
		float sw = _keyHeight / 30f;
		if(sw < 1){sw = 1;}
		
		_minTail = (int)(sw * 2f + 0.999f);
		
		float iw = _paint.getStrokeWidth();
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);
		
		for(int i = 0; i < len; ++i)
		{
			TimeKey tk = _menuTimeKeys[i];
			if(left <= right)
			{
				drawTimeKey(canvas, left, top, bottom, tk);
			}
			//
			left += _stringKeyWidth;
		}//for
		_paint.setStrokeWidth(iw);

	}
	
	/**
	 * Fills the key with the selection colour while a finger holds it, or when its time equals the
	 * current _time, then draws the glyph for its time value.
	 */
	protected void drawTimeKey(Canvas canvas,int left,int top,int bottom,TimeKey key)
	{
		if(key == null){return;}

		if(key._isPressed)
		{
			_tmpRect.set(left, top, left + _stringKeyWidth, bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		else if(_time == key._time)
		{
			// This highlight follows _time, which is changed by onTimeKey and by
			// onTabSelectionChanged, so it shows the duration of the current selection even when
			// no key is pressed.
			_tmpRect.set(left, top, left + _stringKeyWidth, bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		
		
		_paint.setColor(_textColor);
		_paint.setStyle(Style.STROKE);
		
		// The tie key is matched by id, not by time, and its arc replaces the note glyph.
		if(key._id == Keyboard.KEY_TIE)
		{
			drawTimeTieKey(canvas, left, top, bottom);
			return;
		}
		
		// Values with no case here draw only the optional highlight.
		switch(key._time)
		{
		case 4:
			drawTimeKey_4(canvas, left, top, bottom, false);
			break;
		case 8:
			drawTimeKey_8(canvas, left, top, bottom, false);
			break;
		case 9:
			drawTimeKey_8(canvas, left, top, bottom, true);
			break;
		case 12:
			drawTimeKey_t8(canvas, left, top, bottom);
			break;
		case 16:
			drawTimeKey_16(canvas, left, top, bottom, false);
			break;
		case 17:
			drawTimeKey_16(canvas, left, top, bottom, true);
			break;
		case 20:
			drawTimeKey_tuplet5(canvas, left, top, bottom);
			break;
		case 24:
			drawTimeKey_t16(canvas, left, top, bottom);
			break;
		case 32:
			drawTimeKey_32(canvas, left, top, bottom, false);
			break;
		default:break;
		}//switch
	}
	
	/**
	 * Draws an arc inside an oval inset from the key. For width 80 and key height 60: nds 8, nvy
	 * 6, oval (left+8, top+6, left+64, top+48).
	 */
	protected void drawTimeTieKey(Canvas canvas,int left,int top,int bottom)
	{
		int nh = _keyHeight * 2 / 3;
		int nds = _stringKeyWidth / 10;
		int nvy = _keyHeight / 10;
		_oval.set(left + nds, top + nvy, left + _stringKeyWidth - nds * 2, 
				top + _keyHeight - nvy * 2);
		int angle = 30;
		// Canvas angles start at three o'clock and run clockwise, so the arc from 30° sweeping
		// 120° is the lower part of the oval.
		int sweepAngle = 180 - angle * 2;
		canvas.drawArc(_oval, angle, sweepAngle, false, _paint);
	}
	
	/**
	 * Single stem in the middle of the key with one head at its foot. For key height 60: nh 40, ny
	 * 10; stem from top+10 to bottom-10; head box from bottom-20 to bottom, ending at the stem.
	 */
	protected void drawTimeKey_4(Canvas canvas,int left,int top,int bottom,boolean hasPoint)
	{		
		int nh = _keyHeight * 2 / 3;
		int lx = left + _stringKeyWidth / 2;
		int ny = (_keyHeight - nh) / 2;
		
		int dPointX = _stringKeyWidth / 5;
		int dPointY = _stringKeyWidth / 40;
		if(dPointY < 1){dPointY = 1;}

		//stem
		canvas.drawLine(lx, top + ny, lx, bottom - ny, _paint);

		// The division is done in integers before the float conversion, so for width 80 nw is
		// exactly 16.
		float nw = _stringKeyWidth / 5;
		_paint.setStyle(Style.FILL_AND_STROKE);
		int bx = lx - (int)nw;
		int by = bottom - (ny * 2);
		_tmpRect.set(bx, by, lx, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		
		if(hasPoint)
		{
			int py = bottom - ny;
			canvas.drawCircle(lx + dPointX, py - (dPointY * 2), dPointY, _paint);
		}
	}
	
	/**
	 * Without a dot: two stems at one and two thirds of the width, joined by a beam at the top.
	 * With a dot: one stem at left + key height / 2, a short flag, and the dot to the right near
	 * the head.
	 */
	protected void drawTimeKey_8(Canvas canvas,int left,int top,int bottom,boolean hasPoint)
	{
		int nh = _keyHeight * 2 / 3;
		
		// The dotted variant places its stem by key height, not key width; for key height 60 it
		// sits 30 pixels from the left edge.
		int sx = _keyHeight;
		int lx = left + sx / 2;
		int lx1 = left + _stringKeyWidth / 3;
		int lx2 = lx1 + _stringKeyWidth / 3;
		int ny = (_keyHeight - nh) / 2;
		
		float nwf = _stringKeyWidth / 5;
		
		int dPointX = _stringKeyWidth / 5;
		int dPointY = _stringKeyWidth / 40;
		if(dPointY < 1){dPointY = 1;}
		
		_paint.setStyle(Style.FILL_AND_STROKE);
		
		//noPoint - join stem
		if(hasPoint)
		{
			//stem
			canvas.drawLine(lx, top + ny, lx, bottom - ny, _paint);

			//flag
			canvas.drawLine(lx, top + ny, lx + (_stringKeyWidth / 3) / 2, top + ny, _paint);
			
			//point here
			canvas.drawCircle(lx + dPointX, bottom - ny - (dPointY * 2), dPointY, _paint);
			
			//head
			int bx = lx - (int)nwf;
			int by = bottom - (ny * 2);
			_tmpRect.set(bx, by, lx, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		}
		else
		{
			//stems
			canvas.drawLine(lx1, top + ny, lx1, bottom - ny, _paint);
			canvas.drawLine(lx2, top + ny, lx2, bottom - ny, _paint);
			
			//flag
			canvas.drawLine(lx1, top + ny, lx2, top + ny, _paint);
			
			//heads - 2
			int bx = lx1 - (int)nwf;
			int by = bottom - (ny * 2);
			_tmpRect.set(bx, by, lx1, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			bx = lx2 - (int)nwf;
			_tmpRect.set(bx, by, lx2, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			
		}
	}
	
	/**
	 * Like the eighth glyph plus a second beam flagDeltaY lower.
	 */
	protected void drawTimeKey_16(Canvas canvas,int left,int top,int bottom,boolean hasPoint)
	{
		int nh = _keyHeight * 2 / 3;
		
		int sx = _keyHeight;
		int lx = left + sx / 2;
		int lx1 = left + _stringKeyWidth / 3;
		int lx2 = lx1 + _stringKeyWidth / 3;
		int ny = (_keyHeight - nh) / 2;
		
		float nwf = _stringKeyWidth / 5;
		
		int dPointX = _stringKeyWidth / 5;
		int dPointY = _stringKeyWidth / 40;
		if(dPointY < 1){dPointY = 1;}
		
		// For key height 60: nh 40, so 40 / 9 = 4, equal to _minTail 4 at stroke width 2; on small
		// keys the minimum keeps the beams from merging.
		int flagDeltaY = nh / 9;
		if(flagDeltaY < _minTail){flagDeltaY = _minTail;}
		
		_paint.setStyle(Style.FILL_AND_STROKE);
		
		//noPoint - join stem
		if(hasPoint)
		{
			//stem
			canvas.drawLine(lx, top + ny, lx, bottom - ny, _paint);

			//flag
			canvas.drawLine(lx, top + ny, lx + (_stringKeyWidth / 3) / 2, top + ny, _paint);
			canvas.drawLine(lx, top + ny + flagDeltaY, lx + (_stringKeyWidth / 3) / 2, top + ny + flagDeltaY, _paint);
			
			//point here
			canvas.drawCircle(lx + dPointX, bottom - ny - (dPointY * 2), dPointY, _paint);
			
			//head
			int bx = lx - (int)nwf;
			int by = bottom - (ny * 2);
			_tmpRect.set(bx, by, lx, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		}
		else
		{
			//stems
			canvas.drawLine(lx1, top + ny, lx1, bottom - ny, _paint);
			canvas.drawLine(lx2, top + ny, lx2, bottom - ny, _paint);
			
			//flag
			canvas.drawLine(lx1, top + ny, lx2, top + ny, _paint);
			canvas.drawLine(lx1, top + ny + flagDeltaY, lx2, top + ny + flagDeltaY, _paint);
			
			//heads - 2
			int bx = lx1 - (int)nwf;
			int by = bottom - (ny * 2);
			_tmpRect.set(bx, by, lx1, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			bx = lx2 - (int)nwf;
			_tmpRect.set(bx, by, lx2, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			
		}
	}
	
	/**
	 * Three beams, each flagDeltaY below the one above; the layout is otherwise that of the
	 * sixteenth glyph.
	 */
	protected void drawTimeKey_32(Canvas canvas,int left,int top,int bottom,boolean hasPoint)
	{
		int nh = _keyHeight * 2 / 3;
		
		int sx = _keyHeight;
		int lx = left + sx / 2;
		int lx1 = left + _stringKeyWidth / 3;
		int lx2 = lx1 + _stringKeyWidth / 3;
		int ny = (_keyHeight - nh) / 2;
		
		float nwf = _stringKeyWidth / 5;
		
		int dPointX = _stringKeyWidth / 5;
		int dPointY = _stringKeyWidth / 40;
		if(dPointY < 1){dPointY = 1;}
		
		// With flagDeltaY 4, the beams sit at top+ny, +4 and +8.
		int flagDeltaY = nh / 9;
		if(flagDeltaY < _minTail){flagDeltaY = _minTail;}
		
		_paint.setStyle(Style.FILL_AND_STROKE);
		
		//noPoint - join stem
		if(hasPoint)
		{
			//stem
			canvas.drawLine(lx, top + ny, lx, bottom - ny, _paint);

			//flag
			canvas.drawLine(lx, top + ny, lx + (_stringKeyWidth / 3) / 2, top + ny, _paint);
			canvas.drawLine(lx, top + ny + flagDeltaY, lx + (_stringKeyWidth / 3) / 2, top + ny + flagDeltaY, _paint);
			canvas.drawLine(lx, top + ny + flagDeltaY * 2, lx + (_stringKeyWidth / 3) / 2, top + ny + flagDeltaY * 2, _paint);
			
			//point here
			canvas.drawCircle(lx + dPointX, bottom - ny - (dPointY * 2), dPointY, _paint);
			
			//head
			int bx = lx - (int)nwf;
			int by = bottom - (ny * 2);
			_tmpRect.set(bx, by, lx, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		}
		else
		{
			//stems
			canvas.drawLine(lx1, top + ny, lx1, bottom - ny, _paint);
			canvas.drawLine(lx2, top + ny, lx2, bottom - ny, _paint);
			
			//flag
			canvas.drawLine(lx1, top + ny, lx2, top + ny, _paint);
			canvas.drawLine(lx1, top + ny + flagDeltaY, lx2, top + ny + flagDeltaY, _paint);
			canvas.drawLine(lx1, top + ny + flagDeltaY * 2, lx2, top + ny + flagDeltaY * 2, _paint);
			
			//heads - 2
			int bx = lx1 - (int)nwf;
			int by = bottom - (ny * 2);
			_tmpRect.set(bx, by, lx1, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			bx = lx2 - (int)nwf;
			_tmpRect.set(bx, by, lx2, bottom);
			TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			
		}
	}	
	
	/**
	 * Three stems at quarter widths with a single beam. For width 80: stems at left+20, +40 and
	 * +60.
	 */
	protected void drawTimeKey_t8(Canvas canvas,int left,int top,int bottom)
	{
		int nh = _keyHeight * 2 / 3;
		
		int lx1 = left + _stringKeyWidth / 4;
		int lx2 = lx1 + _stringKeyWidth / 4;
		int lx3 = lx2 + _stringKeyWidth / 4;
		int ny = (_keyHeight - nh) / 2;
		
		float nwf = _stringKeyWidth / 5;
		
		_paint.setStyle(Style.FILL_AND_STROKE);
		
		//stems
		canvas.drawLine(lx1, top + ny, lx1, bottom - ny, _paint);
		canvas.drawLine(lx2, top + ny, lx2, bottom - ny, _paint);
		canvas.drawLine(lx3, top + ny, lx3, bottom - ny, _paint);
		
		//flag
		canvas.drawLine(lx1, top + ny, lx3, top + ny, _paint);
		
		//heads - 3
		int bx = lx1 - (int)nwf;
		int by = bottom - (ny * 2);
		_tmpRect.set(bx, by, lx1, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx2 - (int)nwf;
		_tmpRect.set(bx, by, lx2, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx3 - (int)nwf;
		_tmpRect.set(bx, by, lx3, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			
		
	}
	
	/**
	 * The three-stem layout with a second beam.
	 */
	protected void drawTimeKey_t16(Canvas canvas,int left,int top,int bottom)
	{
		int nh = _keyHeight * 2 / 3;
		
		int lx1 = left + _stringKeyWidth / 4;
		int lx2 = lx1 + _stringKeyWidth / 4;
		int lx3 = lx2 + _stringKeyWidth / 4;
		int ny = (_keyHeight - nh) / 2;
		
		float nwf = _stringKeyWidth / 5;
		
		int flagDeltaY = nh / 9;
		if(flagDeltaY < _minTail){flagDeltaY = _minTail;}
		
		_paint.setStyle(Style.FILL_AND_STROKE);
		
		//stems
		canvas.drawLine(lx1, top + ny, lx1, bottom - ny, _paint);
		canvas.drawLine(lx2, top + ny, lx2, bottom - ny, _paint);
		canvas.drawLine(lx3, top + ny, lx3, bottom - ny, _paint);
		
		//flag
		canvas.drawLine(lx1, top + ny, lx3, top + ny, _paint);
		canvas.drawLine(lx1, top + ny + flagDeltaY, lx3, top + ny + flagDeltaY, _paint);
		
		//heads - 3
		int bx = lx1 - (int)nwf;
		int by = bottom - (ny * 2);
		_tmpRect.set(bx, by, lx1, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx2 - (int)nwf;
		_tmpRect.set(bx, by, lx2, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx3 - (int)nwf;
		_tmpRect.set(bx, by, lx3, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			
		
	}	
	
	/**
	 * Five stems at sixths of the width: for width 80, left+13, 26, 39, 52 and 65. Heads are
	 * narrower (width / 7) so five fit in the key.
	 */
	protected void drawTimeKey_tuplet5(Canvas canvas,int left,int top,int bottom)
	{
		int nh = _keyHeight * 2 / 3;
		
		int lx1 = left + _stringKeyWidth / 6;
		int lx2 = lx1 + _stringKeyWidth / 6;
		int lx3 = lx2 + _stringKeyWidth / 6;
		int lx4 = lx3 + _stringKeyWidth / 6;
		int lx5 = lx4 + _stringKeyWidth / 6;
		// The stem tops sit at top + 3 × ny so the number above them stays inside the key; for key
		// height 60 that is top+30.
		int ny = (_keyHeight - nh) / 2;
		//stems start lower to leave room for the number
		int sy = top + ny * 3;
		
		float nwf = _stringKeyWidth / 7;
		
		int flagDeltaY = nh / 9;
		if(flagDeltaY < _minTail){flagDeltaY = _minTail;}
		
		_paint.setStyle(Style.FILL_AND_STROKE);
		
		//stems
		canvas.drawLine(lx1, sy, lx1, bottom - ny, _paint);
		canvas.drawLine(lx2, sy, lx2, bottom - ny, _paint);
		canvas.drawLine(lx3, sy, lx3, bottom - ny, _paint);
		canvas.drawLine(lx4, sy, lx4, bottom - ny, _paint);
		canvas.drawLine(lx5, sy, lx5, bottom - ny, _paint);
		
		//flag
		canvas.drawLine(lx1, sy, lx5, sy, _paint);
		canvas.drawLine(lx1, sy + flagDeltaY, lx5, sy + flagDeltaY, _paint);
		
		//heads - 5
		int bx = lx1 - (int)nwf;
		int by = bottom - (ny * 2);
		_tmpRect.set(bx, by, lx1, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx2 - (int)nwf;
		_tmpRect.set(bx, by, lx2, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx3 - (int)nwf;
		_tmpRect.set(bx, by, lx3, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx4 - (int)nwf;
		_tmpRect.set(bx, by, lx4, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
		bx = lx5 - (int)nwf;
		_tmpRect.set(bx, by, lx5, bottom);
		TabsView.drawNoteBody(canvas, _paint, _tmpRect);
			
		
		//numeric bracket
		float textSize = (float)_keyHeight * 0.35f;
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(_drawColor);
		String text = "5";
		_tpaint.getTextBounds(text, 0, text.length(), _textRect);
		int nx = lx3 - _textRect.width() / 2;
		canvas.drawText(text, 0, text.length(), nx, sy - _minTail, _tpaint);
		
	}
	
	/**
	 * The bottom row starts below both zones, so its top follows the zones' heights as set by
	 * resetWidths.
	 */
	protected void drowBottomKeys(Canvas canvas)
	{
		_tmpRect.set(_drawRect);
		// Uses the zones' stored bounds rather than recomputing from _keyHeight, so the row stays
		// aligned with zone 2 as set in resetWidths.
		_tmpRect.top += _zone1.getHeight();
		_tmpRect.top += _zone2.getHeight();
		int top = _tmpRect.top;
		int bottom = _tmpRect.bottom;
		int left = _tmpRect.left;
		int right = _tmpRect.right;
		
		//draw bottom
		drawBottomBackground(canvas, _tmpRect);
		
		int len = _bottomKeys.length;
		
		//set up text size
		float textSize = (float)_keyHeight * 0.7f;
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(_drawColor);

		float iw = _paint.getStrokeWidth();
		float sw = 1;
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);
		
		_paint.setStrokeWidth(iw);

		// Keys advance by equal widths; at 720 pixels and seven keys each slot is 102 wide,
		// leaving 6 pixels unused on the right.
		for(int i = 0; i < len; ++i)
		{
			BottomKey bk = _bottomKeys[i];
			drawBottomKey(canvas, left, top, bottom, bk);
			left += _bottomKeyWidth;
		}//for
		
	}
	
	/**
	 * The menu rows each take two key heights: row 1 spans 0 to 2h, row 2 2h to 4h, row 3 4h to
	 * 6h, the same bands hitKeysMenuMode tests.
	 */
	protected void drawMenuKeys1(Canvas canvas)
	{
		if(!_menuMode){return;}
		
		_tmpRect.set(_drawRect);
		int top = _tmpRect.top;
		// Bottom of the first menu band; the other two rows offset their bounds by two and four
		// key heights.
		int bottom = _tmpRect.top + (_keyHeight * 2);
		int left = _tmpRect.left;
		int right = _tmpRect.right;
		
		int len = _menuKeys1.length;
		
		//set up text size
		float textSize = (float)_keyHeight * 0.45f;
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(_textColor);

		float iw = _paint.getStrokeWidth();
		float sw = 1;
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);
		
		_paint.setStrokeWidth(iw);

		for(int i = 0; i < len; ++i)
		{
			MenuKey bk = _menuKeys1[i];
			drawMenuKey(canvas, left, top, bottom, bk);
			left += _menuKeyWidth;
		}//for
		
	}

	protected void drawMenuKeys2(Canvas canvas)
	{
		if(!_menuMode){return;}
		
		_tmpRect.set(_drawRect);
		// The second row covers the band from 2h to 4h and draws graphic keys instead of text.
		int top = _tmpRect.top + (_keyHeight * 2);
		int bottom = _tmpRect.top + (_keyHeight * 4);
		int left = _tmpRect.left;
		int right = _tmpRect.right;
		
		int len = _menuKeys2.length;
		
		//set up text size
		float textSize = (float)_keyHeight * 0.45f;
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(_textColor);

		float iw = _paint.getStrokeWidth();
		float sw = 1;
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);
		
		_paint.setStrokeWidth(iw);

		for(int i = 0; i < len; ++i)
		{
			MenuKey bk = _menuKeys2[i];
			// Row 2 goes through drawMenuKeyGraphic for the bend, vibrato and loop shapes; rows 1
			// and 3 use drawMenuKey.
			drawMenuKeyGraphic(canvas, left, top, bottom, bk);
			left += _menuKeyWidth;
		}//for
		
	}
	
	
	protected void drawMenuKeys3(Canvas canvas)
	{
		if(!_menuMode){return;}
		
		_tmpRect.set(_drawRect);
		int top = _tmpRect.top + (_keyHeight * 4);
		int bottom = _tmpRect.top + (_keyHeight * 6);
		int left = _tmpRect.left;
		int right = _tmpRect.right;
		
		int len = _menuKeys3.length;
		
		//set up text size
		float textSize = (float)_keyHeight * 0.45f;
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(_textColor);

		float iw = _paint.getStrokeWidth();
		float sw = 1;
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);
		
		_paint.setStrokeWidth(iw);

		for(int i = 0; i < len; ++i)
		{
			MenuKey bk = _menuKeys3[i];
			drawMenuKey(canvas, left, top, bottom, bk);
			left += _menuKeyWidth;
		}//for
		
	}
	
	/**
	 * Draws one bottom slot: a selection fill while it is held, then the glyph chosen by its
	 * current id.
	 */
	protected void drawBottomKey(Canvas canvas,int left,int top,int bottom,BottomKey key)
	{	
		if(key == null){return;}

		if(key._isPressed)
		{
			_tmpRect.set(left, top, left + _bottomKeyWidth, bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		float iw = _paint.getStrokeWidth();
		// Integer division: heights below 30 give 0, which Android's Paint draws as a hairline.
		float sw = _keyHeight / 30;
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);

		// KEY_EMPTY has no case, so the delete and solo slots show nothing while menu mode has
		// blanked their ids.
		switch(key._id)
		{
		//delete
		case KEY_DELETE:drawDeleteKey(canvas, left, top, bottom);break;
		//undo
		case KEY_UNDO:drawUndoKey(canvas, left, top, bottom);break;
		//close
		case KEY_CLOSE_KEYBOARD:drawCloseKey(canvas, left, top, bottom);break;
		//left
		case KEY_LEFT:drawLeftKey(canvas, left, top, bottom);break;
		//right
		case KEY_RIGHT:drawRightKey(canvas, left, top, bottom);break;
		//menu
		case KEY_MENU:drawMenu(canvas, left, top, bottom);break;
		case KEY_SOLO:drawSoloKey(canvas, left, top, bottom);break;
		}//switch

		_paint.setStrokeWidth(iw);
	}
	
	/**
	 * Menu rows 1 and 3: two-line text labels, a larger single label for P.M., or a diagonal line
	 * for the slide keys.
	 */
	protected void drawMenuKey(Canvas canvas,int left,int top,int bottom,MenuKey key)
	{	
		if(key == null){return;}

		if(key._isPressed)
		{
			_tmpRect.set(left, top, left + _menuKeyWidth, bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		float iw = _paint.getStrokeWidth();
		float sw = _keyHeight / 30;
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);

		// The empty menu slot falls through this switch and stays blank.
		switch(key._id)
		{
		case KEY_COPY_BAR:drawTextKey(canvas, left, top, bottom, "Copy", "bar");break;
		case KEY_PASTE_BAR:drawTextKey(canvas, left, top, bottom, "Paste", "bar");break;
		case KEY_CLEAR_BAR:drawTextKey(canvas, left, top, bottom, "Clear", "bar");break;
		case KEY_DELETE_BAR:drawTextKey(canvas, left, top, bottom, "Delete", "bar");break;
		case KEY_INSERT_BAR:drawTextKey(canvas, left, top, bottom, "Insert", "bar");break;
		case KEY_SLIDE_UP:
		{
			// For a 144-pixel key: dx 36, dy 18, so the line runs from (left+36, cy+18) up to
			// (left+108, cy-18); slide down mirrors it.
			int dx = _menuKeyWidth / 4;
			int cy = (top + bottom) / 2;
			int dy = dx / 2;
			canvas.drawLine(left + dx, cy + dy, left + _menuKeyWidth - dx, cy - dy, _paint);
			break;
		}
		case KEY_SLIDE_DOWN:
		{
			int dx = _menuKeyWidth / 4;
			int cy = (top + bottom) / 2;
			int dy = dx / 2;
			canvas.drawLine(left + dx, cy - dy, left + _menuKeyWidth - dx, cy + dy, _paint);
			break;
		}
		case KEY_REPEATE_BEAT:drawTextKey(canvas, left, top, bottom, "Repeat", "prev");break;
		case KEY_PM:drawBigTextKey(canvas, left, top, bottom, "P.M.");break;
		}//switch

		_paint.setStrokeWidth(iw);
	}
	
	/**
	 * Menu row 2: bend, vibrato and loop marks, drawn with TabsView helpers inside the two-row
	 * band.
	 */
	protected void drawMenuKeyGraphic(Canvas canvas,int left,int top,int bottom,MenuKey key)
	{	
		if(key == null){return;}

		if(key._isPressed)
		{
			_tmpRect.set(left, top, left + _menuKeyWidth, bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		
		float iw = _paint.getStrokeWidth();
		
		float sw = _keyHeight / 30;
		if(sw < 1){sw = 1;}
		
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_drawColor);
		_paint.setStyle(Style.STROKE);
		
		// h is two key heights; for key height 60 and key width 144: dy 24, dx 48, so the marks
		// run from left+48 to left+96.
		int h = (bottom - top);
		int dy = h / 5;
		int dx = _menuKeyWidth / 3;
		int lx = left + dx;
		int rx = left + _menuKeyWidth - dx;

		switch(key._id)
		{
		case KEY_BEND_UP:
			// The curve is anchored 24 pixels above the bottom with a height of h minus twice dy,
			// 72 in the example.
			TabsView.drawBendUp(canvas, _paint, _path, lx, rx, bottom - dy, h - dy * 2);
			break;
		case KEY_BEND_DOWN:
			TabsView.drawBendDown(canvas, _paint, _path, lx, rx, bottom - dy, h - dy * 2);
			break;
		case KEY_VIBRATO:
		{
			int mid = (bottom + top) / 2;
			int hv = h / 12;
			TabsView.drawCurve(canvas, _paint, _path, lx, rx, mid, hv);
			break;
		}
		case KEY_START_LOOP:
			// dy is reused here as an absolute y: top + h / 5, and the bar spans from there to dy
			// + h − 2 × (h / 5).
			dy = top + h/5;
			// rx is moved to one third of the way from lx, so the start mark sits left of centre;
			// the end mark uses the mirrored position.
			rx = lx + (rx - lx) / 3;
			TabsView.drawStartRepeat(canvas, _paint, rx, dy, dy + h - (h/5)*2);
			break;
		case KEY_END_LOOP:
			dy = top + h/5;
			lx = rx - ((rx - lx) / 3);
			TabsView.drawEndRepeat(canvas, _paint, lx, dy, dy + h - (h/5)*2);
			break;
		}//switch

		_paint.setStrokeWidth(iw);
	}
	
	/**
	 * Enlarges the current text size by 1.6 for one label and restores it, so the shared _tpaint
	 * is left unchanged.
	 */
	protected void drawBigTextKey(Canvas canvas,int left,int top,int bottom,String text)
	{
		float textSize = _tpaint.getTextSize();
		_tpaint.setTextSize(textSize * 1.6f);

		_tpaint.getTextBounds(text, 0, text.length(), _textRect);
		int nx = left + (_menuKeyWidth - _textRect.width()) / 2;
		// Centres the label vertically: for a 120-pixel band and 30-pixel text the baseline is 45
		// pixels above the bottom.
		int ny = bottom - ((bottom - top) - _textRect.height()) / 2;
		canvas.drawText(text, 0, text.length(), nx, ny, _tpaint);	
		
		_tpaint.setTextSize(textSize);

	}
	
	/**
	 * Centres each non-null line in the key. When both lines are present, each is shifted by half
	 * the text size: up for the first, down for the second.
	 */
	protected void drawTextKey(Canvas canvas,int left,int top,int bottom,String text1,String text2)
	{
		// With text size 27 the two baselines end up 13 pixels above and below the centred
		// position.
		boolean single = (text1 == null || text2 == null);
		int d = (int)_tpaint.getTextSize();
		//first
		if(text1 != null)
		{
			_tpaint.getTextBounds(text1, 0, text1.length(), _textRect);
			int nx = left + (_menuKeyWidth - _textRect.width()) / 2;
			int ny = bottom - ((bottom - top) - _textRect.height()) / 2;
			if(!single)
			{
				ny -= d/2;
			}
			canvas.drawText(text1, 0, text1.length(), nx, ny, _tpaint);	
		}
		
		//second
		if(text2 != null)
		{
			_tpaint.getTextBounds(text2, 0, text2.length(), _textRect);
			int nx = left + (_menuKeyWidth - _textRect.width()) / 2;
			int ny = bottom - ((bottom - top) - _textRect.height()) / 2;
			if(!single)
			{
				ny += d/2;
			}
			canvas.drawText(text2, 0, text2.length(), nx, ny, _tpaint);	
		}
		
	}
	
	/**
	 * Uses the text size and colour set up by drowBottomKeys.
	 */
	protected void drawDeleteKey(Canvas canvas,int left,int top,int bottom)
	{
		String DEL = "DEL";
		_tpaint.getTextBounds(DEL, 0, DEL.length(), _textRect);
		int nx = left + (_bottomKeyWidth - _textRect.width()) / 2;
		int ny = bottom - ((bottom - top) - _textRect.height()) / 2;
		canvas.drawText(DEL, 0, DEL.length(), nx, ny, _tpaint);	
	}
	
	/**
	 * Draws the label at three quarters of the current size in the undo colour, then restores both
	 * size and colour for the keys drawn after it.
	 */
	protected void drawUndoKey(Canvas canvas,int left,int top,int bottom)
	{
		float textSize = _tpaint.getTextSize();
		int color = _tpaint.getColor();
		float smallSize = (3f * textSize) / 4f;
		// If the reduced size falls below 2 pixels, the full size is used instead.
		if(smallSize < 2){smallSize = textSize;}
		_tpaint.setTextSize(smallSize);
		_tpaint.setColor(Themes.keyboard_undoColor);
		String s = "undo";
		_tpaint.getTextBounds(s, 0, s.length(), _textRect);
		int nx = left + (_bottomKeyWidth - _textRect.width()) / 2;
		int ny = bottom - ((bottom - top) - _textRect.height()) / 2;
		canvas.drawText(s, 0, s.length(), nx, ny, _tpaint);	
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(color);
	}
	
	/**
	 * Draws the label at three quarters size; in solo mode the slot is filled with the solo
	 * background and the label uses the solo colour, and _paint and _tpaint are restored
	 * afterwards.
	 */
	protected void drawSoloKey(Canvas canvas,int left,int top,int bottom)
	{
		float textSize = _tpaint.getTextSize();
		int color = _tpaint.getColor();
		float smallSize = (3f * textSize) / 4f;
		if(smallSize < 2){smallSize = textSize;}
		_tpaint.setTextSize(smallSize);
		// _soloMode is flipped by onBottomKey and then acts in handleSolo at the end of each
		// gesture.
		if(_soloMode)
		{
			_tmpRect.left = left;
			_tmpRect.right = left + _bottomKeyWidth;
			_tmpRect.top = top;
			_tmpRect.bottom = bottom;
			int pcolor = _paint.getColor();
			Style style = _paint.getStyle();
			_paint.setColor(Themes.keyboard_soloBackColor);
			_paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
			_paint.setColor(pcolor);
			_paint.setStyle(style);
			_tpaint.setColor(Themes.keyboard_soloColor);
		}
		String s = "solo";
		_tpaint.getTextBounds(s, 0, s.length(), _textRect);
		int nx = left + (_bottomKeyWidth - _textRect.width()) / 2;
		int ny = bottom - ((bottom - top) - _textRect.height()) / 2;
		canvas.drawText(s, 0, s.length(), nx, ny, _tpaint);	
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(color);
	}
	
	
	/**
	 * Shaft of half the key width, centred, with two head strokes of 3/8 of the shaft. For a
	 * 102-pixel key: width 51, sx 25, wd 19.
	 */
	protected void drawLeftKey(Canvas canvas,int left,int top,int bottom)
	{
		int width = _bottomKeyWidth / 2;
		int sx =(_bottomKeyWidth - width) / 2;
		int wd = (width * 3) / 8;
		int ny = (top + bottom) / 2;
		int nl = left + sx;
		canvas.drawLine(nl, ny, nl + width, ny, _paint);
		canvas.drawLine(nl, ny, nl + wd, ny + wd, _paint);
		canvas.drawLine(nl, ny, nl + wd, ny - wd, _paint);
	}
	
	protected void drawRightKey(Canvas canvas,int left,int top,int bottom)
	{
		int width = _bottomKeyWidth / 2;
		int sx =(_bottomKeyWidth - width) / 2;
		int wd = (width * 3) / 8;
		int ny = (top + bottom) / 2;
		int nl = left + sx;
		int nr = nl + width;
		canvas.drawLine(nl, ny, nr, ny, _paint);
		canvas.drawLine(nr, ny, nr - wd, ny + wd, _paint);
		canvas.drawLine(nr, ny, nr - wd, ny - wd, _paint);
	}
	
	/**
	 * Draws a downward arrow: a vertical bar dx wide, wings halfW out on both sides, and two
	 * strokes meeting at mid at the bottom. For key height 60: vertLong 40, halfW 20, dx 13.
	 */
	protected void drawCloseKey(Canvas canvas,int left,int top,int bottom)
	{
		// The glyph is sized by key height and centred horizontally in the bottom slot.
		int vertLong = (_keyHeight * 2) / 3;
		int sx =(_bottomKeyWidth - vertLong) / 2;
		int halfW = vertLong / 2;
		int ny = (top + bottom) / 2;
		int nl = left + sx;
		//delta y
		int dy = (_keyHeight - vertLong) / 2;
		dy += top;
		
		
		//delta x
		int dx = (vertLong / 3);
		// mid is half the bar width in from nl, the x where both diagonal strokes meet.
		int mid = nl + (dx / 2);
		
		//top
		canvas.drawLine(nl, dy, nl + dx, dy, _paint);
		//vert
		canvas.drawLine(nl, dy, nl, (dy + vertLong - halfW), _paint);
		//right vert
		canvas.drawLine(nl + dx, dy, nl + dx, (dy + vertLong - halfW), _paint);
		
		//right 
		canvas.drawLine(nl + dx, dy + vertLong - halfW, (nl + dx + halfW), (dy + vertLong - halfW), _paint); 
		//left
		canvas.drawLine(nl, dy + vertLong - halfW, nl - halfW, (dy + vertLong - halfW), _paint);
		//to mid
		canvas.drawLine(nl + dx + halfW, dy + vertLong - halfW, mid, dy + vertLong, _paint);
		// Both diagonals end at dy + vertLong, the tip of the arrow.
		canvas.drawLine(nl - halfW, dy + vertLong - halfW, mid, dy + vertLong, _paint);
	}

	/**
	 * Three horizontal lines; while menu mode is on, the slot gets the solo highlight so the mode
	 * is visible. The paint's colour and stroke width are restored at the end.
	 */
	protected void drawMenu(Canvas canvas,int left,int top,int bottom)
	{
		int color = _paint.getColor();
		if(_menuMode)
		{
			_tmpRect.left = left;
			_tmpRect.right = left + _bottomKeyWidth;
			_tmpRect.top = top;
			_tmpRect.bottom = bottom;
			Style style = _paint.getStyle();
			_paint.setColor(Themes.keyboard_soloBackColor);
			_paint.setStyle(Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
			_paint.setStyle(style);
			_paint.setColor(Themes.keyboard_soloColor);
		}
		
		float iw = _paint.getStrokeWidth();
		float sw = _keyHeight / 12;
		_paint.setStrokeWidth(sw);
		
		int dy = _keyHeight / 8;
		int height = (_keyHeight * 2) / 3;
		int sx =(_bottomKeyWidth - height) / 2;
		int ny = (top + bottom) / 2;
		int nl = left + sx;
		canvas.drawLine(nl, ny, nl + height, ny, _paint);
		canvas.drawLine(nl, ny - dy, nl + height, ny - dy, _paint);
		canvas.drawLine(nl, ny + dy, nl + height, ny + dy, _paint);
		
		_paint.setStrokeWidth(iw);
		// The highlight branch changed the paint colour, so it is put back for the keys drawn
		// next.
		_paint.setColor(color);

	}
	
	
	/**
	 * Clears the bottom row with the theme background before its keys are drawn.
	 */
	protected void drawBottomBackground(Canvas canvas,Rect bounds)
	{
		_paint.setColor(Themes.keyboard_back);
		_paint.setStyle(Style.FILL_AND_STROKE);
		canvas.drawRect(bounds, _paint);
	}
	


	//*******************************************************************
	//strings
	//*******************************************************************	
	
	protected void drawZone1(Canvas canvas)
	{
		//menu - nothing draw
		if(_menuMode){return;}
		
		int left = _zone1._scrollX;
		int len = _string1keys.length;
		int x = 0;
		//set up text size
		float textSize = (float)_keyHeight * 0.68f;
		_tpaint.setTextSize(textSize);
		_tpaint.setColor(_drawColor);
		
		//set up line size
		float iw = _paint.getStrokeWidth();
		float sw = 1;
		_paint.setStrokeWidth(sw);
		
		_paint.setColor(_linesColor);
		_paint.setStyle(Style.STROKE);
		
		// Guide lines run through the middle of each row, starting half a key height below the
		// top.
		int dy = _keyHeight / 2;
		int ny = 0;
		ny =0 + dy;
		//banjo
		if(_instrument == Song.BANJO)
		{
			// The number of guide lines matches the rows drawn and hit-tested for the instrument:
			// five for banjo, four for bass and ukulele, six otherwise.
			for(int iy = 2; iy <= 6; ++iy)
			{
				canvas.drawLine(_drawRect.left, _drawRect.top + ny, _drawRect.right, _drawRect.top + ny, _paint);
				ny += _keyHeight;
			}
		}
		//bass guitars
		else if (_instrument == Song.BASS || 
				_instrument == Song.UKULELE)
		{
			for(int iy = 3; iy <= 6; ++iy)
			{
				canvas.drawLine(_drawRect.left, _drawRect.top + ny, _drawRect.right, _drawRect.top + ny, _paint);
				ny += _keyHeight;
			}			
		}
		else
		{
			for(int iy = 1; iy <= 6; ++iy)
			{
				canvas.drawLine(_drawRect.left, _drawRect.top + ny, _drawRect.right, _drawRect.top + ny, _paint);
				ny += _keyHeight;
			}
		}
		int width = _drawRect.width();
		int top = _drawRect.top;
		int keyHeight = _keyHeight;
		
		// Each column sits at its content x minus the scroll offset. With scrollX 300 and width
		// 720: column 3 (x 240) is drawn from -60 and partly visible, column 13 (x 1040 → 740) is
		// skipped.
		for(int ix = 0; ix < len; ++ix)
		{
			int rx = x;
			rx -= _zone1._scrollX;
			// Columns whose shifted start is at or past the right edge are not drawn.
			if(rx < width && (x + _stringKeyWidth) >= 0)
			{
				if(_instrument == Song.BANJO)
				{drawStringKeysBanjo(canvas, ix, rx + _drawRect.left);}
				else if (_instrument == Song.BASS || 
						_instrument == Song.UKULELE)
				{drawStringKeysBass(canvas, ix, rx + _drawRect.left);}
				else
				{drawStringKeys(canvas, ix, rx + _drawRect.left);}
			}
			//
			x += _stringKeyWidth;
		}//for
		
		
		_paint.setStrokeWidth(iw);
	}
	
	/**
	 * Draws one column of six rows from top to bottom, with a selection fill behind a pressed key
	 * and the column's number as its label.
	 */
	protected void drawStringKeys(Canvas canvas,int key,int left)
	{
		int top = _drawRect.top;
		int y = top;
		for(int i = 1; i <= 6; ++i)
		{
			StringKey k = null;
			if(i == 1)
			{k = _string1keys[key];}
			else if(i == 2)
			{k = _string2keys[key];}
			else if(i == 3)
			{k = _string3keys[key];}
			else if(i == 4)
			{k = _string4keys[key];}
			else if(i == 5)
			{k = _string5keys[key];}
			else if(i == 6)
			{k = _string6keys[key];}
			else
			{return;}
			
			if(k._isPressed)
			{
				_tmpRect.set(left, y, left + _stringKeyWidth, y + _keyHeight);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Style.FILL);
				canvas.drawRect(_tmpRect, _paint);
				_paint.setColor(_drawColor);
				_paint.setStyle(Style.STROKE);
			}
			//draw number
			String s = "" + k._pragche;
			// Values above Song.MAX_PRAGCHE are labelled "X".
			if(k._pragche > Song.MAX_PRAGCHE){s = "X";}
			_tpaint.getTextBounds(s, 0, s.length(), _textRect);
			int nW = _textRect.width();
			int nH = _textRect.height();
			int nw = (_stringKeyWidth - nW) / 2 + left;
			// Baseline placed so the text bounds are centred vertically in the row.
			int nh = y + _keyHeight - (_keyHeight - nH) / 2;
			canvas.drawText(s, nw, nh, _tpaint);
			y += _keyHeight;
		}
	}
	
	/**
	 * Only strings 3 to 6 are drawn, starting at the top, so string 3 takes the first visual row,
	 * the same mapping hitKeys uses for these instruments.
	 */
	protected void drawStringKeysBass(Canvas canvas,int key,int left)
	{
		int top = _drawRect.top;
		int y = top;
		for(int i = 3; i <= 6; ++i)
		{
			StringKey k = null;
			if(i == 1)
			{k = _string1keys[key];}
			else if(i == 2)
			{k = _string2keys[key];}
			else if(i == 3)
			{k = _string3keys[key];}
			else if(i == 4)
			{k = _string4keys[key];}
			else if(i == 5)
			{k = _string5keys[key];}
			else if(i == 6)
			{k = _string6keys[key];}
			else
			{return;}
			
			if(k._isPressed)
			{
				_tmpRect.set(left, y, left + _stringKeyWidth, y + _keyHeight);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Style.FILL);
				canvas.drawRect(_tmpRect, _paint);
				_paint.setColor(_drawColor);
				_paint.setStyle(Style.STROKE);
			}
			//draw number
			String s = "" + k._pragche;
			if(k._pragche > Song.MAX_PRAGCHE){s = "X";}
			_tpaint.getTextBounds(s, 0, s.length(), _textRect);
			int nW = _textRect.width();
			int nH = _textRect.height();
			int nw = (_stringKeyWidth - nW) / 2 + left;
			int nh = y + _keyHeight - (_keyHeight - nH) / 2;
			canvas.drawText(s, nw, nh, _tpaint);
			y += _keyHeight;
		}
	}
	
	/**
	 * Strings 2 to 6 fill the five rows from the top. On string 6, columns below 5 are blank and
	 * column 5 shows "0"; columns above 5 keep the label computed for string 5 in the previous
	 * pass, which is the same column number, or "X".
	 */
	protected void drawStringKeysBanjo(Canvas canvas,int key,int left)
	{
		int top = _drawRect.top;
		int y = top;
		String s = null;
		for(int i = 2; i <= 6; ++i)
		{
			StringKey k = null;
			if(i == 1)
			{k = _string1keys[key];}
			else if(i == 2)
			{k = _string2keys[key];}
			else if(i == 3)
			{k = _string3keys[key];}
			else if(i == 4)
			{k = _string4keys[key];}
			else if(i == 5)
			{k = _string5keys[key];}
			else if(i == 6){k = _string6keys[key];}
			else
			{return;}
			
			if(k._isPressed)
			{
				_tmpRect.set(left, y, left + _stringKeyWidth, y + _keyHeight);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Style.FILL);
				canvas.drawRect(_tmpRect, _paint);
				_paint.setColor(_drawColor);
				_paint.setStyle(Style.STROKE);
			}
			//draw number
			
			if(k._pragche > Song.MAX_PRAGCHE)
			{s = "X";}
			//6 string
			else if(i == 6)
			{
				// Matches onStringKey, which raises banjo string 6 values below 5 to 5.
				if(key < 5){s = "";}
				else if(key == 5){s = "0";}
			}
			else
			{s = "" + k._pragche;}

			_tpaint.getTextBounds(s, 0, s.length(), _textRect);
			int nW = _textRect.width();
			int nH = _textRect.height();
			int nw = (_stringKeyWidth - nW) / 2 + left;
			int nh = y + _keyHeight - (_keyHeight - nH) / 2;
			canvas.drawText(s, nw, nh, _tpaint);
			y += _keyHeight;
		}
	}	

	//*******************************************************************
	//touches
	//*******************************************************************	
	
	private int findPointer(int pointerID)
	{
		// Only slots below _pointersCount are active; pointerUp shifts slots so the active ones
		// stay contiguous.
		for(int i = 0; i < _pointersCount; ++i)
		{
			if(_pointers[i]._id == pointerID)
			{return i;}
		}
		return -1;
	}
	
	/**
	 * Returns the slot already tracking this id, or takes the next free one. Because it refuses
	 * when count + 1 reaches 10, at most nine fingers are tracked.
	 */
	private int addPointer(int pointerID)
	{
		int res = 0;
		res = findPointer(pointerID);
		if(res < 0)
		{
			int len = _pointers.length;
			// Returning -1 makes pointerDown ignore the extra finger.
			if(_pointersCount + 1 >= len){return -1;}
			res = _pointersCount;
			Pointer p = _pointers[_pointersCount++];
			p.clear();
			p._id = pointerID;
		}
		return res;
	}

	/**
	 * A new finger: hit-test it, move it from any previous key to the hit key, start the repeater
	 * for repeating keys, and outside menu mode remember a string key for delayed reporting and
	 * toggling.
	 */
	private void pointerDown(int x,int y,int pointerID)
	{
		// Cleared first, so a key pending from earlier cannot be reported for this touch.
		_keyToReportDelayed = null;
		int index = addPointer(pointerID);
		if(index < 0){return;}
		Pointer p = _pointers[index];
		KeyHit kh = hitKeys(x, y);
		// Nothing changes when the finger is already on the key it hits.
		if(p.sameKey(kh) == false)
		{
			Key key = null;
			if(p._key != -1){key = findKey(p._key);}
			if(key != null){key.removePointer(_pointers[index]._id,false);}
			p._key = kh._key;
			p._x = x;
			p._y = y;
			key = null;
			if(p._key != -1){key = findKey(p._key);}
			if(key != null)
			{
				key.addPointer(_pointers[index]._id,false);
				// The repeater fires 250 ms after the press and every 250 ms after that, until a
				// move to another key, a pointer up or a cancel stops it.
				if(key._canRepeatEvents)
				{startRepeater(key._id);}
				//
				if(_menuMode == false)
				{
					if(key instanceof StringKey)
					{
						_keyToReportDelayed = (StringKey )key;
						// Only the first string key of a gesture records the previous value;
						// ACTION_DOWN resets _canToggleString, and onStringKey resets it when a
						// different string or value is reported.
						if(_canToggleString != true)
						{
							_oldString = -1;
							_oldPragche = -1;
							if(_keyslistener != null){_oldString = _keyToReportDelayed._string;_oldPragche = _keyslistener.getCurrentPragche(_oldString);_canToggleString = true;}
						}
					}//if
				}//if
				
			}//if
			
		}//if
	}
	
	/**
	 * Turns an id back into its key. String ids are decoded by subtraction (100 → 73 → 46 → 19,
	 * giving _string4keys[19]); the other arrays are searched linearly. Callers check for -1 first
	 * and never pass a negative id.
	 */
	private Key findKey(int key)
	{
		int len = _string1keys.length;
		// Ids below 6 × 27 = 162 are string keys; this relies on command ids being 10000 or above.
		if(key < len * 6)
		{
			if(key < len){return _string1keys[key];}
			key -= len;
			if(key < len){return _string2keys[key];}
			key -= len;
			if(key < len){return _string3keys[key];}
			key -= len;
			if(key < len){return _string4keys[key];}
			key -= len;
			if(key < len){return _string5keys[key];}
			key -= len;
			if(key < len){return _string6keys[key];}
			return null;
		}
		// The bottom keys are searched by their current id, so in menu mode the blanked slots
		// cannot be found under their command ids.
		len = _bottomKeys.length;
		for(int i = 0; i < len; ++i)
		{
			Key k = _bottomKeys[i];
			if(k != null){if(k._id == key){return k;}}
		}
		len = _timeKeys.length;
		for(int i = 0; i < len; ++i)
		{
			Key k = _timeKeys[i];
			if(k != null){if(k._id == key){return k;}}
		}
		len = _menuKeys1.length;
		for(int i = 0; i < len; ++i)
		{
			Key k = _menuKeys1[i];
			if(k != null){if(k._id == key){return k;}}
		}
		len = _menuKeys2.length;
		for(int i = 0; i < len; ++i)
		{
			Key k = _menuKeys2[i];
			if(k != null){if(k._id == key){return k;}}
		}
		len = _menuKeys3.length;
		for(int i = 0; i < len; ++i)
		{
			Key k = _menuKeys3[i];
			if(k != null){if(k._id == key){return k;}}
		}
		len = _menuTimeKeys.length;
		for(int i = 0; i < len; ++i)
		{
			Key k = _menuTimeKeys[i];
			if(k != null){if(k._id == key){return k;}}
		}
		return null;
	}
	
	/**
	 * Returns true when the finger has crossed onto a different key, so onTouchEvent knows to
	 * redraw. During a vertical stroke in the string zone, the keys left and entered are reported
	 * at once, so sweeping across strings enters each one.
	 */
	private boolean pointerMove(int x,int y,int pointerID)
	{
		boolean res = false;

		int index = findPointer(pointerID);
		if(index < 0){return res;}
		Pointer p = _pointers[index];
		KeyHit kh = hitKeys(x, y);
		
		//vertical stroke to string keys
		//menu - we do not have strings pressing - pressed on screen
		boolean verticalHit = false;
		// _verticalStroke is set by zone 1 when the vertical motion passes the threshold and
		// exceeds the horizontal; it is not used in menu mode.
		if(_menuMode == false && _zone1._verticalStroke)
		{
			boolean b = _zone1.contains(x, y);
			if(b)
			{
				if(_keyToReportDelayed != null){reportStringKey(_keyToReportDelayed);_keyToReportDelayed = null;_canToggleString = false;}
				verticalHit = true;
			}
		}
		
		// Moving off a key passes onSlide = true, so only keys with _fireOnSlide (string keys) are
		// pressed or released by sliding; a bottom key slid off is released without firing.
		if(p.sameKey(kh) == false)
		{
			//remove old
			Key key = null;
			if(p._key != -1)
			{
				key = findKey(p._key);
				// The key being left is reported before its pointer is removed, so a sweep reports
				// every string it passes.
				if(verticalHit && key != null)
				{
					if(key instanceof StringKey)
					{
						reportStringKey((StringKey )key);
					}
				}
				
			}
			if(key != null){key.removePointer(_pointers[index]._id,true);}
			
			// Repeating stops as soon as the finger leaves the key that started it.
			if(p._key != kh._key)
			{
				stopRepeater();
			}
			
			//move to new
			p._key = kh._key;
			p._x = x;
			p._y = y;
			
			//add to key
			key = null;
			if(p._key != -1){key = findKey(p._key);}
			
			if(key != null)
			{
				// The key being entered is reported too; _wasHit stops it from being reported
				// again while it stays pressed.
				if(verticalHit && key != null)
				{
					if(key instanceof StringKey)
					{
						reportStringKey((StringKey )key);
					}
					
				}
				
				key.addPointer(_pointers[index]._id,true);}
			res = true;
		}//if
		return res;
	}
	
	/**
	 * Releases one finger: frees its key, reports a string key or clears it when the toggle rule
	 * matches, then shifts the later slots down by one so the active slots stay contiguous.
	 */
	private void pointerUp(int x,int y,int pointerID)
	{
		boolean sh = false;
		int len = _pointers.length;
		for(int i = 0; i < len; ++i)
		{
			if(sh)
			{
				// Once the released slot is found, every later slot moves down one place and its
				// old slot is cleared.
				_pointers[i - 1].set(_pointers[i]);
				_pointers[i].clear();
			}
			else
			{
				if(_pointers[i]._id == pointerID)
				{
					Key key = null;
					if(_pointers[i]._key != -1){key = findKey(_pointers[i]._key);}
					if(key != null)
					{
						key.removePointer(_pointers[i]._id,false);
						if(key instanceof StringKey)
						{
							if(_canToggleString != true)
							{reportStringKey((StringKey )key);}
							else
							{
								// Example: the listener reported 5 for string 2 at the down, and
								// the finger lifts on string 2, key 5; the value is cleared
								// instead of entered again.
								if(_oldPragche == ((StringKey )key)._pragche
										&& _oldString == ((StringKey )key)._string
										)
								{clearStringValue((StringKey )key);}
								else
								{reportStringKey((StringKey )key);}
								_canToggleString = false;
							}
						}
					}
					_pointers[i].clear();
					sh = true;
				}
			}
		}
		// Decremented after the scan, matching the one slot that was removed.
		_pointersCount--;
	}
	
	/**
	 * Releases all ten slots; with true it reports string keys or applies the toggle rule, as
	 * pointerUp does, and with false (swipe start or cancel) it drops them silently. It then
	 * resets the pointers of the string, time, menu time and bottom keys.
	 */
	private void allUp(boolean reportStringValue)
	{
		int len = _pointers.length;
		for(int i = 0; i < len; ++i)
		{
			Key key = null;
			if(_pointers[i]._key != -1){key = findKey(_pointers[i]._key);}
			if(key != null)
			{
				key.removePointer(_pointers[i]._id,false);
				// Only string keys are reported here; other keys report themselves through onUp
				// when removePointer frees their last pointer.
				if(reportStringValue == true && key instanceof StringKey)
				{
					if(_canToggleString != true)
					{reportStringKey((StringKey )key);}
					else
					{
						if(_oldPragche == ((StringKey )key)._pragche
								&& _oldString == ((StringKey )key)._string
								)
						{clearStringValue((StringKey )key);}
						else
						{reportStringKey((StringKey )key);}
						_canToggleString = false;
					}
				}
			}
			_pointers[i].clear();
		}//for
		_pointersCount = 0;
		// Clearing each key's pointers also resets _wasHit, so every key can report again in the
		// next gesture.
		len = _string1keys.length;
		for(int i = 0; i < len; ++i)
		{_string1keys[i].clearPointers();}
		len = _string2keys.length;
		for(int i = 0; i < len; ++i)
		{_string2keys[i].clearPointers();}
		len = _string3keys.length;
		for(int i = 0; i < len; ++i)
		{_string3keys[i].clearPointers();}
		len = _string4keys.length;
		for(int i = 0; i < len; ++i)
		{_string4keys[i].clearPointers();}
		len = _string5keys.length;
		for(int i = 0; i < len; ++i)
		{_string5keys[i].clearPointers();}
		len = _string6keys.length;
		for(int i = 0; i < len; ++i)
		{_string6keys[i].clearPointers();}
		len = _timeKeys.length;
		for(int i = 0; i < len; ++i)
		{_timeKeys[i].clearPointers();}
		len = _menuTimeKeys.length;
		for(int i = 0; i < len; ++i)
		{_menuTimeKeys[i].clearPointers();}
		len = _bottomKeys.length;
		for(int i = 0; i < len; ++i)
		{_bottomKeys[i].clearPointers();}
	}
	
	/**
	 * hit key
	 * @param x x coord
	 * @param y y coord
	 * @return result in _keyHit
	 */
	private KeyHit hitKeys(int x,int y)
	{
		// Returns the id of the key under (x, y), or -1. Rows are found by comparing y, relative
		// to the view top, with multiples of the key height: 0 to 6h strings, 6h to 7h durations,
		// below that the bottom row.
		if(_menuMode == true)
		{return hitKeysMenuMode(x, y);}
		
		_keyHit.clear();
		getDrawingRect(_drawRect);
		//test itself
		if(x < _drawRect.left){return _keyHit;}
		if(y < _drawRect.top){return _keyHit;}
		if(x > _drawRect.right){return _keyHit;}
		if(y > _drawRect.bottom){return _keyHit;}
		// From here on y is relative to the view top, matching the row bands set up in
		// resetWidths.
		y -= _drawRect.top;
		if(y < _keyHeight * 6)
		{
			//hit string keys
			//test scroll zone first - if zone is off
			if(_zone1._isSelected != true){return _keyHit;}
			x -=  _drawRect.left;
			// Adds the scroll offset so x is in content coordinates. Example: scrollX 300, touch
			// at 50 → 350, and with 80-pixel keys the loop stops at column 4 (w = 400).
			x += _zone1._scrollX;
			int len = _string1keys.length;
			int w = 0;
			w = _stringKeyWidth;
			//banjo
			if(_instrument == Song.BANJO)
			{
				for(int i = 0; i < len; ++i)
				{
					if(w > x)
					{
						//hit here
						if(y <= _keyHeight)
						{
							//this is second banjo string
							_keyHit._key = _string2keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 2)
						{
							//this is third banjo string
							_keyHit._key =  _string3keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 3)
						{
							//this is fourth banjo string
							_keyHit._key =  _string4keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 4)
						{
							//this is fifth banjo string
							_keyHit._key =  _string5keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 5)
						{
							//this is sixth banjo string
							_keyHit._key =  _string6keys[i]._id;
							return _keyHit;
						}
						// A touch in the sixth row band on a banjo, which has only five rows, hits
						// nothing.
						return _keyHit;
					}
					w += _stringKeyWidth;
				}//for
			}
			//bass guitars
			else if (_instrument == Song.BASS || 
					_instrument == Song.UKULELE)
			{
				for(int i = 0; i < len; ++i)
				{
					if(w > x)
					{
						//hit here
						if(y <= _keyHeight)
						{
							//this is third bass string
							_keyHit._key = _string3keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 2)
						{
							//this is fourth bass string
							_keyHit._key =  _string4keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 3)
						{
							//this is fifth bass string
							_keyHit._key =  _string5keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 4)
						{
							//this is sixth bass string
							_keyHit._key =  _string6keys[i]._id;
							return _keyHit;
						}
						// For bass and ukulele, the bands below four rows hit nothing.
						return _keyHit;
					}
					w += _stringKeyWidth;
				}//for
			}
			else
			{
				for(int i = 0; i < len; ++i)
				{
					if(w > x)
					{
						//hit here
						if(y <= _keyHeight)
						{
							//this is first string
							_keyHit._key = _string1keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 2)
						{
							//this is second string
							_keyHit._key = _string2keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 3)
						{
							//this is third string
							_keyHit._key =  _string3keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 4)
						{
							//this is fourth string
							_keyHit._key =  _string4keys[i]._id;
							return _keyHit;
						}
						if(y <= _keyHeight * 5)
						{
							//this is fifth string
							_keyHit._key =  _string5keys[i]._id;
							return _keyHit;
						}
						_keyHit._key =  _string6keys[i]._id;
						//this is sixth string
						return _keyHit;
					}
					w += _stringKeyWidth;
				}//for				
			}//if
			//no string key hit - falls through to the time keys test
		}//if
		// String-zone touches past the last column fall through to this duration test; y has
		// already been made relative.
		if(y < _keyHeight * 7)
		{
			//hit time keys
			//test scroll zone first - if zone is off
			if(_zone2._isSelected != true){return _keyHit;}
			x -=  _drawRect.left;
			int len = _timeKeys.length;
			int w = 0;
			w = _stringKeyWidth;
			for(int i = 0; i < len; ++i)
			{
				// Turns the key's content edge into a screen edge. With scroll 0 and width 80, a
				// touch at 170 passes 80 and 160 and stops at 240: index 2, the sixteenth key.
				if(w - _zone2._scrollX > x)
				{
					//hit here
					_keyHit._key =  _timeKeys[i]._id;
					//this is time key
					return _keyHit;
				}
				w += _stringKeyWidth;
			}//for
			
			return _keyHit;
		}
		
		//test bottom keys
		{
			// Bottom keys are hit by their slot index and report the id in that slot, which may be
			// KEY_EMPTY in menu mode.
			int len = _bottomKeys.length;
			int w = 0;
			w = _bottomKeyWidth;
			x -=  _drawRect.left;
			for(int i = 0; i < len; ++i)
			{
				if(w > x)
				{
					//hit here
					_keyHit._key =  _bottomKeys[i]._id;
					return _keyHit;
				}
				w += _bottomKeyWidth;
			}//for
		}
		//nothing
		return _keyHit;
	}
	
	/**
	 * Menu-mode layout without scrolling: three menu bands of two key heights each, then the
	 * duration row holding the menu time keys, then the bottom row.
	 */
	private KeyHit hitKeysMenuMode(int x,int y)
	{
		_keyHit.clear();
		getDrawingRect(_drawRect);
		//test itself
		if(x < _drawRect.left){return _keyHit;}
		if(y < _drawRect.top){return _keyHit;}
		if(x > _drawRect.right){return _keyHit;}
		if(y > _drawRect.bottom){return _keyHit;}
		//string keys not have
		y -= _drawRect.top;
		x -=  _drawRect.left;
		// Bands use <, unlike the <= used for the string rows, so a y of exactly 2h belongs to the
		// second menu band.
		if(y < _keyHeight * 2)
		{
			//menu keys - 1 - first page
			int len = _menuKeys1.length;
			int w = 0;
			w = _menuKeyWidth;
			for(int i = 0; i < len; ++i)
			{
				if(w > x)
				{
					//hit here
					_keyHit._key =  _menuKeys1[i]._id;
					return _keyHit;
				}
				w += _menuKeyWidth;
			}//for				
			return _keyHit;
		}
		if(y < _keyHeight * 4)
		{
			//menu keys - 2 - second page
			int len = _menuKeys2.length;
			int w = 0;
			w = _menuKeyWidth;
			for(int i = 0; i < len; ++i)
			{
				if(w > x)
				{
					//hit here
					_keyHit._key =  _menuKeys2[i]._id;
					return _keyHit;
				}
				w += _menuKeyWidth;
			}//for				
			return _keyHit;			
		}
		if(y < _keyHeight * 6)
		{
			//menu keys - 3 - third page
			int len = _menuKeys3.length;
			int w = 0;
			w = _menuKeyWidth;
			for(int i = 0; i < len; ++i)
			{
				if(w > x)
				{
					//hit here
					_keyHit._key =  _menuKeys3[i]._id;
					return _keyHit;
				}
				w += _menuKeyWidth;
			}//for				
			return _keyHit;			
		}
		// The menu time key is hit using the string key width, the same width drawZone2Menu draws
		// it with.
		if(y < _keyHeight * 7)
		{
			//menu keys - time keys
			int len = _menuTimeKeys.length;
			int w = 0;
			w = _stringKeyWidth;
			for(int i = 0; i < len; ++i)
			{
				if(w > x)
				{
					//hit here
					_keyHit._key =  _menuTimeKeys[i]._id;
					return _keyHit;
				}
				w += _stringKeyWidth;
			}//for				
			return _keyHit;			
		}
		
		//test bottom keys
		{
			int len = _bottomKeys.length;
			int w = 0;
			w = _bottomKeyWidth;
			for(int i = 0; i < len; ++i)
			{
				if(w > x)
				{
					//hit here
					_keyHit._key =  _bottomKeys[i]._id;
					return _keyHit;
				}
				w += _bottomKeyWidth;
			}//for
		}
		//nothing
		return _keyHit;
	}
	
	
	/**
	 * Scroll zones see each event first; while either zone is scrolling, key handling is skipped.
	 * Otherwise the action drives pointerDown, pointerMove, pointerUp or allUp, and a redraw is
	 * requested.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event == null){return true;}
		try
		{
			//scroll zones first
			//menu - no scrolling
			if(_menuMode != true)
			{
				// Both zones receive every event; each one ignores touches that did not start
				// inside its bounds.
				_zone1.handleTouchEventScroll(event);
				_zone2.handleTouchEventScroll(event);
			}
			// The zones reset _isScrolling on ACTION_UP, so the closing UP of a swipe still
			// reaches the switch below.
			if(_zone1._isScrolling || _zone2._isScrolling)
			{
				// At the first scrolling event of a gesture, every finger is released without
				// reporting, so a swipe never enters a value; the flag is set on ACTION_DOWN and
				// cleared here, so this runs once per gesture.
				if(_mustClearAllPointer)
				{
					allUp(false);_mustClearAllPointer = false;
				}
				return true;
			}
			
	        int action = event.getAction() & MotionEvent.ACTION_MASK;
	        
	        int x = (int)event.getX();
	        int y = (int)event.getY();
			
	        switch(action)
	        {
	        //down
	        case MotionEvent.ACTION_DOWN:	        	
				// Each gesture starts with toggling off, with a pending pointer release, and with
				// no value reported yet.
				_canToggleString = false;
				_mustClearAllPointer = true;
				_valueOrTimeHit = false;
	        	pointerDown(x, y,event.getPointerId(event.getActionIndex()));
	        	invalidate();
	        	break;
	        //up
	        case MotionEvent.ACTION_UP:
            	// Fingers are reported first, so that handleSolo sees any value they entered.
            	allUp(true);
            	handleSolo();
            	_valueOrTimeHit = false;
            	invalidate();
        		stopRepeater();
	        	break;
	        //move
	        case MotionEvent.ACTION_MOVE:
            	// Every active finger is checked on each move, since Android bundles all pointers
            	// in one move event.
            	int pointerCount = event.getPointerCount();
            	boolean needRedraw = false;
            	for(int i = 0; i < pointerCount; ++i)
            	{
                    x = (int) event.getX(i);
                    y = (int) event.getY(i);
                    int id = event.getPointerId(i);
                    if(pointerMove(x,y,id)){needRedraw = true;}
            	}
            	if(needRedraw){invalidate();}
	        	break;
	        //cancel - all pointer upped
	        case MotionEvent.ACTION_CANCEL:
            	_valueOrTimeHit = false;
            	allUp(false);
            	postInvalidate();
        		stopRepeater();
            	System.gc();
	        	break;
	        //non-primary down
	        case MotionEvent.ACTION_POINTER_DOWN:
            	// A second or later finger is hit-tested at its own index, not at the primary
            	// pointer's position.
            	final int index = event.getActionIndex();
            	x = (int) event.getX(index);
            	y = (int) event.getY(index);
            	pointerDown(x, y,event.getPointerId(index));
            	invalidate();
	        	break;
	        //non-primary up
	        case MotionEvent.ACTION_POINTER_UP:
	        	// Releases only the finger that lifted; any repeat timer is stopped, even if
	        	// another finger still holds a repeating key.
	        	pointerUp(x, y,event.getPointerId(event.getActionIndex()));
        		stopRepeater();
	        	invalidate();
	        	break;
	        } 	
		}
		catch(Throwable e)
		{}
        // Returns true in every case so the view keeps receiving the rest of the gesture.
        return true;		
	}
	
	/**
	 * after size changed
	 */
	@Override
	protected void onSizeChanged(int w, int h, int pw, int ph)
	{
        // All geometry depends on the size, so keys, zones and scroll limits are recomputed here
        // and a redraw is requested.
        super.onSizeChanged(w, h, pw, ph);
		resetWidths();
		postInvalidate();
	}
	
	/**
	 * Posts the invalidate through the activity's UI thread; if the activity is gone, the failure
	 * is swallowed and nothing is redrawn.
	 */
	public void postRedraw()
	{
		try
		{
			activity().runOnUiThread(
					new Runnable(){@Override public void run(){postInvalidate();}});
		}
		catch(Throwable e)
		{}
	}
	
	public void redraw()
	{
		postInvalidate();
	}	
	
	//*******************************************************************
	//others
	//*******************************************************************

	/**
	 * convert points to pixels
	 * @param p points
	 * @return pixels
	 */
	protected float pointToPx(float p)
	{
		// Treats p as a point at 72 per inch on a 160-dp-per-inch base, scaled by density.
		// Example: 10 points → 10 × 160 / 72 ≈ 22.2 × density.
		return ((p * 160f) / 72f) * _scale;
	}

	//*****************************************************************************
	//implementations for StringKeyListener
	//*****************************************************************************
	public void onStringKey(int stringNumber,int pragche)
	{
		// Called back by a StringKey's reportKey; it passes on the string, the value and the
		// current duration.
		if(_keyslistener == null){return;}
		
		_valueOrTimeHit = true;
		
		try
		{
			//6 string - fix for banjo
			if(_instrument == Song.BANJO &&
					6 == stringNumber)
			{
				// Banjo string 6 never reports a value below 5; a press on columns 0 to 4 reports
				// 5.
				if(pragche < 5){pragche = 5;}
			}
			//toggling is only allowed while the same string and fret are hit again
			if(_canToggleString)
			{
				if(pragche != _oldPragche)
				{
					_canToggleString = false;
				}
				else
				{
					if(stringNumber != _oldString)
					{
						_canToggleString = false;
					}
				}
			}
			// _time is the current duration, set by onTimeKey or onTabSelectionChanged.
			_keyslistener.onStringKey(stringNumber, pragche, _time);
		}
		catch(Throwable e)
		{}
	}
	
	
	/**
	 * Reports a string key unless it already reported during this press.
	 */
	protected void reportStringKey(StringKey key)
	{
		if(key == null){return;}
		try
		{
			// _wasHit is set by reportKey and cleared by clearPointers, which allows one report
			// per key per gesture.
			if(key._wasHit == true){return;}
			key.reportKey();
		}
		catch(Throwable e)
		{}
		
	}
	
	/**
	 * Asks the listener to remove the value on the key's string; pointerUp and allUp call it under
	 * the toggle rule.
	 */
	protected void clearStringValue(StringKey key)
	{
		if(key == null){return;}
		try
		{
			if(_keyslistener == null){return;}
			int string = key._string;
			int pragche = key._pragche;
			_keyslistener.onClearStringValue(string,pragche);
		}
		catch(Throwable e)
		{}
		
	}	
	
	//*****************************************************************************
	//implementations for BottomKeyListener
	//*****************************************************************************

	@Override
	public void onBottomKey(int id)
	{
		// Called back by a BottomKey on release or by the repeat path; every listener call is
		// wrapped so a failure in one does not stop touch handling.
		if(_keyslistener == null){return;}
		switch(id)
		{
		//delete
		case Keyboard.KEY_DELETE:
			try
			{_keyslistener.onDelKey(_time);}
			catch(Throwable e)
			{}			
			break;
		//left key
		case Keyboard.KEY_LEFT:
			try
			{_keyslistener.onLeftKey();}
			catch(Throwable e)
			{}			
			break;
		//right key
		case Keyboard.KEY_RIGHT:
			try
			{_keyslistener.onRightKey();}
			catch(Throwable e)
			{}			
			break;
		//close keyboard
		case Keyboard.KEY_CLOSE_KEYBOARD:
			// Closing needs only the activity, not the listener, though the listener check above
			// still applies.
			try
			{
				GuitarTabsActivity activity = activity();
				if (activity != null)
				{
					activity.hideKeyboard();
				}
			}
			catch(Throwable e)
			{}			
			break;
		//menu key
		case Keyboard.KEY_MENU:
			try
			{toggleMenuMode();}
			catch(Throwable e)
			{}			
			break;
		// Only flips the flag; handleSolo acts on it when each gesture ends, and drawSoloKey shows
		// it.
		case Keyboard.KEY_SOLO:
			try
			{
				if(_soloMode)
				{_soloMode = false;}
				else
				{_soloMode = true;}
			}
			catch(Throwable e)
			{}			
			break;
		//undo key
		case Keyboard.KEY_UNDO:
			try
			{_keyslistener.onUndoKey();}
			catch(Throwable e)
			{}			
			break;
		}//switch
	}
	
	/**
	 * Switching modes swaps the delete and solo ids, so those slots neither draw nor fire in menu
	 * mode, then requests a redraw.
	 */
	private void toggleMenuMode()
	{
		if(_menuMode)
		{
			_menuMode = false;
			// The indexes must match the slots where initKeys placed delete and solo.
			_bottomKeys[_deleteIndex].setID(Keyboard.KEY_DELETE);
			_bottomKeys[_soloIndex].setID(Keyboard.KEY_SOLO);
		}
		else
		{
			_menuMode = true;
			_bottomKeys[_deleteIndex].setID(Keyboard.KEY_EMPTY);
			_bottomKeys[_soloIndex].setID(Keyboard.KEY_EMPTY);
		}
		postInvalidate();
	}

	//*****************************************************************************
	//implementations for TimeKeyListener
	//*****************************************************************************
	@Override
	public void onTimeKey(int time,int id)
	{
		// Called back by a TimeKey. The tie key sends its own action and leaves _time alone; other
		// time keys set _time, which also changes the highlighted key.
		if(_keyslistener == null){return;}
		try
		{
			
			// The tie key's time of -1 is never stored in _time, because this branch returns
			// first.
			if(Keyboard.KEY_TIE == id)
			{
				_keyslistener.onTieKey();
				postInvalidate();
				return;
			}
			// Stored before the listener call, so the highlight follows even if the listener
			// throws.
			_time = time;
			_keyslistener.onTimeKey(time);
			postInvalidate();
		}
		catch(Throwable e)
		{}
		
	}

	/**
	 * called from tab view to report selection change
	 * @param time note time
	 */
	public void onTabSelectionChanged(int time)
	{
		// Lets the tab view set the highlighted duration without passing through the listener.
		_time = time;
		postInvalidate();
	}

	
	/**
	 * start repeate timer
	 * @param id key id
	 */
	private void startRepeater(int id)
	{
		// Any earlier timer is cancelled first, so only one repeater runs. Timer(true) runs its
		// task on a daemon background thread.
		try
		{
			stopRepeater();
			_timerRepeat = new Timer(true);
			RepeaterTask wrk = new RepeaterTask(id);
			// The first repeat comes 250 ms after the press, then one every 250 ms.
			_timerRepeat.schedule(wrk, 250,250);
		}
		catch(Throwable e)
		{}
	}

	/**
	 * stop repeate timer
	 */
	private void stopRepeater()
	{
		// Cancelling and dropping the timer ends repeats; a task already handed to the UI thread
		// can still run once.
		if(_timerRepeat == null){return;}
		try
		{
			_timerRepeat.cancel();
			_timerRepeat.purge();
			_timerRepeat = null;
		}
		catch(Throwable e)
		{}
		
	}
	
	/**
	 * on+key in timer
	 * @param id event id
	 */
	private void onRepeatKey(int id)
	{
		// The timer thread does not call the listener itself; it posts the work to the UI thread.
		activity().runOnUiThread(new RepeatRunnable(id));
	}
	
	/**
	 * on+key in timer
	 * @param id event id
	 */
	private void onRepeatKeyPRV(int id)
	{
		// Runs on the UI thread and sends the repeated action for delete, left or right.
		try
		{
			switch(id)
			{
			//delete
			case KEY_DELETE:
				_keyslistener.onDelKey(_time);
				break;
			//left key
			case KEY_LEFT:
				_keyslistener.onLeftKey();
				break;
			//right key
			case KEY_RIGHT:_keyslistener.onRightKey();break;
			// Any other id stops the timer, so a repeater started for another key ends at its
			// first tick.
			default:stopRepeater();break;
			}//switch
		}
		catch(Throwable e)
		{}
	}
	

	/**
	 * Carries the key id from the timer thread to the UI thread.
	 */
	class RepeatRunnable implements Runnable
	{
		protected int keyID = 0;
		protected RepeatRunnable(int id){keyID = id;}
		@Override
		public void run()
		{
			try
			{onRepeatKeyPRV(keyID);}
			catch(Throwable e)
			{}
		}		
	}
	
	/**
	 * repeater task
	 */
	protected class RepeaterTask extends TimerTask
	{
		/**
		 * Each tick forwards this id; failures, such as a collected activity, are swallowed.
		 */
		private int _id = 0;
		protected RepeaterTask(int id){_id = id;}

		@Override
		public void run()
		{
			try
			{onRepeatKey(_id);}
			catch(Throwable e)
			{}
			
		}
		
	}

	//*****************************************************************************
	//implementations for MenuKeyListener
	//*****************************************************************************

	@Override
	public void onMenuKey(int id)
	{
		// Called back by a MenuKey on release. The listener is not checked for null here, but each
		// call is wrapped so a null listener only aborts that action.
		switch(id)
		{
		case KEY_COPY_BAR:
			try
			{_keyslistener.onCopyBar();}
			catch(Throwable e)
			{}
			break;
		case KEY_PASTE_BAR:
			try
			{_keyslistener.onPasteBar();}
			catch(Throwable e)
			{}
			break;
		case KEY_CLEAR_BAR:
			try
			{_keyslistener.onClearBar();}
			catch(Throwable e)
			{}
			break;
		case KEY_DELETE_BAR:
			try
			{_keyslistener.onDeleteBar();}
			catch(Throwable e)
			{}
			break;
		case KEY_INSERT_BAR:
			try
			{_keyslistener.onInsertBar();}
			catch(Throwable e)
			{}
			break;
		case KEY_SLIDE_UP:
			try
			{_keyslistener.onSlideUp();}
			catch(Throwable e)
			{}
			break;
		case KEY_SLIDE_DOWN:
			try
			{_keyslistener.onSlideDown();}
			catch(Throwable e)
			{}
			break;
		case KEY_BEND_UP:
			try
			{_keyslistener.onBendUp();}
			catch(Throwable e)
			{}
			break;
		case KEY_BEND_DOWN:
			try
			{_keyslistener.onBendDown();}
			catch(Throwable e)
			{}
			break;
		case KEY_VIBRATO:
			try
			{_keyslistener.onVibrato();}
			catch(Throwable e)
			{}
			break;
		case KEY_REPEATE_BEAT:
			try
			{_keyslistener.onRepeateBeat();}
			catch(Throwable e)
			{}
			break;
		case KEY_START_LOOP:
			try
			{_keyslistener.onStartLoop();}
			catch(Throwable e)
			{}
			break;
		case KEY_END_LOOP:
			try
			{_keyslistener.onEndLoop();}
			catch(Throwable e)
			{}
			break;
		case KEY_PM:
			try
			{_keyslistener.onPM();}
			catch(Throwable e)
			{}
			break;
		}//switch
	}

	/**
	 * Changes which rows are drawn and hit-tested; scroll limits do not depend on the instrument.
	 */
	public void setInstrument(int instrument)
	{
		_instrument = instrument;
		postInvalidate();
	}
	
	/**
	 * In solo mode, a gesture that entered a string value ends with a move to the right; gestures
	 * that only pressed other keys do not move.
	 */
	private void handleSolo()
	{
		if(_soloMode == false){return;}
		if(_valueOrTimeHit == false){return;}
		try
		{
			if(_keyslistener == null){return;}
			_keyslistener.onRightKey();
		}
		catch(Throwable e)
		{}
	}
	
	//*******************************************************************
	//classes keys - for drawing and for pressing
	//*******************************************************************
	
	/**
	 * finger/mouse pointer - pure data
	 */
	protected static class Pointer
	{
		/**
		 * finger/mouse id
		 */
		protected int _id = 0;
		/**
		 * x coord
		 */
		protected int _x = -1;
		/**
		 * y coord
		 */
		protected int _y = -1;
		/**
		 * key under pointer
		 */
		protected int _key = -1;
		
		/**
		 * default constructor
		 */
		public Pointer(){}
		
		/**
		 * @param hit - key hit
		 * @return boolean - same key - at same coords
		 */
		public boolean sameKey(KeyHit hit)
		{
			// Equality of key ids only; two hits on different points of the same key count as the
			// same.
			if(hit == null){return false;}
			return hit._key == _key;
		}
		
		/**
		 * clear data
		 */
		public void clear()
		{
			// Slot id 0 after clearing is also a real Android pointer id, so active slots are
			// found only among the first _pointersCount entries.
			_id = 0;
			_x = -1;
			_y = -1;
			_key = -1;
		}
		
		/**
		 * assign values from another
		 * @param p
		 */
		public void set(Pointer p)
		{
			// Used by pointerUp to shift a slot down one place.
			_id = p._id;
			_x = p._x;
			_y = p._y;
			_key = p._key;
		}
	
	}
	
	/**
	 * key hit - pure data - keep id of key
	 */
	protected static class KeyHit
	{
		/**
		 * -1 means no key was hit; callers test for it before calling findKey.
		 */
		protected int _key = -1;
		
		/**
		 * default constructor
		 */
		public KeyHit(){}
		
		/**
		 * clear
		 */
		public void clear()
		{_key = -1;}
	}
	
	//*******************************************************************
	//classes scroll zones - used for drawing/touch events
	//*******************************************************************
	
	/**
	 * generic scroll zone
	 */
	static protected class ScrollZone
	{
		/**
		 * scroll position x
		 */
		protected int				_scrollX = 0;
		/**
		 * max scroll position x
		 */
		protected int				_maxScrollX = 0;
		/**
		 * velocity tracker
		 */
		protected VelocityTracker	_velocityTracker = null;
		/**
		 * scroller
		 */
		protected Scroller			_scroller = null;
		/**
		 * scrolling
		 */
		protected boolean			_isScrolling = false;
		/**
		 * if vertical strike
		 */
		protected boolean			_verticalStroke = false;
		/**
		 * pixels delta to start move
		 */
		protected int				_scrollDelta = 20;
		/**
		 * start scrollX
		 */
		protected int				_startScrollX = 0;
		/**
		 * for scroller
		 */
		protected float				_maxVelocity = 10;
		/**
		 * for scroller
		 */
		protected int				_velocity = 0;	
		//hit 
		protected int				_oldX = 0;
		protected int				_oldY = 0;
		/**
		 * Set only when ACTION_DOWN lands inside _bounds; later actions of the gesture are ignored
		 * by this zone when it is false.
		 */
		protected boolean			_isSelected = false;
		/**
		 * active pointer id not changed while swipe
		 */
		protected int				_activePointerId = 0;
		/**
		 * bounds
		 */
		protected Rect				_bounds = new Rect();
		/**
		 * timer for scroll task
		 */
		private Timer				_timer = null;
		/**
		 * Weak, so a running fling timer does not keep the view alive; redraw does nothing once
		 * the view is collected.
		 */
		protected WeakReference<Keyboard> _keyboardRef = null;
		
		/**
		 * default constructor
		 */
		protected ScrollZone()
		{}

		/**
		 * Converts thresholds from points once the density is known; the velocity cap set here is
		 * replaced by setBounds when resetWidths runs.
		 */
		protected void init(Context context, Keyboard keyboard)
		{
			// About 22 pixels at density 1; movement beyond this decides between a swipe and a
			// vertical stroke.
			_scrollDelta = (int)keyboard.pointToPx(10);
			//maximum flight speed for fast scroll
			_maxVelocity = (int)keyboard.pointToPx(200);
			//create scroller
			_scroller = new Scroller(context);
			//recalc max scroll etc
			initScroll(keyboard);
		}
		
		protected void setBounds(Rect bounds)
		{
			if(bounds == null){return;}
			_bounds.set(bounds);
			// The velocity cap becomes three zone widths per second, 2160 for a 720-pixel zone.
			_maxVelocity = _bounds.width() * 3;
		}
		
		/**
		 * Used with screen coordinates from the touch event, matching the bounds set in
		 * resetWidths.
		 */
		protected boolean contains(int x,int y)
		{
			if(_bounds == null){return false;}
			if(_bounds.contains(x, y)){return true;}
			return false;
		}
		
		protected int getHeight()
		{
			if(_bounds == null){return 0;}
			return _bounds.height();
		}
		
		/**
		 * handle touch events for scrolling
		 * @param event
		 * @return true if handled
		 */
		public boolean handleTouchEventScroll(MotionEvent event)
		{
			//velocity tracker
			if(_velocityTracker == null){_velocityTracker = VelocityTracker.obtain();}
			// One tracker per gesture: created on the first event, recycled on up or cancel.
			final VelocityTracker velocityTracker = _velocityTracker;
			velocityTracker.addMovement(event);
			
			//action
			int action = event.getActionMasked();
			//coords
			int activeIndex = Math.max(0, event.findPointerIndex(_activePointerId));
			// The tracked pointer's coordinates are used; if its index cannot be found, the index
			// falls back to 0.
			int x = (int) event.getX(activeIndex);
			int y = (int) event.getY(activeIndex);
			
			switch(action)
			{
			case MotionEvent.ACTION_DOWN:
			{
				// Every gesture resets the state; the zone claims it only if the finger went down
				// inside its bounds, which also stops any running fling.
				_verticalStroke = false;
				_isScrolling = false;
				_isSelected = false;
				// _startScrollX and the origin point anchor the drag, so the offset is rebuilt
				// from them on each move instead of being added up step by step.
				if(_bounds.contains(x, y))
				{
					stopScroll();
					_isSelected = true;
					_oldX = x;
					_oldY = y;
					_activePointerId = event.getPointerId(event.getActionIndex());
					_startScrollX = _scrollX;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if(_isSelected == false){return false;}
				
				//difference
				int d = x - _oldX;
				if(d < 0){d = -d;}
				// Once horizontal travel passes the threshold, _isScrolling stays true until up or
				// cancel.
				if(d > _scrollDelta)
				{
					_isScrolling = true;
				}
				else
				{
					//for string keys - allow vertical stroke
					int dy = y - _oldY;
					if(dy < 0){dy = -dy;}
					// A vertical stroke needs travel past the threshold that is also larger than
					// the horizontal travel.
					if(dy > _scrollDelta)
					{
						if(dy > d)
						{
							_verticalStroke = true;
						}
					}
				}
				
				if(_isScrolling)
				{
					//velocity
					velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
					_velocity = (int) velocityTracker.getXVelocity(_activePointerId);
					// Negated because content moves opposite to the finger: a finger moving left
					// at 1000 px/s gives +1000, increasing the offset.
					_velocity = -_velocity;
					int left = x;
					// Example: start offset 100, down at x 400, finger now at 300 → scrollTo(200).
					scrollTo(_startScrollX + _oldX - left);
				}
				break;
			}
			
			case MotionEvent.ACTION_UP:
			{
				if(_isSelected == false){return false;}
				
				if(_isScrolling)
				{
					int left = x;
					
					// The offset is settled at the release point before the fling starts from it.
					int dx = _startScrollX + _oldX - left;
					scrollTo(dx);

					// A released swipe continues as a fling; a tap without a swipe stops any
					// motion instead.
					startScroll();
				}
				else
				{
					stopScroll();
				}
				_isScrolling = false;
				_verticalStroke = false;
				if(_velocityTracker != null)
				{
					_velocityTracker.recycle();
					_velocityTracker = null;
				}
				return true;
			}
			
			case MotionEvent.ACTION_CANCEL:
			{
				if(_isSelected == false){return false;}
				
				_isSelected = false;
				_isScrolling = false;
				_verticalStroke = false;
				if(_velocityTracker != null)
				{
					_velocityTracker.recycle();
					_velocityTracker = null;
				}				
				return true;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				if(_isSelected == false){return false;}
				if(_isScrolling == false){return false;}
				// A new finger during a swipe becomes the tracked pointer, and the drag anchor
				// moves to it so the offset does not jump.
				final int index = event.getActionIndex();
				_oldX = (int) event.getX(index);
	            _oldY = (int) event.getY(index);
	            _startScrollX = _scrollX;
	            _activePointerId = event.getPointerId(index);
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
				if(_isSelected == false){return false;}
				if(_isScrolling == false){return false;}
				onSecondaryPointerUp(event);
				break;
			}//switch			
			if(_isSelected){return true;}
			return false;
		}
		
		
	    private void onSecondaryPointerUp(MotionEvent ev)
	    {
	        final int pointerIndex = ev.getActionIndex();
	        final int pointerId = ev.getPointerId(pointerIndex);
	        // Only matters when the tracked finger lifts; lifting any other finger leaves the
	        // anchor alone.
	        if (pointerId == _activePointerId)
	        {
	            // This was our active pointer going up. Choose a new
	            // active pointer and adjust accordingly.
	            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	            // The other of the first two pointers takes over and the anchor is re-based on it,
	            // so the offset continues from where it is.
	            _oldX = (int) ev.getX(newPointerIndex);
	            _oldY = (int) ev.getY(newPointerIndex);
	            _startScrollX = _scrollX;
	            _activePointerId = ev.getPointerId(newPointerIndex);
	            if (_velocityTracker != null)
	            {
	                _velocityTracker.clear();
	            }
	        }
	    }
	    
	    /**
	     * Passing null leaves the zone without a keyboard, and redraw then does nothing.
	     */
	    protected void setKeyboard(Keyboard keyboard)
	    {
	    	_keyboardRef = null;
	    	if(keyboard == null){return;}
	    	_keyboardRef = new WeakReference<Keyboard>(keyboard);
	    }
	    
	    protected Keyboard keyboard()
	    {
	    	if(_keyboardRef == null){return null;}
	    	return _keyboardRef.get();
	    }
	    
	    protected void redraw()
	    {
	    	try
	    	{
	    		Keyboard kb = keyboard();
	    		if(kb == null){return;}
	    		kb.postInvalidate();
	    	}
			catch(Throwable e)
			{}
	    }
	    
	    /**
		 * Implementation - in inherited classes use that to setup max scroll pos, etc
		 * @param keyboard - keyboard
		 */
	    protected void initScroll(Keyboard keyboard)
	    {
	    	// Base version: no scrolling; the subclasses compute their limits from the key counts.
	    	_scrollX = 0;
	    	_maxScrollX = 0;
	    }
	    
	    /**
		 * start scroll timer
		 */
		private void startTimer()
		{
			// Only one fling timer exists at a time; it runs on a daemon thread.
			stopTimer();
			_timer = new Timer(true);
			ScrollTimeZoneWorker wrk = new ScrollTimeZoneWorker();
			// Ticks every 15 ms, starting at once, until the scroller finishes.
			_timer.schedule(wrk, 0,15);
		}
		
		/**
		 * stop scroll timer
		 */
		private void stopTimer()
		{
			if(_timer == null){return;}
			_timer.cancel();
			_timer.purge();
			_timer = null;
		}
		
		/**
		 * start scrolling fly
		 */
		protected synchronized void startScroll()
		{
			// The fling is limited to 0 and _maxScrollX on x, with no vertical travel.
			_scroller.fling(_scrollX, 0, _velocity, 0, 
					//minX/maxX
					0, _maxScrollX, 
					//minY/maxY
					0, 0);
			startTimer();
		}
		
		/**
		 * stop scroll fly
		 */
		 protected synchronized void stopScroll()
		{
			// Synchronized, like startScroll and onTimerScroll, because the timer thread and the
			// UI thread both use the scroller.
			stopTimer();
			if (!_scroller.isFinished())
			{_scroller.forceFinished(true);}
		}
		
		 /**
		  * on timer - do scroll
		  */
		protected synchronized void onTimerScroll()
		{
			// A finished or interrupted fling stops the timer on its next tick.
			if (_scroller.isFinished())
			{
				stopScroll();
				return;
			}
			// Advances the scroller to the current time; its x is applied through scrollTo, which
			// clamps it and redraws.
			boolean morePoints = _scroller.computeScrollOffset();
			scrollTo(_scroller.getCurrX());
			if (!morePoints)
			{stopScroll();return;}			
		}
		
		/**
		 * Clamps the offset to 0 and _maxScrollX and requests a redraw only when it actually
		 * changed.
		 */
		public void scrollTo(int dx)
		{
			int old = _scrollX;
			_scrollX = dx;
			if(_scrollX < 0){_scrollX = 0;}
			if(_scrollX > _maxScrollX){_scrollX = _maxScrollX;}
			if(old == _scrollX){return;}
			
			redraw();
		}
		
		/**
		 * Scroll worker
		 */
		class ScrollTimeZoneWorker extends TimerTask
		{		
			@Override
			public void run()
			{
				try
				{onTimerScroll();}
				catch(Throwable e)
				{}
			}
		}//ScrollTimeZoneWorker		
	}//ScrollZone
	
	
	//*******************************************************************
	//implementation for time scroll zone and string scroll zone
	//*******************************************************************
	
	/**
	 * string scroll zone - from 0 to 26
	 */
	static protected class ScrollZoneStrings extends ScrollZone
	{
		@Override
		protected void initScroll(Keyboard keyboard)
		{
			//compute drawing rect - get just drawing
			if(keyboard == null)
			{
				_scrollX = 0;
				_maxScrollX = 0;
				return;
			}
			keyboard.getDrawingRect(keyboard._drawRect);
			// Content width minus view width: 27 keys × 80 = 2160 − 720 = 1440 pixels of scroll.
			// The offset is pulled back only when a positive maximum is smaller than it.
			_maxScrollX = keyboard._stringKeyWidth * keyboard._string1keys.length;
			_maxScrollX = _maxScrollX - keyboard._drawRect.width();
			if(_maxScrollX < 0){_maxScrollX = 0;}
			if(_maxScrollX > 0 && _scrollX > _maxScrollX)
			{_scrollX = _maxScrollX;}
		}
	}
	
	/**
	 * time scroll zone 
	 */
	static protected class ScrollZoneTimes extends ScrollZone
	{
		@Override
		protected void initScroll(Keyboard keyboard)
		{
			//compute drawing rect - get just drawing
			if(keyboard == null)
			{
				_scrollX = 0;
				_maxScrollX = 0;
				return;
			}
			keyboard.getDrawingRect(keyboard._drawRect);
			// Nine keys × 80 = 720, equal to a 720-pixel view, so at that width the duration row
			// does not scroll.
			_maxScrollX = keyboard._stringKeyWidth * keyboard._timeKeys.length;
			_maxScrollX = _maxScrollX - keyboard._drawRect.width();
			if(_maxScrollX < 0){_maxScrollX = 0;}
			if(_maxScrollX > 0 && _scrollX > _maxScrollX)
			{_scrollX = _maxScrollX;}
		}
	}
	
	//*******************************************************************
	//specific classes keys
	//*******************************************************************
	
	/**
	 * base key implementation
	 */
	static protected class Key
	{
		/**
		 * name of this key
		 */
		protected String 			_name = "0";
		/**
		 * key can be pressed by several pointers, store all pointers
		 */
		protected int[]				_pointers = new int[10];
		/**
		 * Number of fingers holding the key; the key reads as pressed while it is above zero.
		 */
		protected int				_pointersCount = 0;
		/**
		 * pressed
		 */
		protected boolean			_isPressed = false;		
		/**
		 * internal run time id
		 */
		protected int					_id = 0;
		/**
		 * set once the key has been reported, cleared with the pointers
		 */
		protected boolean				_wasHit = false;
		
		/**
		 * key can repeat events using repeator - if true
		 */
		protected  boolean				_canRepeatEvents = false;
		
		/**
		 * if we must fire on sliding
		 */
		protected boolean				_fireOnSlide = false;
		
		/**
		 * default constructor
		 */
		public Key()
		{clearPointers();}
		
		/**
		 * canRepeat - if true we repeat events with key
		 * @param canRepeat
		 */
		public void setCanRepeat(boolean canRepeat)
		{_canRepeatEvents = canRepeat;}
		
		/**
		 * set internal id
		 * @param id id
		 */
		public void setID(int id){_id = id;}
		
		/**
		 * Resets pointer tracking and _wasHit, so the key can be pressed and reported again;
		 * called by the constructor and by allUp.
		 */
		protected void clearPointers()
		{
			_pointersCount = 0;
			_wasHit = false;
			if(_pointers != null)
			{
				int len = _pointers.length;
				for(int i = 0; i < len; ++i)
				{_pointers[i] = -1;}
			}
			_isPressed = false;
		}
		
		/**
		 * The first finger presses the key; a finger already listed is ignored. With onSlide true,
		 * a key that does not fire on slide is not pressed, so sliding onto a bottom or menu key
		 * does nothing.
		 */
		private void addPointer(int pointerID,boolean onSlide)
		{
			if(_pointers == null){return;}
			if(onSlide == true && _fireOnSlide == false)
			{return;}
			int len = _pointers.length;
			// Like the Keyboard pointer pool, this holds at most nine fingers.
			if(_pointersCount + 1 >= len){return;}
			//
			for(int i = 0; i < _pointersCount; ++i)
			{if(_pointers[i] == pointerID){return;}}
			// The id is stored first; press happens only for the first finger, and the count is
			// raised afterwards.
			_pointers[_pointersCount] = pointerID;
			if(_pointersCount == 0)
			{
				press();
			}
			_pointersCount ++;
		}
		
		/**
		 * Removes the finger and shifts later entries down. When the last finger leaves, onUp
		 * fires unless this is a slide-off on a key that does not fire on slide.
		 */
		private void removePointer(int pointerID,boolean onSlide)
		{
			int len = _pointers.length;
			boolean sh = false;
			for(int i = 0; i < len; ++i)
			{
				if(i < _pointersCount)
				{
					if(sh)
					{
						_pointers[i - 1] = _pointers[i];
						if(i == _pointersCount - 1)
						{_pointers[i] = -1;}
					}
					else
					{
						//found - up
						if(_pointers[i] == pointerID)
						{
							_pointers[i] = -1;
							sh = true;
						}
					}//if
				}
				else
				{
					_pointers[i] = -1;
				}//if
			}//for
			// The count drops only if the finger was found, so removing an unknown id changes
			// nothing.
			if(sh)
			{_pointersCount--;}
			if(_pointersCount < 0)
			{_pointersCount = 0;}
			
			//on slide - fire only if the key allows it
			boolean canFire = true;
			if(onSlide)
			{canFire = _fireOnSlide;}
			// Releasing one of two fingers on the same key does not fire; only the last one does.
			if(canFire && sh && _pointersCount <= 0)
			{onUp();}
			
			if(_pointersCount <= 0)
			{_isPressed = false;}
		}
		
		/**
		 * press key
		 */
		protected void press()
		{
			// Pressing twice has no further effect, and nothing is reported on press.
			if(_isPressed){return;}
			_isPressed = true;
		}
		
		/**
		 * up key - report
		 */
		protected void onUp()
		{
			// Reports only if the key was still pressed, so a second call does nothing.
			if(_isPressed == false){return;}
			_isPressed = false;
			try
			{reportKey();}
			catch(Throwable e)
			{}
		}
		
		/**
		 * report real key
		 */
		protected void reportKey()
		{}
		
		/**
		 * set up name
		 * @param name object name
		 */
		public void setName(String name){_name = name;}
	}//class Key
	
	/**
	 * class bottom key
	 */
	static protected class BottomKey extends Key
	{
		/**
		 * Bottom keys report their current id, which can be KEY_EMPTY in menu mode; onBottomKey
		 * has no case for that id.
		 */
		protected BottomKeyListener		_listener = null;
		/**
		 * ctor
		 * @param id id
		 */
		protected BottomKey(int id)
		{_id = id;}
		
		/**
		 * set interface
		 * @param listener
		 */
		protected void setListener(BottomKeyListener listener)
		{_listener = listener;}
		
		@Override
		protected void onUp()
		{
			// Same guard as the base class, but reportKey is called without the extra try, since
			// it catches its own exceptions.
			if(_isPressed == false){return;}
			_isPressed = false;
			reportKey();
		}		
		
		@Override
		protected void reportKey()
		{
			// Sets _wasHit before calling out, so the key counts as reported even if the listener
			// throws.
			if(_listener == null){return;}
			_wasHit = true;
			try
			{_listener.onBottomKey(_id);}
			catch(Throwable e)
			{}
		}
	}//class BottomKey
	
	/**
	 * class menu key - same as bottom key
	 */
	static protected class MenuKey extends Key
	{
		/**
		 * Reports its id to onMenuKey on release, the same way BottomKey reports to onBottomKey.
		 */
		protected MenuKeyListener		_listener = null;
		/**
		 * ctor
		 * @param id id
		 */
		protected MenuKey(int id)
		{_id = id;}
		
		/**
		 * set interface
		 * @param listener
		 */
		protected void setListener(MenuKeyListener listener)
		{_listener = listener;}
		
		@Override
		protected void onUp()
		{
			if(_isPressed == false){return;}
			_isPressed = false;
			reportKey();
		}
		@Override
		protected void reportKey()
		{
			if(_listener == null){return;}
			_wasHit = true;
			try
			{_listener.onMenuKey(_id);}
			catch(Throwable e)
			{}			
		}		
	}//MenuKey
	
	/**
	 * class time key
	 */
	static protected class TimeKey extends Key
	{
		/**
		 * time
		 */
		protected int _time = 8;
		//
		protected TimeKeyListener		_listener = null;
		
		/**
		 * ctor - create from type
		 * @param type note time
		 */
		protected TimeKey(int type)
		{_time = type;}
		
		/**
		 * set interface
		 * @param listener
		 */
		protected void setListener(TimeKeyListener listener)
		{_listener = listener;}
		@Override
		protected void onUp()
		{
			if(_isPressed == false){return;}
			_isPressed = false;
			reportKey();
		}		
		@Override
		protected void reportKey()
		{
			if(_listener == null){return;}
			// The id goes along with the time so that onTimeKey can tell the tie key apart.
			_wasHit = true;
			try
			{_listener.onTimeKey(_time,_id);}
			catch(Throwable e)
			{}			
		}
	}//class TimeKey

	/**
	 * class string key
	 */
	static protected class StringKey extends Key
	{
		/**
		 * String number and column; they are what reportKey sends and what the toggle test in
		 * pointerUp compares.
		 */
		protected int _string = 0;
		protected int _pragche = 0;
		//
		protected StringKeyListener		_listener = null;
		
		/**
		 * ctor
		 * @param string string
		 * @param pprag pragche
		 */
		protected StringKey(int string,int pprag)
		{
			_string = string;
			_pragche = pprag;
			// String keys can be pressed and released by sliding, which is what lets pointerMove
			// sweep across strings.
			_fireOnSlide = true;
		}
		
		/**
		 * set interface
		 * @param listener
		 */
		protected void setListener(StringKeyListener listener)
		{_listener = listener;}
		
		/**
		 * Releasing does not report; the Keyboard reports string keys itself in pointerUp, allUp
		 * and pointerMove, so it can apply the toggle rule first.
		 */
		@Override
		protected void onUp()
		{
			if(_isPressed == false){return;}
			_isPressed = false;
		}		
		@Override
		protected void reportKey()
		{
			if(_listener == null){return;}
			_wasHit = true;
			try
			{_listener.onStringKey(_string, _pragche);}
			catch(Throwable e)
			{}			
		}
	}//class
	
	/**
	 * key listener interface
	 */
	static public interface KeyListener
	{
		/**
		 * Implemented by the editor. Keyboard calls it only on the UI thread, either from touch
		 * handling or through runOnUiThread for repeats.
		 */
		public void onStringKey(int string,int pragche,int time);
		public void onDelKey(int time);
		public void onLeftKey();
		public void onRightKey();
		public void onTimeKey(int time);
		public void onClearStringValue(int string, int value);
		public void onTieKey();
		public void onUndoKey();
		/**
		 * Queried once per gesture in pointerDown, to record the value the toggle rule compares
		 * against at release.
		 */
		public int getCurrentPragche(int strings);
		
		public void onCopyBar();
		public void onPasteBar();
		public void onClearBar();
		public void onDeleteBar();
		public void onInsertBar();
		public void onBendUp();
		public void onBendDown();
		public void onVibrato();
		public void onRepeateBeat();
		public void onStartLoop();
		public void onEndLoop();
		public void onPM();
		
		public void onSlideUp();
		public void onSlideDown();
	}//class KeyListener
	
	
}//Keyboard
