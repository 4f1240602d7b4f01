/*
 * Draws a tabs button in two lines: a fixed label, and the name of the current tuning below it.
 * setTunning turns a Song tuning constant into a short label. drawFace draws both lines at the
 * button's left edge, moved by the inherited vertical scroll offset, and then records where the
 * text starts and ends.
 */
package com.solvalin.gtcompose;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalin.gtcompose.tabs.Song;

public class TunningButton extends TabsButton
{
    protected TunningButton( int id )
    {
        super(id);

        // Turns on the inherited selection drawing; the first line is fixed here, while the second
        // line comes from setTunning.
        _drawSelection = true;
        _text = "tunning";
    }

    protected int _tunning = Song.TUNNING_STANDARD;
    /**
     * Stores the constant and picks the second-line label. Several constants share a label, such
     * as guitar and bass dropped D, and any value without a case, including TUNNING_STANDARD,
     * shows standard. Call this before the button is drawn, because _text2 starts null.
     */
    public void setTunning( int tunning )
    {
        _tunning = tunning;
        switch( _tunning )
        {
            case Song.TUNNING_DROPPED_D:
                _text2 = "dropped D";
                break;
            case Song.TUNNING_BARITONE:
                _text2 = "baritone";
                break;
            case Song.TUNNING_DOWN_HALF:
                _text2 = "down 1/2";
                break;
            case Song.TUNNING_OPEN_G:
                _text2 = "open G";
                break;
            case Song.TUNNING_OPEN_D:
                _text2 = "open D";
                break;
            case Song.TUNNING_OPEN_A:
                _text2 = "open A";
                break;
            case Song.TUNNING_DROPPED_B:
                _text2 = "dropped B";
                break;
            case Song.TUNNING_DROPPED_A:
                _text2 = "dropped A";
                break;
            case Song.TUNNING_STANDARD_BASS:
                _text2 = "standard";
                break;
            case Song.TUNNING_DROPPED_D_BASS:
                _text2 = "dropped D";
                break;
            case Song.TUNNING_DOWN_HALF_BASS:
                _text2 = "down 1/2";
                break;
            case Song.TUNNING_DROPPED_A_DIEZ:
                _text2 = "dropped A#";
                break;
            case Song.TUNNING_DROPPED_DG:
                _text2 = "dropped DG";
                break;
            case Song.TUNNING_DROPPED_C:
                _text2 = "dropped C";
                break;
            case Song.TUNNING_STANDARD_UKE:
                _text2 = "standard";
                break;
            case Song.TUNNING_BARITONE_UKE:
                _text2 = "baritone";
                break;
            case Song.TUNNING_D_UKE:
                _text2 = "D tuning";
                break;
            case Song.TUNNING_DROPPED_C_DIEZ:
                _text2 = "drop C#";
                break;
            case Song.TUNNING_OPEN_E:
                _text2 = "open E";
                break;
            case Song.TUNNING_DOWN_ONE:
                _text2 = "D tuning";
                break;
            case Song.TUNNING_OPEN_G_BANJO:
                _text2 = "open G";
                break;
            case Song.TUNNING_DOUBLE_C_BANJO:
                _text2 = "double C";
                break;
            case Song.TUNNING_OPEN_C:
                _text2 = "open C";
                break;
            case Song.TUNNING_LOWG_UKE:
                _text2 = "low G";
                break;
            case Song.TUNNING_PORTO:
                _text2 = "DABEAB";
                break;
            case Song.TUNNING_DADGAD:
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
        // Any exception while drawing is swallowed, so the frame simply goes without the rest of
        // the text.
        try
        {
            int len = _text.length();
            // An empty first line skips both lines and leaves the recorded text positions
            // unchanged.
            if( len <= 0 )return;

            _tpaint.setColor(_color);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

            _tpaint.getTextBounds( _text, 0, len, _textRect );
            int rrecth = _rect.height();
            int th = _textRect.height();

            // Only the vertical position follows the scroll offset; the left and right edges are
            // copied as they are.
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
            // The second baseline sits two first-line heights below the top, so the spacing comes
            // from _text, not _text2; with top 100 and height 14 the baselines fall at 114 and
            // 128.
            y = _r.top + th + th;
            canvas.drawText(_text2, x, y, _tpaint);

            _textPosX = _r.left;
            // _textRect now holds the bounds of _text2, so the end is the left edge plus the
            // tuning label's width plus a twentieth of the button width; left 10, label 60 and
            // width 200 give 80.
            _textEndPosX = x + _textRect.width() + _r.width()/20;
        }
        catch (Throwable ex)
        {

        }
    }
}
