/*
 * A tabs button that shows a tempo as a note glyph followed by " = " and the BPM. drawFace
 * rebuilds _text from _bpm on every draw, so setBPM takes effect at the next redraw. Selection
 * drawing is on, and the touch and highlight span runs from the left edge past the text, so it
 * also covers the glyph.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TempoButton extends TabsButton {

    protected int _bpm = 120;
    protected Rect _tRect = new Rect();

    protected TempoButton(int id) {
        super(id);
        _drawSelection = true;
    }

    public void setBPM(int bpm) {
        _bpm = bpm;
    }


    @Override
    protected void drawFace(Canvas canvas) {
        try {
            _text = " = " + _bpm;

            int len = _text.length();
            if(len <= 0)
                return;
            _tpaint.setColor(_color);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

            _tpaint.getTextBounds(_text, 0, len, _textRect);

            int height = _rect.height();
            int diff = (height - _textRect.height()) / 2;

            _r.top = _rect.top - _scrollY;
            _r.bottom = _rect.bottom - _scrollY;
            _r.left = _rect.left;
            _r.right = _rect.right;

            // The text starts one rect-height right of the left edge, leaving a square area for
            // the note glyph.
            int x = _r.left + height;
            int y = _r.bottom - diff;

            canvas.drawText(_text, x, y, _tpaint);

            _textPosX = _r.left;
            // The span begins at the rect's left edge, so taps on the glyph count, and ends past
            // the text by a twentieth of the width.
            _textEndPosX = x + _textRect.width() + _r.width() / 20;


            // note stem
            int noteX = _r.left + height / 2;
            canvas.drawLine(noteX, _r.top + diff, noteX, _r.bottom - diff, _tpaint);

            int nLen = height / 5;

            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The note body sits left of the stem, nLen wide, from twice the vertical margin above
            // the bottom down to the bottom.
            _tRect.set(noteX - nLen, _r.bottom - diff * 2, noteX, _r.bottom);
            TabsView.drawNoteBody(canvas, _tpaint, _tRect);
        }
        catch(Throwable ex) {

        }
    }
}
