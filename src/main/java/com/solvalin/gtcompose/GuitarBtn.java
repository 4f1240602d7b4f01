/*
 * Draws a push button as a filled row with centered text, shifted up by the scroll position passed
 * to draw. drawFace records the horizontal span of the drawn text. drawBack uses that span for the
 * selection highlight, and acceptTouch uses it to limit hits to the text area. Because draw calls
 * drawBack before drawFace, the highlight uses the span from the previous draw, and the span
 * fields start at zero.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GuitarBtn extends PushBtn {

    protected int _scrollY = 0;
    protected Rect _r = new Rect();
    protected float _textSize = 12.0f;
    protected int _textPosX = 0;
    protected int _textEndPosX = 0;
    protected boolean _drawSelection = true;


    /**
     * Sets _staysOff and the default text, fill, selection and active colors inherited from
     * PushBtn.
     */
    protected GuitarBtn(int id) {
        super(id);
        _staysOff = true;
        _color = 0xff210900;
        _colorFill = 0xffdddfde;
        _selectColor = 0xfff3b848;
        _activeColor = 0xff7e9aac;
    }

    public void setColor(int c) {
        _color = c;
    }

    public void setBackColor(int c) {
        _colorFill = c;
    }

    /**
     * Stores posY as the scroll offset for both drawing passes and skips the button once its
     * bottom is above the view. For example, bottom 100 with posY 120 gives -20, so nothing is
     * drawn.
     */
    public void draw(Canvas canvas, int posY) {

        try {
            _scrollY = posY;
            if( (_rect.bottom-_scrollY)<0)
               return;

            // Save and restore bracket both passes, so canvas state changed while drawing this
            // button does not carry over.
            int saveCount = canvas.save();

            drawBack(canvas);
            drawFace(canvas);

            canvas.restoreToCount(saveCount);
        }
        catch (Throwable ex) {

        }
    }


    @Override
    protected void drawBack(Canvas canvas) {
        try {
            if( (_rect.bottom-_scrollY)<0)
                return;

            // The stroke width is saved and put back on every exit path because _tpaint is also
            // used by drawFace.
            float sty = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth(1);

            _tpaint.setColor(_colorFill);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            _r.top = _rect.top - _scrollY;
            _r.bottom = _rect.bottom - _scrollY;
            _r.left = _rect.left;
            _r.right = _rect.right;
            canvas.drawRect(_r, _tpaint);

            if (!_drawSelection) {
                _tpaint.setStrokeWidth(sty);
                return;
            }

            // The highlight is drawn only when _state is 1 or 2. It covers the recorded text span
            // instead of the full width.
            if (_state == 2 || _state == 1) {
                _tpaint.setColor(_selectColor);
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
                _r.left = _textPosX;
                _r.right = _textEndPosX;

                canvas.drawRect(_r, _tpaint);
            }

            _tpaint.setStrokeWidth(sty);

        } catch (Throwable ex) {

        }
    }

    @Override
    protected void drawFace(Canvas canvas) {
        try {
            if (_text == null) return;
            int sz = _text.length();
            if (sz <= 0) return;

            if( (_rect.bottom-_scrollY)<0)
                return;

            _tpaint.setColor(_color);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            _tpaint.getTextBounds(_text, 0, sz, _textRect);
            int tw = _textRect.width();
            int th = _textRect.height();

            _r.top = _rect.top - _scrollY;
            _r.bottom = _rect.bottom - _scrollY;

            _r.left = _rect.left;
            _r.right = _rect.right;

            int spx = _r.width();
            int py = _r.height();

            // x centers the text horizontally. y is the baseline placed so the text-bounds height
            // sits centered vertically. For example, a row height of 40 and a text height of 20
            // give y = bottom - 10.
            int x = _r.left + (spx - tw) / 2;
            int y = _r.bottom - (py - th) / 2;

            _textPosX = x;
            // The span extends past the text by one fifteenth of the row width. For example, a
            // width of 300 adds 20 pixels of highlight and touch area.
            _textEndPosX = _textPosX + tw + spx / 15;

            canvas.drawText(_text, x, y, _tpaint);

        } catch (Throwable ix) {

        }
    }


    /**
     * A hit must fall inside _rect and horizontally within _textPosX to _textEndPosX, both ends
     * inclusive.
     */
    @Override
    protected boolean acceptTouch(int x, int y) {
        if (!_rect.contains(x, y)) return false;
        if(x<_textPosX)return false;
        return x<=_textEndPosX;
    }

    @Override
    protected void setText(String text) {
        _text = text;
    }

    @Override
    protected void setBounds(Rect r) {
        _rect.set(r);
        // The text size follows the row height. For example, a rect 36 pixels high gives a size of
        // 20.
        _textSize = _rect.height() / 1.8f;
        _tpaint.setTextSize(_textSize);
    }

    /**
     * Returns the x position where the text starts, as recorded by the last drawFace.
     */
    public int getTextScreenPosX() {
        return _textPosX;
    }

    public int getTop() {
        return _rect.top;
    }

    public int getBottom() {
        return _rect.bottom;
    }

    public int getLeft() {
        return _rect.left;
    }

    public int getRight() {
        return _rect.right;
    }

    public float getTextSize() {
        return _textSize;
    }

    public String getTextToEdit() {
        return _text;
    }

}
