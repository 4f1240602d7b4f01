package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TunningButton extends TabsButton
{
    protected TunningButton( int id )
    {
        super(id);

        _drawSelection = true;
        _text = "tunning";
    }

    protected int _tunning = 0;
    public void setTunning( int tunning )
    {
        _tunning = tunning;
        switch( _tunning )
        {
            case 1:
                _text2 = "dropped D";
                break;
            case 2:
                _text2 = "baritone";
                break;
            case 3:
                _text2 = "down 1/2";
                break;
            case 4:
                _text2 = "open G";
                break;
            case 5:
                _text2 = "open D";
                break;
            case 6:
                _text2 = "open A";
                break;
            case 7:
                _text2 = "dropped B";
                break;
            case 8:
                _text2 = "dropped A";
                break;
            case 9:
                _text2 = "standard";
                break;
            case 10:
                _text2 = "dropped D";
                break;
            case 11:
                _text2 = "down 1/2";
                break;
            case 12:
                _text2 = "dropped A#";
                break;
            case 13:
                _text2 = "dropped DG";
                break;
            case 14:
                _text2 = "dropped C";
                break;
            case 15:
                _text2 = "standard";
                break;
            case 16:
                _text2 = "baritone";
                break;
            case 17:
                _text2 = "D tuning";
                break;
            case 18:
                _text2 = "drop C#";
                break;
            case 19:
                _text2 = "open E";
                break;
            case 20:
                _text2 = "D tuning";
                break;
            case 21:
                _text2 = "open G";
                break;
            case 22:
                _text2 = "double C";
                break;
            case 23:
                _text2 = "open C";
                break;
            case 24:
                _text2 = "low G";
                break;
            case 25:
                _text2 = "DABEAB";
                break;
            case 26:
                _text2 = "DADGAD";
                break;
            default:
                _text2 = "standard";
                break;
        }
    }

    protected Rect _tRect = new Rect();
    protected String _text2 = null;
    @Override
    protected void drawFace( Canvas canvas )
    {
        try
        {
            int len = _text.length();
            if( len <= 0 )return;

            _tpaint.setColor(_color);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

            _tpaint.getTextBounds( _text, 0, len, _textRect );
            int rrecth = _rect.height();
            int th = _textRect.height();

            _r.top = _rect.top -  _scrollY;
            _r.bottom = _rect.bottom - _scrollY;
            _r.left = _rect.left;
            _r.right = _rect.right;

            int rw = _r.width();

            int x = _r.left;
            int y = _r.top + th;
            canvas.drawText(_text, x, y, _tpaint);

            // second line shows the tuning name
            _tpaint.getTextBounds( _text2, 0, _text2.length(), _textRect );
            y = _r.top + th + th;
            canvas.drawText(_text2, x, y, _tpaint);

            _textPosX = _r.left;
            _textEndPosX = x + _textRect.width() + _r.width()/20;
        }
        catch (Throwable ex)
        {

        }
    }
}
