/*
 * A push button drawn in scrolled coordinates whose touch area is limited to the span of its text.
 * draw() stores the scroll offset, then drawBack() fills the rect and, if enabled, highlights the
 * text span. After that, drawFace() centres the optional prefix plus the text and records that
 * span in _textPosX and _textEndPosX. Because drawBack runs before drawFace, the highlight uses
 * the span from the previous frame. acceptTouch() rejects touches outside that span, and
 * setText/setStartText keep _allText as the prefix and text joined.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TabsButton extends PushBtn {
    protected int _scrollY = 0;
    protected Rect _r = new Rect();
    protected String _startText = null;
    protected String _allText = "";
    protected float _textSize = 12.0f;
    protected int _textPosX = 0;
    protected int _textEndPosX = 0;
    protected boolean _drawSelection = false;

    protected TabsButton(int id) {
        super(id);
        _staysOff = true;
        _color = 0xFF210900;
        _colorFill = 0XFFDDDFDE;
        _selectColor = 0XFFF3B848;
        _activeColor = 0XFF7E9AAC;
    }

    public void setColor(int color) {
        _color = color;
    }
    public void setBackColor(int color) {
        _colorFill = color;
    }

    public void draw(Canvas canvas, int scrollY) {
        try {
            _scrollY = scrollY;
            // The button lies wholly above the visible area once scrolled, so nothing is drawn.
            if(_rect.bottom - _scrollY < 0)
                return;

            int canvasState = canvas.save();
            drawBack(canvas);
            drawFace(canvas);
            canvas.restoreToCount(canvasState);

        }
        catch(Throwable ex) {

        }
    }

    @Override
    protected void drawBack(Canvas canvas) {
        try {
            if(_rect.bottom - _scrollY < 0)
                return;

            // _tpaint is shared by both draw steps, so the stroke width is restored on both exit
            // paths.
            float oldStroke = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth(1.0f);

            _tpaint.setColor(_colorFill);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

            _r.top = _rect.top - _scrollY;
            _r.bottom = _rect.bottom - _scrollY;
            _r.left = _rect.left;
            _r.right = _rect.right;

            canvas.drawRect(_r, _tpaint);


            if(!_drawSelection) {
                _tpaint.setStrokeWidth(oldStroke);
                return;
            }
            // Only when _state is 1 or 2 is the highlight painted, over the text's x range
            // recorded by the last drawFace, at full rect height.
            if(_state == 2 || _state == 1) {
                _tpaint.setColor(_selectColor);
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

                _r.left = _textPosX;
                _r.right = _textEndPosX;
                canvas.drawRect(_r, _tpaint);
            }

            _tpaint.setStrokeWidth(oldStroke);

        }
        catch(Throwable ex) {

        }
    }

    @Override
    protected void drawFace(Canvas canvas) {
        try {
            if(_text == null)
                return;
            int len = _text.length();
            if(len <= 0)
                return;
            if(_rect.bottom - _scrollY < 0)
                return;

            _tpaint.setColor(_color);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

            _tpaint.getTextBounds(_text, 0, len, _textRect);
            int tw = _textRect.width();
            int th = _textRect.height();
            int offset = 0;

            // With a prefix, the whole string is measured and centred. The prefix width is taken
            // as the difference, so all text 80 wide and _text 50 wide gives offset 30, and _text
            // starts 30 right of the prefix.
            if(_startText != null) {
                int len2 = _allText.length();
                _tpaint.getTextBounds(_allText, 0, len2, _textRect);
                int tw2 = _textRect.width();
                th = _textRect.height();
                offset = tw2 - tw;
                tw = tw2;
            }

            _r.top = _rect.top - _scrollY;
            _r.bottom = _rect.bottom - _scrollY;
            _r.left = _rect.left;
            _r.right = _rect.right;
            int w = _r.width();
            int x = _r.left + (w - tw) / 2;
            // The baseline sits half the spare height above the bottom. For example, a rect 40
            // high with text 20 high puts it 10 above the bottom.
            int y = _r.bottom - (_r.height() - th) / 2;

            if(_startText != null) {
                canvas.drawText(_startText, x, y, _tpaint);
                x += offset;
            }

            _textPosX = x;
            // _textRect holds the width of _allText when there is a prefix, so subtracting offset
            // leaves the width of _text, plus a margin of w/15. For example, 80-30 plus 150/15
            // puts the end at x+60.
            _textEndPosX = _textPosX + _textRect.width() - offset + w / 15;

            canvas.drawText(_text, x, y, _tpaint);
        }
        catch(Throwable ex) {

        }
    }

    /**
     * Until drawFace has run, both span ends are 0, so only x equal to 0 inside the rect is
     * accepted.
     */
    @Override
    protected boolean acceptTouch(int x, int y) {
        if(_rect.contains(x, y) == false)
            return false;
        if(x < _textPosX)
            return false;
        if(x > _textEndPosX)
            return false;
        return true;
    }

    public void setStartText(String text) {
        _startText = text;
        initAllText();
    }
    @Override
    protected void setText(String text) {
        _text = text;
        initAllText();
    }

    /**
     * A null prefix or null text leaves _allText as the other part alone, and it is null when both
     * are null.
     */
    protected void initAllText() {
        if(_startText == null) {
            _allText = _text;
            return;
        }

        if(_text == null) {
            _allText = _startText;
            return;
        }

        _allText = _startText + _text;
    }

    @Override
    protected void setBounds(Rect r) {
        // The text size follows the height, for example a rect 36 high gives 36/1.8 = 20.
        _rect.set(r);

        //auto size
        _textSize = _rect.height() / 1.8f;
        _tpaint.setTextSize(_textSize);
    }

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
