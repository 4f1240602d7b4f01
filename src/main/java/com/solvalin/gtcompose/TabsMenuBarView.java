/*
 * A view that hosts a MenuBar and acts as its listener. The menu is sized to the view's drawing
 * rect on every size change, drawn in onDraw, and gets first claim on touches. Selected menu ids
 * are mapped to methods of the GuitarTabsActivity, which is held through a WeakReference and may
 * therefore be null. clear() detaches the view as listener, and almost every callback swallows
 * exceptions so menu failures never reach the view system.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class TabsMenuBarView  extends View implements MenuBar.MenuBarListener {
    private Rect _drawRect = new Rect();
    private MenuBar _menu = new MenuBar();
    private WeakReference<GuitarTabsActivity> _activity = null;

    public TabsMenuBarView(Context context) {
        super(context);
        // All three constructors set a software layer and then wire up the menu in the same way.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        set(context);
    }
    public TabsMenuBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        set(context);
    }
    public TabsMenuBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        set(context);
    }

    private void set(Context context) {
        _menu.setListener(this);
        _menu.set(context);
    }
    public void clear() {
        try {
            _menu.setListener(null);
        }
        catch(Throwable ex) {

        }
    }
    public void setActivity(GuitarTabsActivity activity) {
        // The view does not keep the activity reachable. activity() returns null when it was never
        // set or has been collected, and callers check for that.
        _activity = new WeakReference<GuitarTabsActivity>(activity);
    }
    public GuitarTabsActivity activity() {
        if(_activity == null)
            return null;
        return _activity.get();
    }

    @Override
    protected void onSizeChanged(int w,int h,int oldW,int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        setControlsBounds();
    }
    protected void setControlsBounds() {
        try {
            this.getDrawingRect(_drawRect);
            _menu.setBounds(_drawRect);
        }
        catch(Throwable ex) {

        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            _menu.draw(canvas);
        }
        catch(Throwable ex) {

        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // When the menu does not consume the event, or handling it throws, the default View
            // handling runs.
            if(_menu.handleTouchEvent(event))
                return true;

            return super.onTouchEvent(event);
        }
        catch(Throwable ex) {

        }
        return super.onTouchEvent(event);
    }
    @Override
    public void doredraw() {
        // postInvalidate queues a redraw and may be called from threads other than the UI thread.
        postInvalidate();
    }
    @Override
    public void onSelectMenuItemClick(int id) {
        GuitarTabsActivity a = activity();
        if(a == null)
            return;
        // Each action has its own try block, so a failure in an activity method is dropped rather
        // than passed back to the MenuBar. Ids with no case are ignored.
        switch(id) {
            case MenuBar.MENU_BACK:
                try {
                    a.onMenuBack();
                }
                catch(Throwable ex) {

                }
                break;
            case MenuBar.MENU_SAVE:
                try {
                    a.onMenuSave();
                }
                catch(Throwable ex) {

                }
                break;
            case MenuBar.MENU_MORE:
                try {
                    a.goToBialaMusic();
                }
                catch(Throwable ex) {

                }
                break;
            // The literal id 11 is routed to goPro.
            case 11:
                try {
                    a.goPro();
                }
                catch(Throwable ex) {

                }
                break;
            case MenuBar.MENU_EXPORT_PDF:
                try {
                    a.onMenuPDF();
                }
                catch(Throwable ex) {

                }
                break;
            case MenuBar.MENU_EXPORT_MIDI:
                try {
                    a.onMenuMIDI();
                }
                catch(Throwable ex) {

                }
                break;
            case MenuBar.MENU_SETTINGS:
                try {
                    a.onMenuSettings();
                }
                catch(Throwable ex) {

                }
                break;
            case MenuBar.MENU_ABOUT:
                try {
                   a.onMenuAbout();
                }
                catch(Throwable ex) {

                }
                break;
        }
    }
    @Override
    public void showMenu(float x,float y) {
        try {
            GuitarTabsActivity a = activity();
            if(a == null)
                return;
            // Besides toggling the menu on the tabs view, opening it also calls getPrices on the
            // activity.
            a.tabsView().toggleMenu();
            a.getPrices();

        }
        catch(Throwable ex) {

        }
    }
    @Override
    public void hideMenu(MotionEvent event) {
        try {
            // A null activity here throws, and that is absorbed by the catch, so nothing happens.
            activity().tabsView().hideMenuIfNeeded(event);
        }
        catch(Throwable ex) {

        }
    }

    @Override
    public int getMenuIDByListIndex(int listIdx) {
        if(listIdx < 0)
            return MenuBar.MENU_NONE;
        return MenuBar.MENU_NONE;
    }
}
