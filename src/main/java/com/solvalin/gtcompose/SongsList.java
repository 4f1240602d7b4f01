/*
 * Shows a scrollable list of songs that is drawn straight onto a Canvas and driven by touch. Songs
 * come from a folder on external storage, or from the app's private files directory, and are read
 * from XML through TitleSongParser. They are then sorted by title, artist and instrument. init
 * sizes rows from the display, setBounds fixes the drawing area and text size, and draw paints
 * only the rows visible at _scrollY. handleTouchEvent highlights a row on press, selects a row or
 * opens its menu on release, and turns drags into scrolling and flings; a Timer polls a Scroller
 * for the fling, and each visual change is reported through the weakly held IRedraw host.
 */
package com.solvalin.gtcompose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextPaint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.solvalin.gtcompose.load.TitleSongParser;
import com.solvalin.gtcompose.tabs.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * init should run before setBounds, because setBounds derives text size and stroke width from the
 * _itemHeight that init computes.
 */
public class SongsList {

    //color scheme
    private static final int COLOR_BACK = 0xff3b3b43;
    /**
     * Used both for the outline in drawBack and for the outer frame drawn after clipping ends.
     */
    private static final int COLOR_FRAME = 0xff210900;
    private static final int COLOR_ROW = 0xff5e5e5e;
    private static final int COLOR_TEXT = 0xffdddfde;
    /**
     * Fills the pressed row (_hitItem), not the selected row (_selectedItem).
     */
    private static final int COLOR_SELECTION = 0xffb3172a;

    /**
     * Colour of the three menu dots at the right end of each row.
     */
    private static final int COLOR_MENU = 0xff949086;

    /**
     * Host callbacks: postRedraw after any visual change, onSongSelected with an index into _items
     * for a tap outside the menu column, and showPopupMenu with offsets measured from the list's
     * right and bottom edges.
     */
    public static interface IRedraw {
        public abstract void postRedraw();

        public abstract void onSongSelected(int index);

        public abstract void showPopupMenu(int x, int y);

    }

    /**
     * View-space area of the list; drawing, clipping and every hit test are relative to it.
     */
    protected Rect _bounds = new Rect();
    /**
     * Reused scratch rectangles: _tmpRect holds a row's area, and _textRect holds measured text
     * bounds.
     */
    protected Rect _tmpRect = new Rect();
    protected Rect _textRect = new Rect();

    protected int _firstVisibleItem = 0;

    /**
     * Content pixels hidden above the top of the list; scrollTo keeps it within 0.._maxScrollY.
     */
    protected int _scrollY = 0;
    protected int _maxY = 0;
    protected int _maxScrollY = 0;
    /**
     * Row height in pixels; init sets it and setBounds may raise it on tablets.
     */
    protected int _itemHeight = 0;

    protected int _itemPadding = 0;

    /**
     * Frame line width derived from row height in setBounds, at least 1 px.
     */
    protected float _stroke = 1.0f;

    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pointer position at the start of the gesture, or at a pointer hand-over; drags are measured
     * from here together with _startScrollY.
     */
    protected int _oldX = 0;
    protected int _oldY = 0;

    /**
     * True while a gesture that began inside _bounds is running; moves and pointer changes are
     * ignored otherwise.
     */
    protected boolean _isSelected = false;

    /**
     * Set when a non-scrolling drag moves sideways by a row height or more, which stops the
     * release from counting as a tap.
     */
    protected boolean _isMovedByX = false;

    protected VelocityTracker _velocityTracker = null;

    /**
     * Weak, so the list does not keep its host alive.
     */
    protected WeakReference<IRedraw> _redraw = null;

    protected boolean _isScrolling = false;
    /**
     * Vertical slop in pixels before a drag becomes a scroll; init sets it to the longer screen
     * side / 31.
     */
    protected int _scrollDelta = 20;

    /**
     * _scrollY at the moment _oldY was recorded.
     */
    protected int _startScrollY = 0;

    //velocity
    protected float _maxVelocity = 10.0f;

    /**
     * Fling speed in px/s with its sign flipped, so a positive value increases _scrollY.
     */
    protected int _velocity = 0;

    //multitouch
    protected int _activePointerId = 0;

    /**
     * Computes fling positions; onTimerScroll polls it.
     */
    protected Scroller _scroller = null;
    /**
     * When true, setBounds uses the maximum row height, finer padding and a thinner stroke.
     */
    protected boolean _isTablet = false;

    //timer
    private Timer _timer = null;

    /**
     * One row: display text plus the file path; _instrument adds a suffix when it equals
     * Song.BASS, UKULELE or BANJO.
     */
    protected class SongItem {
        protected String _title = "";
        protected String _artist = "";
        protected String _path = "";
        protected int _instrument = Song.GUITAR;
    }

    /**
     * Rows in drawing order; they are sorted after loadSongs but not after addItem.
     */
    private ArrayList<SongItem> _items = new ArrayList<SongItem>();
    /**
     * Index of the last tapped row, -1 for none.
     */
    private int _selectedItem = -1;
    /**
     * Row highlighted while pressed, -1 for none; after a menu tap it stays set until the next
     * gesture or clearVisibleSelection.
     */
    private int _hitItem = -1;
    /**
     * True when the last tap landed in the menu-dot column; it is reset on each ACTION_DOWN.
     */
    private boolean _menuHit = false;

    public SongsList(IRedraw redraw) {
        _redraw = null;
        if (redraw != null) {
            _redraw = new WeakReference<IRedraw>(redraw);
        }
    }

    public int getItemsCount() {
        return _items.size();
    }

    /**
     * Resets scroll and selection along with the rows; any exception is swallowed.
     */
    public void clearList() {
        try {
            _items.clear();
            _maxScrollY = 0;
            _scrollY = 0;
            _selectedItem = -1;
        }
        catch (Throwable e) {
        }
    }

    /**
     * Returns null when nothing is selected or when the index no longer fits a shrunken list.
     */
    public SongItem getSelection() {
        if (_selectedItem < 0) return null;
        try {
            int size = _items.size();
            if (_selectedItem >= size) return null;
            return _items.get(_selectedItem);
        }
        catch (Throwable e) {
        }
        return null;
    }

    public SongItem getItem(int index) {
        if (index < 0) return null;
        try {
            if (index >= _items.size()) return null;
            return _items.get(index);
        }
        catch (Throwable e) {
        }
        return null;
    }

    /**
     * A null title or path means nothing is added; a null artist becomes empty, so drawing and
     * sorting can rely on a non-null string. The row goes to the end of the list unsorted, and the
     * scroll limit is recomputed.
     */
    public void addItem(String title, String artist, String path) {
        if (title == null) return;
        if (artist == null) artist = "";
        if (path == null) return;
        try {
            SongItem newITem = new SongItem();
            newITem._title = title;
            newITem._artist = artist;
            newITem._path = path;

            _items.add(newITem);

            initScroll();
        }
        catch (Throwable e) {
        }
    }

    /**
     * Lets the list scroll until only a quarter of the view is left below the last row. Example:
     * 40 rows of 50 px give 2000; with a 800 px view, 2000 - 600 = 1400, so at most 200 px of
     * empty space shows at the bottom. A list shorter than three quarters of the view gives 0.
     */
    private void initScroll() {
        _maxScrollY = _items.size() * _itemHeight;
        _maxScrollY -= _bounds.height() * 3 / 4;
        if (_maxScrollY < 0) _maxScrollY = 0;
    }

    //init
    public void init(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Density feeds pointToPx.
        _scale = activity.getResources().getDisplayMetrics().density;

        Point fSize = new Point();
        display.getSize(fSize);
        int fWidth = fSize.x;
        int fHeight = fSize.y;
        // The longer screen side is used, so sizes are the same in portrait and landscape.
        int aSize = fWidth;
        if (aSize <= fHeight) aSize = fHeight;

        // Example for a 1920 px side: slop 61 px, max fling 5760 px/s and row height 106 px, which
        // is then clamped between 10 and 23 points.
        _scrollDelta = aSize / 31;

        _maxVelocity = aSize * 3;

        _itemHeight = aSize / 18;

        // At density 3, 23 points is about 153 px and 10 points about 66 px, so a 106 px row is
        // kept.
        _maxItemHeight = (int) pointToPx(23);

        if (_itemHeight > _maxItemHeight) _itemHeight = _maxItemHeight;

        int fMinHeight = (int) pointToPx(10);

        if (_itemHeight < fMinHeight) _itemHeight = fMinHeight;

        // The Scroller must exist before any fling; startScroll and stopScroll use it directly.
        _scroller = new Scroller(activity);

        _tpaint.setColor(COLOR_TEXT);
    }

    //convert points to pixels
    protected float pointToPx(float pts) {
        // A point is 1/72 inch and 160 px per inch is the density-1 baseline; for example, 72
        // points at density 2 gives 320 px.
        return pts * 160.f / 72.0f * _scale;
    }

    protected float _scale = 1.0f;

    /**
     * Rows are drawn under a clip, so partly scrolled rows cannot paint outside the list; the
     * frame is drawn after the clip is restored, so its full stroke lies on top.
     */
    public void draw(Canvas canvas) {
        try {
            int fSaveCount = canvas.save();
            canvas.clipRect(_bounds);
            drawBack(canvas);
            drawFace(canvas);
            canvas.restoreToCount(fSaveCount);
            drawFrame(canvas);
        }
        catch (Throwable e) {
        }
    }

    /**
     * Changes _tpaint's colour and style; drawItem resets both before drawing text.
     */
    protected void drawBack(Canvas canvas) {
        try {
            _tpaint.setColor(COLOR_BACK);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(_bounds, _tpaint);
            _tpaint.setColor(COLOR_FRAME);
            _tpaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(_bounds, _tpaint);
        }
        catch (Throwable e) {
        }
    }


    /**
     * The stroke width is saved and restored because _tpaint is shared with text drawing.
     */
    protected void drawFrame(Canvas canvas) {
        try {

            float strokeSize = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth(_stroke);
            _tpaint.setColor(COLOR_FRAME);
            _tpaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(_bounds, _tpaint);
            _tpaint.setStrokeWidth(strokeSize);
        }
        catch (Throwable e) {
        }
    }

    /**
     * fCurHeight is row i's top in content space; a row is drawn once its bottom reaches _scrollY,
     * and the loop stops once the next row top passes the view bottom. Example: rows 50 px, scroll
     * 120, view 300: rows 0 and 1 are skipped, row 2 is drawn at -20, and row 8 (top 400) is the
     * last one drawn.
     */
    protected void drawFace(Canvas canvas) {
        int fCount = _items.size();
        int fHeight = _bounds.height();
        int fCurHeight = 0;
        for (int i = 0; i < fCount; i++) {
            if (fCurHeight + _itemHeight >= _scrollY) {
                drawItem(canvas, i, fCurHeight - _scrollY);
            }
            fCurHeight += _itemHeight;
            if (fCurHeight > _scrollY + fHeight) break;
        }
    }

    /**
     * Gives the screen rectangle of _selectedItem; it can lie outside _bounds when that row is
     * scrolled away.
     */
    protected void getSelectedItemBounds(Rect bounds) {
        if (bounds == null) return;

        int fCurHeight = _selectedItem * _itemHeight;

        bounds.left = _bounds.left;
        bounds.right = _bounds.right;
        bounds.top = _bounds.top + fCurHeight - _scrollY;
        bounds.bottom = bounds.top + _itemHeight;
    }


    /**
     * Reports whether the last tap hit the menu column.
     */
    public boolean isPopupMenuShown() {
        return _menuHit;
    }

    /**
     * height is the row top relative to _bounds.top and may be negative. A pressed row is filled
     * red and odd rows get a stripe; even rows show the background.
     */
    protected void drawItem(Canvas canvas, int index, int height) {
        try {
            _tmpRect.left = _bounds.left;
            _tmpRect.right = _bounds.right;
            _tmpRect.top = _bounds.top + height;
            _tmpRect.bottom = _tmpRect.top + _itemHeight;

            if (index == _hitItem) {
                _paint.setColor(COLOR_SELECTION);
                _paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(_tmpRect, _paint);
            } else if ((index % 2) != 0) {
                _paint.setColor(COLOR_ROW);
                _paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(_tmpRect, _paint);
            }

            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            SongItem item = _items.get(index);
            // Text is the title, an instrument suffix, then " - artist" when the artist is not
            // empty.
            String fText = item._title;
            if (item._instrument == Song.BASS)
                fText = fText + "(bass)";
            else if (item._instrument == Song.UKULELE)
                fText = fText + "(uke)";
            else if (item._instrument == Song.BANJO)
                fText = fText + "(banjo)";
            int fAuthorLength = item._artist.length();
            if (fAuthorLength > 0) {
                fText = fText + " - " + item._artist;
            }
            _tpaint.setColor(COLOR_TEXT);
            _tpaint.getTextBounds(fText, 0, fText.length(), _textRect);
            // Centres the text horizontally and puts the baseline at the bottom of a vertically
            // centred text box. Example: a 100 px row with 40 px text has its baseline at top +
            // 70.
            canvas.drawText(fText, _tmpRect.left + (_tmpRect.width() - _textRect.width()) / 2, _tmpRect.top + _itemHeight - (_itemHeight - _textRect.height()) / 2, _tpaint);
            //draw menu
            int dotSize = (_itemHeight / 18);
            // Three dots of radius itemHeight/18, 4 radii apart, 5 radii in from the right edge.
            // Example: a 90 px row gives radius 5 and centres at 20, 40 and 60 px below the row
            // top.
            if (dotSize < 1) dotSize = 1;
            int fY = (_itemHeight - 10 * dotSize) / 2;
            fY += _bounds.top + height;
            int fX = _bounds.right - 5 * dotSize;
            _paint.setColor(COLOR_MENU);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(fX, fY, dotSize, _paint);
            fY += 4 * dotSize;
            canvas.drawCircle(fX, fY, dotSize, _paint);
            fY += 4 * dotSize;
            canvas.drawCircle(fX, fY, dotSize, _paint);
        }
        catch (Throwable e) {
        }
    }

    /**
     * Recomputes every size that depends on row height. Example: a 106 px row gives text size
     * 14*106/30 = 49 and stroke 2.65. The scroll limit is then updated because the view height may
     * have changed.
     */
    public void setBounds(Rect bounds) {
        _bounds.set(bounds);
        int fWidth = _bounds.width();

        if (_isTablet) {
            if (_maxItemHeight > _itemHeight) _itemHeight = _maxItemHeight;
        }

        _tpaint.setTextSize(14 * _itemHeight / 30);

        if (_isTablet) {
            _itemPadding = _itemHeight / 18;
        } else {
            _itemPadding = _itemHeight / 15;
        }

        _stroke = 1.f * _itemHeight / 40.f;
        if (_isTablet) _stroke /= 2.0f;

        if (_stroke < 1.0f) _stroke = 1.0f;

        initScroll();
    }

    /**
     * Clamps to 0.._maxScrollY and posts a redraw only when the offset really changed, so idle
     * timer ticks cause no redraw; it is also called from the timer thread.
     */
    public void scrollTo(int y) {
        int scrollY = _scrollY;
        _scrollY = y;
        if (_scrollY < 0) _scrollY = 0;

        if (_scrollY > _maxScrollY) _scrollY = _maxScrollY;

        if (scrollY == _scrollY) return;

        if (_redraw != null) _redraw.get().postRedraw();
    }


    /**
     * When the finger driving the scroll lifts, the other one (index 0 or 1) takes over. The start
     * point and scroll are rebased so the list does not jump, and velocity samples from the old
     * finger are dropped.
     */
    private void onSecondaryPointerUp(MotionEvent e) {
        final int pointerIndex = e.getActionIndex();
        final int pointerId = e.getPointerId(pointerIndex);
        if (pointerId == _activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            _oldX = (int) e.getX(newPointerIndex);
            _oldY = (int) e.getY(newPointerIndex);
            _startScrollY = _scrollY;
            _activePointerId = e.getPointerId(newPointerIndex);
            if (_velocityTracker != null) _velocityTracker.clear();
        }
    }


    /**
     * Returns true while a gesture that began inside the list is running. The velocity tracker is
     * created lazily and recycled on release or cancel.
     */
    public boolean handleTouchEvent(MotionEvent ev) {
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(ev);
        final int fAction = ev.getActionMasked();

        boolean needUp = false;
        // findPointerIndex gives -1 when the stored id is absent from this event, so index 0 is
        // used instead.
        final int activeIndex = Math.max(0, ev.findPointerIndex(_activePointerId));
        final int x = (int) ev.getX(activeIndex);
        final int y = (int) ev.getY(activeIndex);
        switch (fAction) {
            case MotionEvent.ACTION_DOWN: {
                {
                    // A new gesture clears all state from the previous one, including the menu-hit
                    // flag.
                    _menuHit = false;
                    _isScrolling = false;
                    _isSelected = false;
                    _isMovedByX = false;
                    _hitItem = -1;

                    if (_bounds.contains(x, y)) {
                        _isSelected = true;

                        _oldX = x;
                        _oldY = y;
                        _activePointerId = ev.getPointerId(ev.getActionIndex());
                        _startScrollY = _scrollY;

                        // Highlights the pressed row right away, before the gesture is known to be
                        // a tap.
                        hitItemOnDown(_oldX, _oldY);

                        if (_redraw != null) _redraw.get().postRedraw();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                {
                    if (_isSelected == false) {
                        return false;
                    }

                    // Once the vertical distance from the start passes the slop, the gesture stays
                    // a scroll until release and the press highlight is dropped.
                    int fOffsY = y - _oldY;

                    if (fOffsY < 0) fOffsY = -fOffsY;

                    if (fOffsY > _scrollDelta) {
                        _isScrolling = true;

                        _hitItem = -1;

                        if (_redraw != null) _redraw.get().postRedraw();
                    }

                    if (_isScrolling) {
                        // Velocity is in px per second (1000 ms units), capped at _maxVelocity; it
                        // is negated because dragging up (negative velocity) must increase
                        // _scrollY.
                        _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                        _velocity = (int) _velocityTracker.getYVelocity(_activePointerId);

                        _velocity = -_velocity;

                        // The position is absolute from the gesture start, so errors do not build
                        // up. Example: start scroll 200, start y 500, y 420 gives 280.
                        scrollTo(_startScrollY + _oldY - y);
                    } else {
                        int fOffsX = x - _oldX;

                        if (fOffsX < 0) {
                            fOffsX = -fOffsX;
                        }
                        // A sideways move of one row height cancels the tap.
                        if (fOffsX >= _itemHeight) {
                            _isMovedByX = true;
                        }
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                {
                    if (_isSelected == false) {
                        _hitItem = -1;
                        if (_redraw != null) _redraw.get().postRedraw();
                        return false;
                    }

                    // Applies the final drag position, then flings from it using the last
                    // velocity.
                    if (_isScrolling) {
                        scrollTo(_startScrollY + _oldY - y);
                        startScroll();

                        needUp = false;
                    } else {
                        // A release counts as a tap only if no fling timer was running and there
                        // was no sideways move; touching a list that is still flinging just stops
                        // it.
                        if (_timer == null && !_isMovedByX) {
                            needUp = true;
                        } else {
                            needUp = false;
                        }
                        stopScroll();
                    }

                    _isScrolling = false;

                    if (_velocityTracker != null) {
                        _velocityTracker.recycle();
                        _velocityTracker = null;
                    }

                    if (needUp == true) {
                        // The tap is resolved at the press position, not the release position.
                        hit(_oldX, _oldY);
                    }
                    _isMovedByX = false;
                    // After a menu tap the row highlight stays for the popup. The popup offsets
                    // are the distance from the list's right edge to the row's right (0, since
                    // rows span the full width) and from the list's bottom to the row's top.
                    if (!_menuHit) {
                        _hitItem = -1;
                    } else {
                        if (_redraw != null) {
                            getSelectedItemBounds(_tmpRect);
                            _redraw.get().showPopupMenu(_bounds.right - _tmpRect.right, _bounds.bottom - _tmpRect.top);
                        }
                    }

                    if (_redraw != null) _redraw.get().postRedraw();
                    return true;
                }
            }

            // The highlight is always cleared; gesture state is reset only when the gesture began
            // inside the list.
            case MotionEvent.ACTION_CANCEL: {
                _hitItem = -1;
                if (_redraw != null) _redraw.get().postRedraw();
                if (_isSelected == false) {
                    return false;
                }
                _isSelected = false;
                _isScrolling = false;
                _isMovedByX = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                return true;
            }
            // A second finger during a scroll takes over; the rebase keeps the scroll going from
            // the current offset under the new finger.
            case MotionEvent.ACTION_POINTER_DOWN: {
                {
                    if (_isSelected == false) {
                        return false;
                    }
                    if (_isScrolling == false) {
                        return false;
                    }
                    final int pIndex = ev.getActionIndex();
                    final int xx = (int) ev.getX(pIndex);
                    final int yy = (int) ev.getY(pIndex);

                    _oldX = xx;
                    _oldY = yy;
                    _startScrollY = _scrollY;

                    _activePointerId = ev.getPointerId(pIndex);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (!_isSelected) return false;

                if (!_isScrolling) return false;

                onSecondaryPointerUp(ev);
                break;
            }

        }

        if (_isSelected) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Like the two getters below, this returns null when nothing is selected or the index is out
     * of range.
     */
    public String getSelectedItemPath() {
        if (_selectedItem < 0) return null;
        if (_selectedItem >= _items.size()) return null;
        SongItem item = _items.get(_selectedItem);
        if (item == null) return null;

        return item._path;
    }

    public String getSelectedItemSongTitle() {
        if (_selectedItem < 0) return null;
        if (_selectedItem >= _items.size()) return null;
        SongItem item = _items.get(_selectedItem);
        if (item == null) return null;

        return item._title;
    }

    public String getSelectedItemSongArtist() {
        if (_selectedItem < 0) return null;
        if (_selectedItem >= _items.size()) return null;
        SongItem item = _items.get(_selectedItem);
        if (item == null) return null;

        return item._artist;
    }

    /**
     * Removes the highlight left after a menu tap; _selectedItem stays.
     */
    public void clearVisibleSelection() {
        _hitItem = -1;
        if (_redraw != null) _redraw.get().postRedraw();
    }

    /**
     * Runs on the Timer's background thread; onTimerScroll is synchronized against startScroll and
     * stopScroll.
     */
    class TimeScrollWorker extends TimerTask {
        @Override
        public void run() {
            onTimerScroll();
        }
    }

    /**
     * A daemon timer ticks every 15 ms starting at once; any earlier timer is stopped first, so
     * only one runs.
     */
    private void startTimer() {
        stopTimer();
        _timer = new Timer(true);
        TimeScrollWorker worker = new TimeScrollWorker();
        _timer.schedule(worker, 0, 15);
    }

    /**
     * Setting _timer to null is what handleTouchEvent checks to see whether a fling is running.
     */
    private void stopTimer() {
        if (_timer == null) return;
        _timer.cancel();
        _timer.purge();
        _timer = null;
    }

    /**
     * Flings vertically from the current offset, with the end clamped to 0.._maxScrollY.
     */
    protected synchronized void startScroll() {
        _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
        startTimer();
    }

    protected synchronized void stopScroll() {
        //finish scroller
        stopTimer();
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
    }

    /**
     * Each tick advances the Scroller and applies its position through scrollTo; the timer stops
     * once the Scroller finishes.
     */
    protected synchronized void onTimerScroll() {
        if (_scroller.isFinished()) {
            stopScroll();
            return;
        }
        boolean needMove = _scroller.computeScrollOffset();
        scrollTo(_scroller.getCurrY());
        if (!needMove) {
            stopScroll();
        }
    }

    /**
     * Maps a tap to a row in content space. The menu check comes first, so setSelection can see
     * _menuHit. Example: top 100, scroll 120, tap y 180 gives offsY 200; with 50 px rows, row 3
     * matches (150+50 >= 200), so a tap exactly on a boundary picks the upper row.
     */
    protected void hit(int xx, int yy) {
        if (!_bounds.contains(xx, yy))
            return;

        int offsY = yy + _scrollY - _bounds.top;
        int fCount = _items.size();
        int fHeight = _bounds.height();

        int dotSize = (_itemHeight / 18);
        if (dotSize < 1) dotSize = 1;

        // The menu column is 17 dot radii wide from the right edge, for example 85 px for radius
        // 5.
        int fMenuOffset = (5 + 12) * dotSize;
        int fMenuRight = _bounds.right - fMenuOffset;

        if (xx >= fMenuRight) {
            _menuHit = true;
        }

        int fCurHeight = 0;
        for (int i = 0; i < fCount; i++) {
            if (fCurHeight + _itemHeight >= offsY) {
                int index = i;

                setSelection(index);
                break;
            }

            fCurHeight += _itemHeight;
            if (fCurHeight > _scrollY + fHeight) break;
        }
    }

    /**
     * Uses the same row mapping as hit but only sets the press highlight, with no callback.
     */
    protected void hitItemOnDown(int xx, int yy) {
        _hitItem = -1;
        if (!_bounds.contains(xx, yy))
            return;

        int offsY = yy + _scrollY - _bounds.top;
        int fCount = _items.size();
        int fHeight = _bounds.height();

        int fCurHeight = 0;
        for (int i = 0; i < fCount; i++) {
            if (fCurHeight + _itemHeight >= offsY) {
                int index = i;

                //set hit item
                _hitItem = index;
                break;
            }

            fCurHeight += _itemHeight;
            if (fCurHeight > _scrollY + fHeight) break;
        }
    }


    /**
     * Does nothing if the host is gone. After a menu tap the selection changes without
     * onSongSelected, so the popup can act on it. The index is not range-checked.
     */
    public void setSelection(int index) {

        try {
            //redraw
            IRedraw redraw = _redraw.get();
            if (redraw == null) return;

            _selectedItem = index;

            redraw.postRedraw();
            if (!_menuHit) redraw.onSongSelected(_selectedItem);
        }
        catch (Throwable e) {
        }
    }


    /**
     * Changes _scrollY directly, with no clamping and no redraw. Example: row 10 of 50 px has top
     * 500; with a 300 px view and scroll 0, the bottom 550 is past 300, so the scroll becomes 250.
     */
    public void makeSelectionVisible() {
        try {
            int fCount = _items.size();
            int fHeight = _bounds.height();

            int fCurHeight = 0;
            for (int i = 0; i < fCount; i++) {
                int index = i;

                if (_selectedItem == index) {
                    if (fCurHeight < _scrollY) {
                        _scrollY = fCurHeight;
                    } else if (fCurHeight + _itemHeight > _scrollY + fHeight) {
                        _scrollY = fCurHeight + _itemHeight - fHeight;
                    }
                    return;
                }

                fCurHeight += _itemHeight;
            }
        }
        catch (Throwable e) {
        }
    }

    /**
     * init replaces this initial value.
     */
    private int _maxItemHeight = 24;

    /**
     * Orders by title ignoring case, then by artist with null artists last, then by instrument
     * ascending when the artists are equal; a null entry or title sorts first.
     */
    protected class ItemComparator implements Comparator<SongItem> {
        public int compare(SongItem entry1, SongItem entry2) {
            if (entry1 == null || entry1._title == null) return -1;
            if (entry2 == null || entry2._title == null) return 1;
            int fCompare = entry1._title.compareToIgnoreCase(entry2._title);
            if (fCompare != 0) return fCompare;

            if (entry1._artist == null) {
                if (entry2._artist == null) return 0;
                return 1;
            }
            if (entry2._artist == null) return -1;

            fCompare = entry1._artist.compareToIgnoreCase(entry2._artist);
            if (fCompare == 0) {
                if (entry1._instrument > entry2._instrument) return 1;
                if (entry1._instrument < entry2._instrument) return -1;
            }
            return fCompare;
        }
    }

    private ItemComparator _comparator = new ItemComparator();

    /**
     * Unlike clearList, this keeps the scroll offset and the selection index.
     */
    private void clearItems() {
        if (_items == null) return;
        _items.clear();
        _hitItem = -1;
    }

    public void loadSongs(Context context) {
        loadSongsPrv(context);
        return;
    }

    /**
     * Uses the external folder when storage is mounted, otherwise the private files directory.
     * Each entry is tried as a song, then the rows are sorted, the scroll limit is updated and a
     * redraw is posted. Any failure is swallowed and leaves the rows read so far.
     */
    public void loadSongsPrv(Context context) {
        try {
            clearItems();
            String fFolder = getFilesFolder();

            File file;
            if (fFolder != null) {
                file = new File(fFolder);
            } else {
                file = context.getFilesDir();
            }

            if (file == null) return;
            if (!file.exists()) return;
            // list() returns null when the path is not a readable directory.
            String[] filesItem = file.list();
            if (filesItem == null) return;
            for (String item : filesItem) {
                // With a null folder, loadItem gets a bare name, which normally resolves through
                // openFileInput.
                loadItem(context, item, fFolder);
            }

            sortItems();
            initScroll();
            if (_redraw != null) _redraw.get().postRedraw();
        }
        catch (Throwable e) {
        }
        return;
    }

    /**
     * The path ends in a slash, so loadItem can append file names directly; it returns null when
     * external storage is not mounted.
     */
    private String getFilesFolder() {
        try {
            String state = Environment.getExternalStorageState();
            boolean isAvailable = Environment.MEDIA_MOUNTED.equals(state);
            if (!isAvailable)
                return null;

            File folder = Environment.getExternalStorageDirectory();
            String fpath = folder.getAbsolutePath();
            fpath = fpath + "/GuitarTabsX/";

            return fpath;
        }
        catch (Throwable e) {
        }
        return null;
    }


    /**
     * A row is added only when parsing ends in ReadyException and a title was found. A parse that
     * ends normally or with another error adds nothing. _path is the joined folder-and-name path.
     */
    public void loadItem(Context context, String name, String folder) {
        if (name == null) return;
        try {
            String fPath = "";
            if (folder != null) fPath = folder;
            fPath = fPath + name;
            InputStream is = null;
            File fiFile = new File(fPath);
            if (fiFile.exists())
                is = new FileInputStream(fiFile);
            // Falls back to the app's private storage when the file is not at the joined path.
            if (is == null) {
                try {
                    is = context.openFileInput(name);
                }
                catch (Throwable e) {
                }
            }

            if (is == null) return;
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                // keep external entities out of song files
                try {
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (Throwable e) {
                }
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                TitleSongParser parser = new TitleSongParser();
                try {
                    // Reaching the catch below is the only path that records the song.
                    parser.parse(xr, is);
                }
                catch (TitleSongParser.ReadyException e) {
                    final String title = parser.getTitle();
                    final String artist = parser.getArtist();
                    final int ins = parser.getInstrument();
                    if (title == null) return;
                    SongItem item = new SongItem();
                    item._title = title;
                    item._artist = artist;
                    item._path = fPath;
                    item._instrument = ins;
                    if (_items == null)
                        _items = new ArrayList<SongItem>();

                    _items.add(item);
                    return;
                }
            }
            catch (Throwable e) {
            }
            return;
        }
        catch (Throwable e) {
        }
    }

    private void sortItems() {
        if (_items == null) return;
        try {
            final int fCount = _items.size();
            if (fCount <= 0) return;
            Collections.sort(_items, _comparator);
        }
        catch (Throwable e) {
        }
    }

}
