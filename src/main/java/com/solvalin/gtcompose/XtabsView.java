/*
 * Shows the song-selection screen: a centred logo and title, the song list, New, server and Menu
 * buttons, and a drop-down menu. onSizeChanged recomputes every bound from the view size and the
 * title text height, using the shared scratch rect _tmpRect. Touches pass in a fixed priority
 * through the menu, the buttons and then the list. Button clicks, menu picks, song picks and popup
 * requests are forwarded to TabSelectActivity, which is held weakly and set with setActivity.
 * Redraws are posted with postInvalidate, so the callbacks can run off the UI thread.
 */
package com.solvalin.gtcompose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvalin.gtcompose.theme.Themes;

import java.lang.ref.WeakReference;

public class XtabsView extends View
        implements
        SongsList.IRedraw,
        PushBtn.ButtonListener,
        Menu.IRedraw
{
    /**
     * Ids given to menu items; onMenuItemSelected maps each id back to an activity action, and
     * prepareMenu toggles MENU_BUY.
     */
    public static final int MENU_ABOUT = 102;
    public static final int MENU_BUY = 107;
    public static final int MENU_SERVER = 108;
    public static final int MENU_SETTINGS = 109;
    public static final int MENU_TERMS = 110;
    public static final int MENU_MORE = 106;

    /**
     * A weak reference, so the view does not keep the activity alive; activity() returns null when
     * nothing is set or the activity has been collected.
     */
    protected WeakReference<TabSelectActivity> _activity = null;
    protected Rect _drawRect = new Rect();
    protected Paint _paint = new Paint();
    protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Rect _tmpRect = new Rect();

    private boolean _hitted = false;

    /**
     * Display density, set in init and read by pointToPx.
     */
    private float _scale = 1.0f;
    protected float _titleTextSize = 12;
    protected float _titleShadowOffset = 0.6f;
    protected int _maxNewTabBtnSize = 24;
    protected Drawable _logo = null;
    protected int _logowidth = 0;
    protected int _logoheight = 0;
    protected int _offsetX = 0;
    protected String _title = "编曲写歌";
    /**
     * One-shot flag: the first ACTION_DOWN inside the view clears it and asks the activity to hide
     * the system UI.
     */
    protected boolean _hideSystemUIOnTouch = false;
    /**
     * The list gets this view as its callback for redraws, song picks and popup requests.
     */
    protected SongsList _songsList = new SongsList(this);
    protected NewTabBtn _newButton = new NewTabBtn(NEW_BTN);

    protected ServerBtn _serverButton = new ServerBtn(SERVER_BTN);

    protected MenuCircleBtn _menuButton = new MenuCircleBtn(MENU_BTN);

    protected Menu _menu = new Menu(this);
    protected boolean _menuVisible = false;

    public XtabsView(Context context)
    {
        super(context);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        init(context);
    }

    public XtabsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        init(context);
    }

    public XtabsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        init(context);
    }

    public void setActivity( TabSelectActivity activity )
    {
        // Cleared first, so passing null drops any earlier activity.
        _activity = null;
        if( activity == null )return;
        _activity = new WeakReference<TabSelectActivity>(activity);
    }

    public TabSelectActivity activity()
    {
        if( _activity == null )return null;
        return _activity.get();
    }

    @Override
    protected void onDraw( Canvas canvas)
    {
        // The drawing order sets the stacking: background, then title and list, then the buttons,
        // then the menu on top of everything. An exception stops the frame where it happens.
        try
        {
            getDrawingRect(_drawRect);

            drawBackground(canvas);

            drawFace(canvas);

            _serverButton.draw(canvas);
            _newButton.draw(canvas);
            _menuButton.draw(canvas);

            if( _menuVisible )
            {
                _menu.draw( canvas );
            }


        }
        catch( Throwable ex )
        {

        }
    }

    protected void drawBackground( Canvas canvas )
    {
        _paint.setColor(Themes.tabsListBack);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawRect(_drawRect, _paint);
    }

    protected void drawFace(Canvas canvas)
    {
        drawTitle( canvas );
        _songsList.draw( canvas );
    }

    /**
     * Centres the logo and title as one block. With width 400, logo width 48 and title width 120,
     * the block is 168 wide and starts 116 from the left. The logo's top sits one title height
     * down, and the text starts right after the logo.
     */
    protected void drawTitle( Canvas canvas )
    {
        _tpaint.setTextSize(_titleTextSize);

        int w = _logowidth;

        int th = 0;
        int len = _title.length();
        _tpaint.getTextBounds( _title, 0, len, _tmpRect );
        w += _tmpRect.width();
        th = _tmpRect.height();

        int x = _drawRect.left;
        int y = _drawRect.top + th;
        int x1 = x + (_drawRect.width() - w)/2;

        drawLogo( canvas, x1, y );

        x1 += _logowidth;
        // Baseline is the logo top plus the text height plus half the gap between logo and text
        // height; th 20 and logo height 48 give 20 + 20 + 14 = 54 below the view top.
        y = y + th + (_logoheight - th)/2;
        x = x1 ;


        _tpaint.setColor(Themes.tabsListTitle);

        canvas.drawText(_title, x, y, _tpaint);
    }

    public void clearListSelection()
    {
        _songsList.clearVisibleSelection();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Every path returns true, including the exception path, so this view keeps receiving the
        // whole gesture whether or not a control used it.
        try
        {
            if( _hideSystemUIOnTouch )
            {
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    int x = (int)event.getX();
                    int y = (int)event.getY();
                    getDrawingRect(_drawRect);
                    if( _drawRect.contains(x, y) )
                    {
                        _hideSystemUIOnTouch = false;
                        activity().hideSystemUIonUI();
                    }
                }
            }

            // An open menu gets the event first; a down outside it closes the menu and takes that
            // touch.
            if( _menuVisible )
            {
                boolean hit = _menu.handleTouchEvent(event);
                if( hit )
                {
                    return true;
                }

                if( hideMenuIfNeeded( event ) )
                {
                    return true;
                }
            }

            // Closing the list's popup on a down does not use up the event, so the same touch
            // still reaches the buttons and the list.
            if( _songsList.isPopupMenuShown() )
            {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                {
                    activity().hidePopupMenu();
                }
            }

            boolean hit = _newButton.handleTouchEvent(event, 0);
            if( hit )
            {
                return true;
            }

            hit = _serverButton.handleTouchEvent(event, 0);
            if( hit )
            {
                return true;
            }

            hit = _menuButton.handleTouchEvent(event, 0);
            if( hit )
            {
                return true;
            }

            hit = _songsList.handleTouchEvent(event);
            if( hit )
            {
                return true;
            }

            return true;
        }
        catch(Throwable ex)
        {
            return true;
        }
    }


    /**
     * The menu button is a square of 20 points at the right edge; at density 2 that is 88 px. The
     * menu panel is 55% of the shorter view side wide and starts a quarter-side (22 px) below the
     * button.
     */
    protected void setMenuBtnBounds(int top)
    {
        try
        {
            int w = _drawRect.width();
            int h = _drawRect.height();
            w = (w > h) ? h : w;

            int x = (int)pointToPx(20);

            _tmpRect.left = _drawRect.right - x;
            _tmpRect.top = top;
            _tmpRect.right = _drawRect.right;
            _tmpRect.bottom = _tmpRect.top + x;

            _menuButton.setBounds(_tmpRect);

            int mar = x/4;
            if( mar < 0 )mar = 0;

            int left = _drawRect.right - (int)(w * 0.55f);
            int right = _drawRect.right - mar/2;
            int mtop = _tmpRect.bottom + mar;
            int bottom = _drawRect.bottom - mtop;
            _tmpRect.set(left, mtop, right, bottom);
            _menu.setBounds(_tmpRect);
        }
        catch(Throwable ex)
        {

        }
    }

    /**
     * The New button's side is 2/13 of the shorter view side, worked out in integers and capped at
     * _maxNewTabBtnSize. It sits a third of its side in from the bottom-right corner. A 720x1280
     * view gives side 110 (if under the cap), gap 36, and top-left corner 146 px in from the right
     * and bottom edges.
     */
    protected void setNewBtnBounds()
    {
        try
        {
            int w = _drawRect.width();
            int h = _drawRect.height();
            w = (w > h) ? h : w;
            w = (2 * w/13);
            w = (w > _maxNewTabBtnSize) ? _maxNewTabBtnSize : w;

            int x = w/3;
            int y = _drawRect.bottom - (x + w);
            x = _drawRect.right - (x + w);
            _tmpRect.set(x, y, x + w, y + w);
            _newButton.setBounds(_tmpRect);
        }
        catch (Throwable ex)
        {

        }
    }

    protected void setServerBtnBounds( int left, int top, int right, int bottom )
    {
        try
        {
            _tmpRect.set(left, top, right, bottom);
            _serverButton.setBounds(_tmpRect);
        }
        catch(Throwable ex)
        {

        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh)
    {
        super.onSizeChanged(width, height, oldw, oldh);

        // All control bounds depend on the view size, so they are rebuilt on every size change.
        setControlsBounds();
    }


    /**
     * Lays out the controls from the title text height th. The header ends at top + th + max(logo
     * height, th). The list starts two margins below that, and the margin is w/50 (14 px for width
     * 720). Returns false if any step throws.
     */
    protected boolean setControlsBounds()
    {
        try
        {
            getDrawingRect( _drawRect );
            int w = _drawRect.width();
            int h = _drawRect.height();

            _tpaint.setTextSize( _titleTextSize );

            int th = 0;
            int tw = 0;
            int len = _title.length();
            _tpaint.getTextBounds(_title, 0, len, _tmpRect);
            th = _tmpRect.height();
            tw = _tmpRect.width();

            int y = _drawRect.top + th;

            if( _logoheight > th )
            {
                y += _logoheight;
            }
            else
            {
                y += th;
            }

            _offsetX = w/50;

            int left = _drawRect.left + _offsetX;
            int top = y + _offsetX;
            top += _offsetX;
            int right = left + w - _offsetX*2;
            int bottom = _drawRect.bottom - _offsetX;
            _tmpRect.left = left;
            _tmpRect.right = right;
            _tmpRect.top = top;
            _tmpRect.bottom = bottom;

            _songsList.setBounds(_tmpRect);

            setNewBtnBounds();

            // The server button spans from one title height below the top down to the header end.
            // Its width is half of what is left after margins, title and logo: 720 - 28 - (120 +
            // 48) = 524, so 262 wide.
            top = _drawRect.top + th;
            w -= _offsetX*2;
            w -= (tw + _logowidth);
            right = left + w/2;
            bottom = y;

            setServerBtnBounds( left, top, right, bottom );
            setMenuBtnBounds( top );

            return true;
        }
        catch( Throwable ex )
        {

        }

        return false;
    }

    /**
     * Detaches the three buttons from this view so their clicks no longer reach it.
     */
    public void clear()
    {
        try
        {
            _newButton.setListener( null );
            _serverButton.setListener( null );
            _menuButton.setListener(null);
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    public void doredraw()
    {
        postInvalidate();
    }

    /**
     * Button ids passed to each button's constructor and matched in onClick.
     */
    private static final int NEW_BTN = 1;
    private static final int SERVER_BTN = 2;
    private static final int MENU_BTN = 3;

    @Override
    public void playClick( int id )
    {

    }

    /**
     * _scale must be set before the pointToPx calls below it. Without a logo drawable the logo
     * size stays 0, so the layout leaves no room for one. The song list is set up only when the
     * context is an Activity.
     */
    protected void init( Context context )
    {
        _newButton.setText("New");
        _newButton.setListener(this);
        _serverButton.setText("server");
        _serverButton.setListener(this);
        _menuButton.setText("Menu");
        _menuButton.setListener(this);

        loadMenu( context );

        _scale = context.getResources().getDisplayMetrics().density;

        _titleTextSize = (int)pointToPx(15);
        _titleShadowOffset = (int)pointToPx(1);
        // The shadow offset never drops below one pixel.
        if( _titleShadowOffset <= 1.0f )_titleShadowOffset = 1.0f;

        _maxNewTabBtnSize = (int) pointToPx(GuitarTabsActivity.MAX_CIRCLE_BTN_SIZE);
        _logo = context.getResources().getDrawable(Themes.logoID);
        if( _logo != null )
        {
            _logowidth = _logo.getIntrinsicWidth();
            _logoheight = _logo.getIntrinsicHeight();
        }

        _title = context.getString(R.string.app_name);
        if( _title == null )
        {
            _title = "编曲写歌";
        }

        if( context instanceof Activity )
        {
            _songsList.init( (Activity)context );
        }
    }

    // 1 inch is 72 points and 160 px at density 1
    private float pointToPx( float point )
    {
        // 15 points at density 2 gives 15 × 160 / 72 × 2 ≈ 66.7 px; callers cast this to int,
        // giving 66.
        return (point * 160.0f/72.0f)*_scale;
    }

    protected void drawLogo( Canvas canvas, int left, int top )
    {
        // Draws nothing when there is no logo; the title still leaves no room for one, because
        // _logowidth stays 0.
        if( _logo == null )return;
        try
        {
            _logo.setBounds(left, top, left + _logowidth, top + _logoheight);
            _logo.draw(canvas);
        }
        catch (Throwable ex)
        {

        }
    }

    public void hideSystemUIOnThouch( boolean hide )
    {
        _hideSystemUIOnTouch = hide;
    }

    @Override
    public void postRedraw()
    {
        postInvalidate();
    }

    @Override
    public void onSongSelected( int index )
    {
        TabSelectActivity ta = activity();
        if( ta == null )return;
        SongsList.SongItem item = _songsList.getItem(index);
        if( item == null )return;
        String path = item._path;
        if( path == null )return;
        ta.openTab(path);
    }

    @Override
    public void redraw()
    {
        postInvalidate();
    }

    @Override
    public void onClick(int id)
    {
        if( id == NEW_BTN )
        {
            newTab();
            return;
        }
        if( id == SERVER_BTN )
        {
            startServer();
            return;
        }
        if( id == MENU_BTN )
        {
            showMenu();
            return;
        }
    }

    private void startServer()
    {
        try
        {
            TabSelectActivity ta = activity();
            if( ta == null)return;
            ta.goToServer();
        }
        catch(Throwable ex)
        {

        }
    }

    public void newTab()
    {
        try
        {
            TabSelectActivity ta = activity();
            if( ta == null)return;
            ta.newTab();
        }
        catch(Throwable ex)
        {

        }
    }

    @Override
    public void showPopupMenu( int x, int y )
    {
        try
        {
            getDrawingRect(_drawRect);

            int ix = _drawRect.right - _songsList._bounds.right;
            x += ix;
            ix = _drawRect.bottom - _songsList._bounds.bottom;
            y += ix;

            activity().showPopupMenu(x, y);
        }
        catch(Throwable ex)
        {

        }
    }

    public String getSelectedItemPath()
    {
        return _songsList.getSelectedItemPath();
    }

    public String getSelectedItemSongTitle()
    {
        return _songsList.getSelectedItemSongTitle();
    }

    public int  getSongsCount()
    {
        return _songsList.getItemsCount();
    }

    public String getSelectedItemSongArtist()
    {
        return _songsList.getSelectedItemSongArtist();
    }

    public void loadSongs( Context context )
    {
        if( _songsList == null )return;
        if( context == null )return;

        _songsList.loadSongs( context );
    }


    /**
     * Only an ACTION_DOWN outside the menu closes it and reports the event as used; moves and ups
     * pass through.
     */
    protected boolean hideMenuIfNeeded( MotionEvent event )
    {
        if( _menuVisible == false )return false;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            int x = (int)event.getX();
            int y = (int)event.getY();

            if( _menu.isPointInside(x, y) == false )
            {
                hideMenu();
                return true;
            }
        }

        return false;
    }

    /**
     * The buy item is shown only when the activity's product info is not pro.
     */
    public void prepareMenu()
    {
        try
        {
            if( _menu == null )return;

            if( activity()._productInfo._isPro == false )
            {
                _menu.makeItemVisible(MENU_BUY, true);
            }
            else
            {
                _menu.makeItemVisible(MENU_BUY, false);
            }
        }
        catch( Throwable ex )
        {
            ex.printStackTrace();
        }
    }

    private void loadMenu( Context context )
    {
        try
        {
            _menu.init(context);
            _menu.clearList();
            _menu.addItem("设置", MENU_SETTINGS);
            _menu.addItem("下载曲谱", MENU_SERVER);
            _menu.addItem("关于", MENU_ABOUT);
            _menu.addItem("隐私协议", MENU_TERMS);
            _menu.addItem("意见反馈", MENU_MORE);
        }
        catch( Throwable ex )
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onMenuItemSelected( int id )
    {
        try
        {
            hideMenu();
            System.gc();

            switch( id )
            {
                case MENU_BUY:
                    activity().goPro();
                    break;
                case MENU_ABOUT:
                    activity().showAbout();
                    break;
                case MENU_SERVER:
                    activity().goToServer();
                    break;
                case MENU_TERMS:
                    activity().goToTerms();
                    break;
                case MENU_MORE:
                    activity().goToBialaMusic();
                    break;
                case MENU_SETTINGS:
                    activity().showSettings();
                    break;
            }
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the menu visible, updates the buy item, posts a redraw and asks the activity for
     * prices.
     */
    public void showMenu()
    {
        try
        {
            _menuVisible = true;
            prepareMenu();
            postInvalidate();
            activity().getPrices();
        }
        catch (Throwable ex)
        {

        }
    }

    public void hideMenu()
    {
        try
        {
            _menuVisible = false;
            postInvalidate();
        }
        catch (Throwable ex)
        {

        }
    }

}
