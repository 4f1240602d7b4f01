/*
 * Renders a song of takts, base notes and cvants as scrolling rows of string lines, and lets the
 * user edit that song in place. The rows carry tuning letters, fret values, stems, batons, ties,
 * bends, slides, vibrato and pm marks, under editable header buttons, a play button and an overlay
 * menu. onDraw paints the background, the header and then drawSong, which calls drawRow only for
 * rows that overlap the visible band. Touches pass through onTouchEvent to the menu, the play
 * button and handleTouchEventScroll, whose taps reach hit and hitMetrics to set _selection or open
 * dialogs. Editing callbacks first call activateSelection to copy _selection into the song's
 * active cursor, wrap the change in a _cmdManager startAction/endAction pair, and then call
 * reloadSelection to copy the cursor back. Layout sizes come from init, resetWidths and
 * initStringsCount, and initScroll must run again after any change in takt count or row height.
 */
package com.solvalin.gtcompose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.solvalin.gtcompose.tabs.BaseNote;
import com.solvalin.gtcompose.tabs.Cvant;
import com.solvalin.gtcompose.tabs.Song;
import com.solvalin.gtcompose.tabs.Takt;
import com.solvalin.gtcompose.theme.Themes;
import com.solvalin.gtcompose.undoredo.Command;
import com.solvalin.gtcompose.undoredo.CommandsManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives callbacks from the push buttons, from the sound player's stop and selection-play
 * notifications, from the keyboard keys, from the BPM and metrics dialogs and from the menu, so
 * many overridden methods below are entry points called by those components.
 */
public class TabsView extends View implements PushBtn.ButtonListener, SoundPlayer.StopListener, SoundPlayer.SelectionPlayListener, Keyboard.KeyListener, BPMDialog.BPMDlgResultListener, MetricsDialog.MetricsDlgResultListener, Menu.IRedraw {

    /**
     * Button ids handed to the play button and the header buttons. onClick switches on them, and
     * _editedButton holds one of the three text ids or BTN_NONE.
     */
    public static final int PLAY_BTN = 1;
    public static final int BTN_NONE = -1;
    public static final int BTN_TITLE = 2;
    public static final int BTN_ARTIST = 3;
    public static final int BTN_TABAUTHOR = 4;
    public static final int BTN_TEMPO = 5;
    public static final int BTN_GUITAR_BASS = 6;
    // 音符符头绘制用的椭圆
    private static RectF _oval = new RectF();
    // 定义 Activity 弱引用对象，用于更新 UI
    protected WeakReference<GuitarTabsActivity> _activity = null;
    // 绘制区域的矩形对象，定义了本视图在屏幕上的可绘制区域
    protected Rect _drawRect = new Rect();
    // 用于绘制基本图形的画笔对象
    protected Paint _paint = new Paint();
    // 用于绘制文本的文本画笔对象
    protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // 用于绘制小节文本的文本画笔对象
    protected TextPaint _taktPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // 临时矩形对象，用于多种绘制操作
    protected Rect _tmpRect = new Rect();
    // 文本矩形对象，用于测量和定位文本
    protected Rect _textRect = new Rect();
    // 圆弧矩形对象，用于连音线等弧形绘制
    protected RectF _tieOval = new RectF();
    // 歌曲对象，包含完整的乐谱数据结构
    protected Song _song = new Song();
    // 水平方向边距（像素）
    protected int _marginX = 2;
    // 垂直方向边距（像素）
    protected int _marginY = 2;
    // 歌曲头部区域高度，标题、艺术家等信息所占用的空间（像素）
    protected int _songHeaderY = 0;
    // 小节高度，代表每行小节所占用的垂直空间（像素）
    protected int _taktHeight = 30;
    // 小节宽度，单个小节所占用的水平空间（像素）
    protected int _taktWidth = 10;
    // 小节起始缩进距离，小节内第一个音符的左侧起始位置
    protected int _taktStart = 1;
    // 小节结束缩进距离，小节内最后一个音符的右侧结束位置
    protected int _taktEnd = 1;
    // 弦高，相邻琴弦之间的垂直间距（像素）
    protected int _stringHeight = 5;
    // 小节之间的垂直间距（像素）
    protected int _space = 10;
    // 文本字体大小（像素）
    protected float _textSize = 12.0f;
    // 屏幕缩放比例，基于屏幕像素密度
    protected float _scale = 1.0f;
    // 当前垂直滚动位置（像素）
    protected int _scrollY = 0;
    // 最大垂直滚动位置（像素）
    protected int _maxScrollY = 0;
    // 速度追踪器，跟踪触摸滑动操作的速度
    protected VelocityTracker _velocityTracker = null;
    // 滚动器，处理惯性滚动效果
    protected Scroller _scroller = null;
    // 标记是否正在执行滚动操作
    protected boolean _isScrolling = false;
    // 最小滚动距离阈值，用于判定触摸是否触发滚动
    protected int _scrollDelta = 20;
    // 开始滚动时的垂直位置（像素）
    protected int _startScrollY = 0;
    // 最大滚动速度限制（像素/秒）
    protected float _maxVelocity = 10.0f;
    // 当前滚动速度（像素/秒）
    protected int _velocity = 0;
    // 上一次触摸点的X坐标
    protected int _oldX = 0;
    // 上一次触摸点的Y坐标
    protected int _oldY = 0;
    // 标记当前触摸是否已选中某个元素
    protected boolean _isSelected = false;
    // 当前活跃的指针ID，用于处理多点触控
    protected int _activePointerId = 0;
    private long _startTime = 0;
    private int _startScroll = 0;
    // 滚动计时器，用于更新滚动位置的异步任务
    private Timer _timer = null;
    // a touch that stopped a running fling
    private boolean _flingStopped = false;
    // 标记是否在一行显示两个小节
    protected boolean _twoTaktsPerRow = false;
    // 小节的最小宽度，用于计算是否需要在一行显示两个小节
    protected int _minTaktWidth = 300;
    // 文本高度（像素）
    protected int _textHeight = 0;
    // 标记是否需要绘制小节拍号
    protected boolean _mustDrawTaktMetric = false;
    // 最后一个绘制的拍号，用于避免重复绘制
    protected int _lastDrawnMetric = -1;
    // 上一次点击的时间戳，用于检测双击事件
    protected long _lastHitTime = 0;
    // 播放按钮
    protected PushCircleBtn _playButton = new PushCircleBtn(PLAY_BTN);
    // 播放器对象
    protected Player _player = null;
    // 标记是否正在播放乐曲
    protected boolean _isPlaying = false;
    // 音频播放器
    protected SoundPlayer _soundPlayer = null;
    // 当前音符选择状态，包含小节、主拍和副拍位置
    protected Selection _selection = new Selection();
    // 保存的选择状态，用于之后恢复
    protected Selection _selectionSave = new Selection();
    // 退格键行为标记，用于控制退格键的特殊行为
    protected boolean _backspaceBahave = false;
    // 标题按钮
    protected TabsButton _btnTitle = new TabsButton(BTN_TITLE);
    // 艺术家按钮
    protected TabsButton _btnArtist = new TabsButton(BTN_ARTIST);
    // 吉他谱作者按钮
    protected TabsButton _btnTabAuthor = new TabsButton(BTN_TABAUTHOR);
    // 速度按钮，用于设置BPM
    protected TempoButton _btnTempo = new TempoButton(BTN_TEMPO);
    // 吉他/贝司切换按钮
    protected GuitarBtn _btnGuitar = new GuitarBtn(BTN_GUITAR_BASS);
    // 是否在触摸时隐藏系统UI
    protected boolean _hideSystemUIOnTouch = false;
    /**
     * Id of the header button whose text is being edited through the activity's hidden text field.
     * onClick sets it, and while it is not BTN_NONE the next touch down inside the view commits
     * the text and resets it.
     */
    private int _editedButton = BTN_NONE;
    /**
     * Index of the takt whose metric strip was touched, or -1. hitMetrics and hit set it,
     * MetricsSelected and changeMetrics use it to find the takt the metrics dialog edits, and a
     * drag clears it.
     */
    private int _selectedMetricsTakt = -1;
    /**
     * True only while a finger rests on a metric strip, so that drawRow paints the highlight from
     * drawMetricSelection. It is cleared when a drag starts and on touch up and cancel.
     */
    private boolean _drawMetricsSelection = false;
    /**
     * Clipboard for onCopyBar and onPasteBar. Each copy clears and refills this same takt instead
     * of replacing the object.
     */
    private Takt _savedTakt = new Takt(Takt.METRIC_44);
    /**
     * Becomes true on the first onCopyBar. onPasteBar refuses to paste until then.
     */
    private boolean _bBarClipboardOn = false;
    /**
     * Mirrors whether the keyboard is shown, as reported through setKeyboardOn and setKeyboardOff.
     * A touch down in the view stops playback only while this is true.
     */
    private boolean _bKeyboardOn = false;
    /**
     * Scratch path shared with the static curve and bend helpers. Each helper resets it before and
     * after use.
     */
    private Path _path = new Path();
    /**
     * Records undo and redo steps. Each edit calls startAction before changing _song and then
     * either endAction or cancelAction.
     */
    private CommandsManager _cmdManager = new CommandsManager();
    /**
     * Set by hitMetrics when a touch down lands left of the staff in the first row. hit opens the
     * tuning list only when the flag is still set at touch up.
     */
    private boolean _tunningHit = false;
    /**
     * Screen height in pixels from the display metrics. init and initScroll use it as the unit for
     * the fling speed limit.
     */
    private int _screenHeight = 100;
    // 背景颜色
    protected int _backColor = 0xFFDDDFDE;
    // 播放选择颜色
    protected int _playSelectionColor = 0xFF9BABBF;
    // 文本颜色
    protected int _textColor = 0xFF210900;
    // 小节索引颜色
    protected int _taktIndexColor = 0xFF7E9AAC;
    // 调音文本颜色
    protected int _tunningTextColor = 0xFF3B3B43;
    // 线条颜色
    protected int _lineColor = 0xFF5E5E5E;
    // 数值颜色
    protected int _valuesColor = 0xFF210900;
    // 时间颜色
    protected int _timeColor = 0xFF3B3B43;
    // 空时间颜色
    protected int _emptyTimeColor = 0xFF949086;
    // 拍号颜色
    protected int _metricColor = 0xFF949086;
    // 拍号选择颜色
    protected int _metricSelectColor = 0xFF9BABBF;
    // 按钮文本颜色
    protected int _btn_textColor = 0xFF210900;
    // 按钮文本灰色
    protected int _btn_textGreyColor = 0xFF5E5E5E;
    /**
     * Upper bound for the side of the play button, converted in init from
     * GuitarTabsActivity.MAX_CIRCLE_BTN_SIZE points.
     */
    private int _maxPlayBtnSize = 24;
    /**
     * Instrument of the current song. initStringsCount reloads it from _song, and both drawTunning
     * and the header label depend on it.
     */
    private int _instrument = Song.GUITAR;
    /**
     * Number of horizontal string lines drawn per row. It is also the multiplier for _taktHeight.
     */
    private int _stringsCount = 6;
    /**
     * First string index whose values are drawn or searched. Together with _allStringsCount it
     * bounds loops such as 3 to 6 for four strings or 1 to 6 for six.
     */
    private int _startString = 1;
    /**
     * Last string index for those loops. Nothing here reassigns it, so fewer strings are handled
     * by raising _startString instead.
     */
    private int _allStringsCount = 6;
    private boolean _canChangeInstrument = true;
    /**
     * Cached height and width of the "pm" label at the current string height. drawSong resets both
     * to -1 each frame so that the first drawPM measures again, and drawPMContinue reads the
     * cached height.
     */
    protected int _pmTextH = -1;
    protected int _pmTextW = -1;
    /**
     * Overlay menu, drawn last in onDraw while _menuVisible is true. While visible it gets touches
     * before anything else.
     */
    protected Menu _menu = new Menu(this);
    protected boolean _menuVisible = false;

    /**
     * Each constructor switches the view to a software layer before init builds the paints, the
     * sizes, the demo song and the header buttons.
     */
    public TabsView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public TabsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    /**
     * Arms a one-shot flag: the next touch down inside the view clears it and asks the activity to
     * hide the system UI.
     */
    public void hideSystemUIOnThouch(boolean bHide) {
        _hideSystemUIOnTouch = bHide;
    }

    /**
     * Stops playback on the previous player before the swap. A null player leaves _soundPlayer
     * null, which makes startPlay and stopPlay return immediately.
     */
    public void setPlayer(Player player) {
        stopPlay();
        _player = player;
        _soundPlayer = null;
        if (_player == null)
            return;
        // Registers this view for stop and selection-play callbacks, so the sound player drives
        // onStop, saveSelection, restoreSelection and setPlaySelection. freeAll removes these
        // registrations.
        _soundPlayer = _player._sound;
        _soundPlayer.setStopListener(this);
        _soundPlayer.setSelectionPLayListener(this);
    }

    /**
     * Paints from back to front, so the play button and then the menu stay above the song rows.
     * _drawRect is refreshed first because every drawing step positions itself from it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            getDrawingRect(_drawRect);
            drawBackground(canvas);
            drawHeader(canvas);
            drawSong(canvas);
            _playButton.draw(canvas);
            if (_menuVisible) {
                _menu.draw(canvas);
            }
        } catch (Throwable tr) {
        }
    }

    protected void drawBackground(Canvas canvas) {
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        _paint.setColor(_backColor);
        canvas.drawRect(_drawRect, _paint);
    }

    /**
     * Walks rows in content coordinates from _marginY + _songHeaderY, each _taktHeight + _space
     * tall, and draws a row at y - _scrollY only when it overlaps the visible band. Example: with
     * _marginY 20, _songHeaderY 100, row height 96, _scrollY 300 and height 800, row 0 spans 120
     * to 216 and is skipped. Row 1 starts at 216 and reaches 312, so it is drawn at -84. Rows
     * above the band still update the metric tracking.
     */
    protected void drawSong(Canvas canvas) {
        // 只绘制可见的行，不可见的行只跟踪拍号的变化
        if (_song == null)
            return;
        // Makes drawPM measure "pm" again, since _stringHeight may have changed since the last
        // frame.
        _pmTextH = -1;
        _pmTextW = -1;

        // Starts each frame with the metric shown on the first drawn row. For skipped rows, the
        // branch below records the metric and clears this flag instead.
        _mustDrawTaktMetric = true;
        _tpaint.setTextSize(_textSize);
        _tpaint.setColor(_textColor);
        _taktPaint.setTextSize(_textSize * 0.75f);
        _taktPaint.setColor(_taktIndexColor);
        // Height of the digit "0" at value size. drawRow uses it to centre fret values vertically
        // inside each string band.
        _tpaint.getTextBounds("0", 0, 1, _textRect);
        _textHeight = _textRect.height();
        int y = _marginY + _songHeaderY;

        int takts_count = _song.getTaktsCount();
        int scrollHeight = _drawRect.height();
        for (int i = 0; i < takts_count; ) {
            if ((y + _taktHeight + _space) > _scrollY && (y < _scrollY + scrollHeight)) {
                drawRow(canvas, y - _scrollY, i);
            } else {
                // For an off-screen row, the metric is recorded as if it had been drawn and the
                // flag is left false. As a result, once rows above were skipped, the first visible
                // row shows a time signature only when its metric differs from the row before it.
                int next_taktMetric = _song.getTakt(i).getMetric();
                if (!_mustDrawTaktMetric && next_taktMetric != _lastDrawnMetric) {
                    _mustDrawTaktMetric = true;
                }
                if (_mustDrawTaktMetric) {
                    _mustDrawTaktMetric = false;
                    _lastDrawnMetric = next_taktMetric;
                }
                // In two-per-row mode the second takt's metric is tracked the same way. A null
                // takt past the end of the song is skipped.
                if (_twoTaktsPerRow) {
                    Takt takt = _song.getTakt(i + 1);
                    if (takt != null) {
                        next_taktMetric = takt.getMetric();
                        if (next_taktMetric != _lastDrawnMetric) {
                            _mustDrawTaktMetric = true;
                        }
                        if (_mustDrawTaktMetric) {
                            _mustDrawTaktMetric = false;
                            _lastDrawnMetric = next_taktMetric;
                        }
                    }
                }
            }

            // Rows hold one or two takts, so the takt index advances by the same count that
            // drawRow consumes.
            if (_twoTaktsPerRow)
                i += 2;
            else
                i++;

            y += _taktHeight + _space;

            // Stops once the next row would start below the visible band, since no later row can
            // be visible.
            if (y > _scrollY + scrollHeight) {
                break;
            }
        }
    }

    /**
     * Puts the selection on takt 0, base note 0, cvant 0 and pushes it into the song cursor. It
     * paints the selection with the normal selection colour and stores a copy for
     * restoreSelection.
     */
    public void initNewSongSelection() {
        try {
            if (_selection == null)
                return;

            _selection.set(0, 0, 0);
            activateSelection();
            _selection._color = Themes.tabs_selectionColor;
            saveSelection();
            postInvalidate();
        } catch (Throwable tr) {

        }
    }

    /**
     * Fills the selected cell across all strings plus half a string band above and below, for a
     * row that starts at takt index. The cell's x is _marginX, plus _taktWidth for the second takt
     * of a row, plus _taktStart, plus base note index times note width, plus cvant index times
     * cvant width. Example: _taktWidth 600, _taktStart 40, _taktEnd 17 and four base notes give a
     * note width of 543 / 4 = 135. With two cvants each cell is 67 wide, so base note 2, cvant 1
     * starts at _marginX + 40 + 270 + 67.
     */
    protected void drawSelection(Canvas canvas, int y, int index) {
        if (_selection == null)
            return;
        if (_selection._visible == false)
            return;
        if (_selection._takt < index)
            return;
        if (_selection._takt > (index + 1))
            return;
        // Returns when the selection is not on this row. Its takt must be index, or index + 1 in
        // two-per-row mode.
        if (_selection.isEmpty())
            return;
        if (!_twoTaktsPerRow && _selection._takt != index)
            return;

        int x = _marginX;
        if (_selection._takt == (index + 1))
            x += _taktWidth;

        Takt takt = _song.getTakt(_selection._takt);
        if (takt == null)
            return;
        int start_w = _taktStart;
        int end_w = _taktEnd;
        int stepX = _taktWidth - (start_w + end_w);
        x += start_w;
        int baseNotesCount = takt.getBaseNotesCount();
        // Integer division: each base note gets an equal share of the width between the start and
        // end indents, and each cvant an equal share of its base note, with the remainders
        // dropped.
        int cvant_w = stepX / baseNotesCount;
        BaseNote baseNote = takt.getBaseNote(_selection._baseNote);
        if (baseNote == null)
            return;

        _paint.setColor(_selection._color);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        x += _selection._baseNote * cvant_w;
        int cvants_count = baseNote.getCvantsCount();
        cvant_w = cvant_w / cvants_count;
        x += _selection._cvant * cvant_w;
        int stringH = _stringHeight / 2;
        _textRect.set(x, y - stringH, x + cvant_w,
            y + _taktHeight + stringH);
        canvas.drawRect(_textRect, _paint);
    }

    /**
     * Draws one note letter per string left of the staff, at a smaller text size that is restored
     * afterwards. Bass, ukulele and banjo have their own methods, and any tuning without a case
     * falls into the default six letters.
     */
    protected void drawTunning(Canvas canvas, int y) {
        if (_instrument == Song.BASS) {
            drawTunningBass(canvas, y);
            return;
        } else if (_instrument == Song.UKULELE) {
            drawTunningUke(canvas, y);
            return;
        } else if (_instrument == Song.BANJO) {
            drawTunningBanjo(canvas, y);
            return;
        }
        float ts = _tpaint.getTextSize();
        int color = _tpaint.getColor();

        _tpaint.setTextSize(_textSize / 1.5f);
        _tpaint.setColor(_tunningTextColor);

        // draw 6 strings
        int base = _song.getTunning();
        String s0 = null;
        String s1 = null;
        String s2 = null;
        String s3 = null;
        String s4 = null;
        String s5 = null;
        // Each label starts one "E#" width left of the staff, so both one-letter and two-letter
        // labels fit in the margin. y moves to the middle of the first band plus half the label
        // height, so the baseline centres the text on the first line.
        int x = _marginX + _drawRect.left;
        y += _stringHeight / 2;

        // count for height and width
        _tpaint.getTextBounds("E#", 0, 2, _textRect);
        int w = _textRect.width();
        y += _textRect.height() / 2;
        x -= w;
        // draw strings tunning
        switch (base) {
            case Song.TUNNING_DROPPED_D:
                s0 = "E";
                s1 = "B";
                s2 = "G";
                s3 = "D";
                s4 = "A";
                s5 = "D";
                break;
            case Song.TUNNING_BARITONE:
                s0 = "B";
                s1 = "F#";
                s2 = "D";
                s3 = "A";
                s4 = "E";
                s5 = "B";
                break;
            case Song.TUNNING_DOWN_HALF:
                s0 = "D#";
                s1 = "A#";
                s2 = "F#";
                s3 = "C#";
                s4 = "G#";
                s5 = "D#";
                break;
            case Song.TUNNING_OPEN_G:
                s0 = "D";
                s1 = "B";
                s2 = "G";
                s3 = "D";
                s4 = "G";
                s5 = "D";
                break;
            case Song.TUNNING_OPEN_D:
                s0 = "D";
                s1 = "A";
                s2 = "F#";
                s3 = "D";
                s4 = "A";
                s5 = "D";
                break;
            case Song.TUNNING_OPEN_A:
                s0 = "E";
                s1 = "A";
                s2 = "E";
                s3 = "C#";
                s4 = "A";
                s5 = "E";
                break;
            case Song.TUNNING_DROPPED_B:
                s0 = "C#";
                s1 = "G#";
                s2 = "E";
                s3 = "B";
                s4 = "F#";
                s5 = "B";
                break;
            case Song.TUNNING_DROPPED_A:
                s0 = "B";
                s1 = "F#";
                s2 = "D";
                s3 = "A";
                s4 = "E";
                s5 = "A";
                break;
            case Song.TUNNING_DROPPED_A_DIEZ:
                s0 = "C";
                s1 = "G";
                s2 = "D#";
                s3 = "A#";
                s4 = "F";
                s5 = "A#";
                break;
            case Song.TUNNING_DROPPED_DG:
                s0 = "E";
                s1 = "B";
                s2 = "G";
                s3 = "D";
                s4 = "G";
                s5 = "D";
                break;
            case Song.TUNNING_DROPPED_C:
                s0 = "D";
                s1 = "A";
                s2 = "F";
                s3 = "C";
                s4 = "G";
                s5 = "C";
                break;
            case Song.TUNNING_DROPPED_C_DIEZ:
                s0 = "D#";
                s1 = "A#";
                s2 = "F#";
                s3 = "C#";
                s4 = "G#";
                s5 = "C#";
                break;
            case Song.TUNNING_OPEN_E:
                s0 = "E";
                s1 = "B";
                s2 = "G#";
                s3 = "E";
                s4 = "B";
                s5 = "E";
                break;
            case Song.TUNNING_DOWN_ONE:
                s0 = "D";
                s1 = "A";
                s2 = "F";
                s3 = "C";
                s4 = "G";
                s5 = "D";
                break;
            case Song.TUNNING_OPEN_C:
                s0 = "E";
                s1 = "C";
                s2 = "G";
                s3 = "C";
                s4 = "G";
                s5 = "C";
                break;
            case Song.TUNNING_PORTO:
                s0 = "B";
                s1 = "A";
                s2 = "E";
                s3 = "B";
                s4 = "A";
                s5 = "D";
                break;
            case Song.TUNNING_DADGAD:
                s0 = "D";
                s1 = "A";
                s2 = "G";
                s3 = "D";
                s4 = "A";
                s5 = "D";
                break;
            default:
                s0 = "E";
                s1 = "B";
                s2 = "G";
                s3 = "D";
                s4 = "A";
                s5 = "E";
                break;
        }
        // s0 labels the top line, and each following label sits one _stringHeight lower, matching
        // the order in which drawRow draws the string lines.
        canvas.drawText(s0, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s1, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s2, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s3, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s4, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s5, x, y, _tpaint);

        // Restores the text size and colour, since later drawing in drawRow shares _tpaint.
        _tpaint.setTextSize(ts);
        _tpaint.setColor(color);
    }

    /**
     * Four-letter version of drawTunning for bass, with the same placement. A tuning without a
     * case shows the default letters.
     */
    protected void drawTunningBass(Canvas canvas, int y) {
        float ts = _tpaint.getTextSize();
        int color = _tpaint.getColor();

        _tpaint.setTextSize(_textSize / 1.5f);
        _tpaint.setColor(_tunningTextColor);

        // draw 4 strings
        int base = _song.getTunning();
        String s0 = null;
        String s1 = null;
        String s2 = null;
        String s3 = null;
        int x = _marginX + _drawRect.left;
        y += _stringHeight / 2;

        // count for height and width
        _tpaint.getTextBounds("E#", 0, 2, _textRect);
        int w = _textRect.width();
        y += _textRect.height() / 2;
        x -= w;
        // draw strings tunning
        switch (base) {
            case Song.TUNNING_DROPPED_D_BASS: {
                s0 = "G";
                s1 = "D";
                s2 = "A";
                s3 = "D";
                break;
            }
            case Song.TUNNING_DOWN_HALF_BASS: {
                s0 = "F#";
                s1 = "C#";
                s2 = "G#";
                s3 = "D#";
                break;
            }
            default:
                s0 = "G";
                s1 = "D";
                s2 = "A";
                s3 = "E";
                break;
        }
        canvas.drawText(s0, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s1, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s2, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s3, x, y, _tpaint);

        _tpaint.setTextSize(ts);
        _tpaint.setColor(color);
    }

    /**
     * Four-letter version for ukulele. The letters start from the default set and each case
     * overrides only what differs, so the low-G case changes just the bottom label, to lowercase
     * "g".
     */
    protected void drawTunningUke(Canvas canvas, int y) {
        float ts = _tpaint.getTextSize();
        int color = _tpaint.getColor();

        _tpaint.setTextSize(_textSize / 1.5f);
        _tpaint.setColor(_tunningTextColor);

        // draw 4 strings
        int base = _song.getTunning();
        String s0 = "A";
        String s1 = "E";
        String s2 = "C";
        String s3 = "G";
        int x = _marginX + _drawRect.left;
        y += _stringHeight / 2;

        // count for height and width
        _tpaint.getTextBounds("E#", 0, 2, _textRect);
        int w = _textRect.width();
        y += _textRect.height() / 2;
        x -= w;
        // draw strings tunning
        switch (base) {
            case Song.TUNNING_LOWG_UKE:
                s3 = "g";
                break;
            case Song.TUNNING_BARITONE_UKE:
                s0 = "E";
                s1 = "B";
                s2 = "G";
                s3 = "D";
                break;
            case Song.TUNNING_D_UKE:
                s0 = "B";
                s1 = "F#";
                s2 = "D";
                s3 = "A";
                break;
            default:
                s0 = "A";
                s1 = "E";
                s2 = "C";
                s3 = "G";
                break;
        }
        canvas.drawText(s0, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s1, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s2, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s3, x, y, _tpaint);

        _tpaint.setTextSize(ts);
        _tpaint.setColor(color);
    }

    /**
     * Draws five banjo labels from top to bottom: "D", s0, "G", s1 and lowercase "g". Only s0 and
     * s1 depend on the tuning, and a tuning without a case keeps "B" and "D".
     */
    protected void drawTunningBanjo(Canvas canvas, int y) {
        float ts = _tpaint.getTextSize();
        int color = _tpaint.getColor();

        _tpaint.setTextSize(_textSize / 1.5f);
        _tpaint.setColor(_tunningTextColor);

        // draw 5 strings
        int base = _song.getTunning();
        String s0 = "B";
        String s1 = "D";
        int x = _marginX + _drawRect.left;
        y += _stringHeight / 2;

        // count for height and width
        _tpaint.getTextBounds("E#", 0, 2, _textRect);
        int w = _textRect.width();
        y += _textRect.height() / 2;
        x -= w;
        // draw strings tunning
        switch (base) {
            case Song.TUNNING_OPEN_G_BANJO:
                s0 = "B";
                s1 = "D";
                break;
            case Song.TUNNING_DOUBLE_C_BANJO:
                s0 = "C";
                s1 = "C";
                break;
            default:
                break;
        }

        String s3 = "D";
        String s4 = "G";
        String s7 = "g";
        canvas.drawText(s3, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s0, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s4, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s1, x, y, _tpaint);
        y += _stringHeight;
        canvas.drawText(s7, x, y, _tpaint);

        _tpaint.setTextSize(ts);
        _tpaint.setColor(color);
    }

    /**
     * Draws one row whose top is at screen y, holding takt index and, in two-per-row mode, index +
     * 1. The selection highlight is painted first so that lines and values cover it. Then come the
     * tuning letters (only for the row of takt 0), the string and bar lines, repeat signs and time
     * signatures, and finally every cvant with its values, bend, vibrato and slide marks, stems,
     * batons, ties and pm marks.
     */
    protected void drawRow(Canvas canvas, int y, int index) {
        drawSelection(canvas, y, index);

        if (index == 0)
            drawTunning(canvas, y);

        int startX = _marginX + _drawRect.left;
        int endX = startX + _taktWidth;
        if (_twoTaktsPerRow)
            endX = endX + _taktWidth;
        int stringH = _stringHeight / 2;

        // Stems hang from the lowest value down to nextY, four ninths of the row gap below the
        // staff area, and pm labels sit half a text size below that.
        _paint.setColor(_lineColor);
        _paint.setStyle(Paint.Style.STROKE);
        // baseline of stems and batons below the strings
        int nextY = y + _taktHeight + _space * 4 / 9;
        // top of the "pm" marks
        int pmY = nextY + (int) (_textSize / 2.0f);
        // Baseline for the one-based takt numbers, a sixth of a string band above the row top.
        int indexY = y - _stringHeight / 6;
        canvas.drawText("" + (index + 1), startX, indexY, _taktPaint);
        int firstLineY = y + stringH;
        int y_pos = 0;
        int lineY = y;
        // Each string line sits in the middle of its band, at y + k * _stringHeight +
        // _stringHeight / 2. With _stringHeight 18 and six strings, the lines fall at y + 9
        // through y + 99. After the loop, y_pos holds the lowest line, which is the bottom of the
        // bar lines and repeat signs.
        for (int strings = 0; strings < _stringsCount; strings++) {
            y_pos = lineY + stringH;
            canvas.drawLine(startX, y_pos, endX, y_pos, _paint);
            lineY += _stringHeight;
        }

        // middleX is the bar line between the two takts of a row. In one-takt mode it equals endX,
        // so the end repeat of the only takt lands on the right bar line.
        int middleX = 0;
        if (_twoTaktsPerRow) {
            middleX = (endX + startX) / 2;
            canvas.drawLine(middleX, firstLineY, middleX, y_pos, _paint);
            canvas.drawText("" + (index + 2), middleX, indexY, _taktPaint);
        } else {
            middleX = endX;
        }
        canvas.drawLine(startX, firstLineY, startX, y_pos, _paint);
        canvas.drawLine(endX, firstLineY, endX, y_pos, _paint);
        // Stroke width scales with string height at one pixel per 18. Integer division gives 0
        // below 18, so float division is used in that case; for example _stringHeight 12 gives
        // about 0.67.
        float lineW = _stringHeight / 18;
        if (lineW < 1.0f) {
            lineW = _stringHeight / 18.0f;
        }
        float rep_sign_w = lineW * 0.9f;

        Takt takt = _song.getTakt(index);
        // Repeat signs use _tpaint at a thin stroke. drawStartRepeat and drawEndRepeat quadruple
        // it for the thick bar, and the previous stroke width is restored after each call.
        if (takt._startRepeat) {
            _tpaint.setColor(_valuesColor);
            float old_w = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth(rep_sign_w);
            drawStartRepeat(canvas, _tpaint, startX, firstLineY, y_pos);
            _tpaint.setStrokeWidth(old_w);
        }
        if (takt._endRepeat) {
            _tpaint.setColor(_valuesColor);
            float old_w = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth(rep_sign_w);
            drawEndRepeat(canvas, _tpaint, middleX, firstLineY, y_pos);
            _tpaint.setStrokeWidth(old_w);
        }
        if (_twoTaktsPerRow) {
            Takt nextTakt = _song.getTakt(index + 1);
            if (nextTakt != null) {
                if (nextTakt._startRepeat) {
                    _tpaint.setColor(_valuesColor);
                    float old_w = _tpaint.getStrokeWidth();
                    _tpaint.setStrokeWidth(rep_sign_w);
                    drawStartRepeat(canvas, _tpaint, middleX, firstLineY, y_pos);
                    _tpaint.setStrokeWidth(old_w);
                }
                if (nextTakt._endRepeat) {
                    _tpaint.setColor(_valuesColor);
                    float old_w = _tpaint.getStrokeWidth();
                    _tpaint.setStrokeWidth(rep_sign_w);
                    drawEndRepeat(canvas, _tpaint, endX, firstLineY, y_pos);
                    _tpaint.setStrokeWidth(old_w);
                }
            }
        }

        // The time signature is drawn when the frame forces it or when the metric differs from the
        // last one drawn; drawMetric records the metric and clears the flag. An active metric
        // highlight for this takt is painted first, so the digits stay visible on top of it.
        int metric = takt.getMetric();
        if (!_mustDrawTaktMetric && metric != _lastDrawnMetric) {
            _mustDrawTaktMetric = true;
        }
        if (_selectedMetricsTakt == index && _drawMetricsSelection) {
            drawMetricSelection(canvas, startX + _taktEnd / 2, y);
        }
        if (_mustDrawTaktMetric) {
            drawMetric(canvas, metric, startX + _taktEnd / 2, y);
        }

        // Makes the same decision for the second takt of the row, placed in that takt's own start
        // strip at startX + _taktWidth.
        if (_twoTaktsPerRow) {
            Takt nextTakt = _song.getTakt(index + 1);
            if (nextTakt != null) {
                metric = nextTakt.getMetric();
                if (!_mustDrawTaktMetric && metric != _lastDrawnMetric) {
                    _mustDrawTaktMetric = true;
                }
                if (_selectedMetricsTakt == index + 1 && _drawMetricsSelection) {
                    drawMetricSelection(canvas, startX + _taktWidth + _taktEnd / 2, y);
                }
                if (_mustDrawTaktMetric) {
                    drawMetric(canvas, metric, startX + _taktWidth + _taktEnd / 2, y);
                }
            }
        }

        // Prepares _tpaint for fret values, and _paint as a filled brush in the background colour
        // that blanks the string line behind each value.
        _tpaint.setTextSize(_textSize);
        _tpaint.setColor(_valuesColor);
        _paint.setColor(_backColor);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // stepX is the width between the start and end indents that the base notes share. baton_w
        // makes batons twice the line stroke.
        int stepX = _taktWidth - (_taktStart + _taktEnd);
        float baton_w = lineW * 2.0f;
        int takts_count = (_twoTaktsPerRow ? 2 : 1);

        // These variables carry state from cvant to cvant and across both takts of the row: an
        // open tie, the last stem's x for batons and ties, how many following cells a long note
        // still covers, and the current pm run.
        boolean tie_draw_start = false;
        // x of the last drawn stem, also the start of an open tie
        int last_stem_x = 0;
        // how many following cvants are covered by the last note
        int cvants_count_override = 0;
        int start_pm_drawing = -1;
        int end_pm_drawing = -1;
        // Cvant time in which cvants_count_override is counted. It changes when a long note is met
        // and when a new base note uses another time.
        int last_note_time = 0;
        boolean change_font_size = false;
        int tie_x = 0;
        int y_pg = 0;
        // For each takt, x restarts at the takt's left edge plus _taktStart, and startX is
        // advanced at the end of each pass.
        for (int t = 0; t < takts_count; t++) {
            int taktIndex = index + t;
            Takt curTakt = _song.getTakt(taktIndex);
            if (curTakt == null)
                break;
            int baseNotesCount = curTakt.getBaseNotesCount();
            int note_w = stepX / baseNotesCount;
            int x = startX + _taktStart;
            for (int n = 0; n < baseNotesCount; n++) {
                BaseNote baseNote = curTakt.getBaseNote(n);
                // A missing base note is skipped by its full width, so the base notes after it
                // keep their positions.
                if (baseNote != null) {
                    int cvants_count = baseNote.getCvantsCount();
                    int cvant_w = note_w / cvants_count;
                    int noteTime = baseNote.getCvantTime();
                    // draw note time value
                    if (noteTime == Cvant.TIME_8_TUPLET_5)
                        drawTupletValue(canvas, x + note_w / 2, nextY + 1, _textColor, noteTime);
                    // check if compensating of time change was made on
                    // previous cvant and time for this and previous differs
                    if (cvants_count_override > 0 && noteTime != last_note_time) {
                        // Converts the remaining covered count into cells of the new base note's
                        // time. For example, one remaining cell becomes two when last_note_time is
                        // TIME_4 or below and the new base note uses TIME_8, because
                        // getNewCvantsCountForTime doubles it.
                        cvants_count_override = getNewCvantsCountForTime(cvants_count_override, last_note_time, noteTime);
                        last_note_time = noteTime;
                    }
                    int prev_time = 0;
                    boolean first_cvant = true;
                    for (int cc = 0; cc < cvants_count; cc++) {
                        Cvant cvant = baseNote.getCvant(cc);
                        if (cvant != null) {
                            // Baseline for the first string's value, centred in its band as y +
                            // _stringHeight - (_stringHeight - _textHeight) / 2. A band of 18 with
                            // text height 11 gives baseline y + 15, leaving about 4 pixels above
                            // the text and 3 below.
                            int yy = y + _stringHeight - (_stringHeight - _textHeight) / 2;
                            int max_text_w = 0;
                            int text_center_x = 0;
                            boolean has_value = false;
                            int bend_y = 0;
                            // Strings run from _startString to _allStringsCount, and yy steps one
                            // band per string even when a string has no value, so each value stays
                            // on its own line.
                            for (int stringIndex = _startString; stringIndex <= _allStringsCount; stringIndex++, yy += _stringHeight) {
                                String str;
                                if (_instrument == Song.BANJO) {
                                    str = cvant.getStringValueTextBanjo(stringIndex);
                                } else {
                                    str = cvant.getStringValueText(stringIndex);
                                }
                                if (str == null)
                                    continue;
                                _tpaint.getTextBounds(str, 0, str.length(), _textRect);
                                int text_w = _textRect.width();
                                if (max_text_w < text_w) {
                                    max_text_w = text_w;
                                }
                                // A value wider than its cell is retried at 80% of the base size,
                                // then 80% of that, until it fits. For example, a 16-pixel value
                                // in a 12-pixel cell at size 15 is tried at 12 and then at 9.6.
                                // change_font_size makes the code below skip the padding and
                                // restore the size after drawing.
                                if (cvant_w < text_w) {
                                    // shrink the font until the value fits
                                    float ts = _textSize * 0.8f;
                                    do {
                                        _tpaint.setTextSize(ts);
                                        _tpaint.getTextBounds(str, 0, str.length(), _textRect);
                                        text_w = _textRect.width();
                                        ts = ts * 0.8f;
                                    } while (cvant_w < text_w);
                                    change_font_size = true;
                                }
                                int text_h = _textRect.height();
                                // Values that were not shrunk get padding of a seventh of the text
                                // height on each side of their background box.
                                int x_add = 0;
                                if (!change_font_size)
                                    x_add = text_h / 7;

                                // Centres the text in its cell. The offset is negative only when
                                // the text still exceeds the cell.
                                int text_x = (cvant_w - text_w) / 2 + x;
                                // text_rect is text bound in screen coords
                                _textRect.left = text_x - x_add;
                                _textRect.right = text_x + text_w + x_add;
                                _textRect.top = yy - (_stringHeight + _textHeight) / 2;
                                _textRect.bottom = _textRect.top + _stringHeight;
                                // text_center_x feeds the bends and stems, and y_pg, one pixel
                                // below the box, is where a stem begins. Both are overwritten for
                                // each string, so they end at the lowest value of the cvant.
                                text_center_x = (_textRect.left + _textRect.right + 1) / 2;
                                y_pg = _textRect.bottom + 1;
                                // The selected cell's box takes the selection colour instead of
                                // the background. When the padded text is wider than the cell, the
                                // box is clamped to the cell.
                                if (taktIndex == _selection._takt && n == _selection._baseNote && cc == _selection._cvant) {
                                    if ((text_w + x_add) > cvant_w) {
                                        _textRect.left = x;
                                        _textRect.right = x + cvant_w;
                                    }
                                    _paint.setColor(_selection._color);
                                } else {
                                    _paint.setColor(_backColor);
                                }
                                canvas.drawRect(_textRect, _paint);
                                canvas.drawText(str, text_x, yy, _tpaint);
                                if (change_font_size) {
                                    _tpaint.setTextSize(_textSize);
                                    change_font_size = false;
                                }

                                // bend_y keeps the top of the first, uppermost value, so bend and
                                // slide marks anchor to the top of the chord.
                                if (bend_y <= 0)
                                    bend_y = yy - _textHeight;
                                tie_x = text_center_x;
                                has_value = true;
                            }

                            // now we can check bends, vibrato and slides
                            if (bend_y > 0) {
                                // Marks are drawn only when at least one value was drawn for this
                                // cvant, which is what makes bend_y positive.
                                int current_right_bound;
                                // A bend-up arrow rises from the value centre, reaching a 44th of
                                // the takt width to the right and a third of the takt height
                                // upward, with its amount written at the arrow top.
                                // current_right_bound records where it ends, so that a following
                                // bend down can start there.
                                if (cvant.isBendUp()) {
                                    float ow = _tpaint.getStrokeWidth();
                                    _tpaint.setStrokeWidth(lineW);
                                    int bend_w = _taktWidth / 44;
                                    int bend_h = _taktHeight * 2 / 6;
                                    int bend_x = text_center_x + bend_w;
                                    drawBendUp(canvas, _tpaint, _path, text_center_x, bend_x, bend_y, bend_h);
                                    drawBendType(canvas, bend_x, bend_y - bend_h, _textColor, cvant._bendUp);
                                    current_right_bound = text_center_x + (bend_w * 4) / 3;
                                    _tpaint.setStrokeWidth(ow);
                                } else {
                                    current_right_bound = text_center_x;
                                }
                                if (cvant.isBendDown()) {
                                    float ow = _tpaint.getStrokeWidth();
                                    _tpaint.setStrokeWidth(lineW);
                                    int bend_w = _taktWidth / 44;
                                    int bend_h = _taktHeight * 2 / 6;
                                    // Without a preceding bend up, the bend down is drawn by
                                    // drawBendDownNoUp, a little left of the value and a fifth of
                                    // a band higher. After a bend up, drawBendDown continues from
                                    // the end of the bend-up arrow.
                                    if (text_center_x == current_right_bound) {
                                        int down_y = bend_y - _stringHeight / 5;
                                        int bend_x = current_right_bound - bend_w;
                                        drawBendDownNoUp(canvas, _tpaint, _path, bend_x, current_right_bound, down_y, bend_h);
                                        drawBendType(canvas, bend_x, down_y - bend_h, _textColor, cvant._bendDown);
                                    } else {
                                        drawBendDown(canvas, _tpaint, _path, current_right_bound, current_right_bound + bend_w, bend_y, bend_h);
                                    }
                                    int bend_end = (bend_w * 4) / 3;
                                    _tpaint.setStrokeWidth(ow);
                                }
                                // Vibrato is a wave above the takt numbers. It starts a quarter of
                                // the widest value left of the cell centre, runs to the cell's
                                // right edge, and is never shorter than two wave heights.
                                if (cvant.isVibrato()) {
                                    float ow = _tpaint.getStrokeWidth();
                                    _tpaint.setStrokeWidth(lineW * 2.2f);
                                    int vib_h = _stringHeight * 2 / 5;
                                    int _x = x + cvant_w / 2 - max_text_w / 4;
                                    int _w = x + cvant_w - _x;
                                    if (_w < (vib_h * 2))
                                        _w = vib_h * 2;
                                    drawCurve(canvas, _tpaint, _path, _x, _x + _w, indexY - vib_h, vib_h);
                                    _tpaint.setStrokeWidth(ow);
                                }

                                // A slide draws a line from the left edge of the widest value, at
                                // the middle of the top value, to a point 40% of the cell width
                                // further left. For a slide up that end is lower, for a slide down
                                // it is higher, and drawSlideValue labels it.
                                if (cvant.isSlideUp()) {
                                    float ow = _tpaint.getStrokeWidth();
                                    _tpaint.setStrokeWidth(lineW * 1.5f);
                                    int bend_h = _stringHeight / 3;
                                    int arr_len = _stringHeight / 4;
                                    int slide_y = bend_y + _textHeight / 2;
                                    int slide_x = x + (cvant_w - max_text_w) / 2;
                                    int to_x = slide_x - cvant_w * 4 / 10;
                                    int to_y = slide_y + bend_h;
                                    canvas.drawLine(slide_x, slide_y, to_x, to_y, _tpaint);
                                    drawSlideValue(canvas, to_x, to_y - arr_len, _textColor, cvant);
                                    _tpaint.setStrokeWidth(ow);
                                } else if (cvant.isSlideDown()) {
                                    float ow = _tpaint.getStrokeWidth();
                                    _tpaint.setStrokeWidth(lineW * 1.5f);
                                    int bend_h = _stringHeight / 3;
                                    int arr_len = _stringHeight / 6;
                                    int slide_y = bend_y + _textHeight / 2;
                                    int slide_x = x + (cvant_w - max_text_w) / 2;
                                    int to_x = slide_x - cvant_w * 4 / 10;
                                    int to_y = slide_y - bend_h;
                                    canvas.drawLine(slide_x, slide_y, to_x, to_y, _tpaint);
                                    drawSlideValue(canvas, to_x, to_y - arr_len, _textColor, cvant);
                                    _tpaint.setStrokeWidth(ow);
                                }
                            }

                            // draw time
                            int time;
                            boolean draw_time_text;
                            // For a cvant with values, a time below its base note's time makes
                            // getTimesToSkip give the cells the note spans. After the decrement,
                            // the count equals the following cells whose empty time marks are
                            // hidden; a TIME_4 value in a TIME_8 base note spans 2 cells and hides
                            // 1. Otherwise the count is cleared and last_note_time is kept.
                            if (has_value) {
                                _tpaint.setColor(_timeColor);
                                time = cvant.getTime();
                                int note_time = baseNote.getCvantTime();
                                if (time < note_time) {
                                    cvants_count_override = getTimesToSkip(note_time, time);
                                } else {
                                    note_time = last_note_time;
                                    cvants_count_override = 0;
                                }
                                cvants_count_override--;
                                last_note_time = note_time;
                                draw_time_text = true;
                            } else {
                                // An empty cvant shows the base note's time in the empty colour,
                                // unless an earlier long note still covers it. Its stem is
                                // anchored at the cell centre just below the lowest band, and the
                                // covered count drops by one either way.
                                if (cvants_count_override <= 0) {
                                    _tpaint.setColor(_emptyTimeColor);
                                    time = baseNote.getCvantTime();
                                    _textRect.left = x;
                                    _textRect.right = x + cvant_w;
                                    _textRect.top = _stringsCount * _stringHeight + y;
                                    _textRect.bottom = _textRect.top;
                                    tie_x = (_textRect.left + _textRect.right + 1) / 2;
                                    y_pg = _textRect.bottom + 1;
                                    draw_time_text = true;
                                } else {
                                    draw_time_text = false;
                                    time = 0;
                                }
                                cvants_count_override--;
                            }

                            // Stems, batons and tie ends are drawn only for cvants whose time mark
                            // is shown, so cells hidden under a long note stay blank.
                            if (draw_time_text) {
                                // close the tie started on a previous cvant
                                if (tie_draw_start) {
                                    // A pending tie closes here, with an arc from the previous
                                    // stem to this one inside the box between the row top and the
                                    // first string line. The sweep from 200 to 340 degrees draws
                                    // the upper part of that box's oval.
                                    _tpaint.setStrokeWidth(lineW);
                                    _tieOval.set(last_stem_x, y, tie_x, firstLineY);
                                    Paint.Style sSave = _tpaint.getStyle();
                                    _tpaint.setStyle(Paint.Style.STROKE);
                                    canvas.drawArc(_tieOval, 200, 140, false, _tpaint);
                                    _tpaint.setStyle(sSave);
                                    tie_draw_start = false;
                                }

                                // A tied cvant opens a tie that the next shown time mark closes,
                                // even when that mark is in the next takt of the row.
                                if (cvant.isTie()) {
                                    tie_draw_start = true;
                                }

                                // draw stems, batons and dots
                                float ow = _tpaint.getStrokeWidth();
                                // Only times at TIME_4 or above in the Cvant constant order get a
                                // stem, and only times above TIME_4 also get batons.
                                if (time >= Cvant.TIME_4) {
                                    _tpaint.setStrokeWidth(lineW);
                                    canvas.drawLine(tie_x, y_pg, tie_x, nextY, _tpaint);
                                    // A stem joins its batons to the previous stem when it is not
                                    // the first cvant of its base note, the previous stem had
                                    // batons, and either the base note has fewer than four cvants,
                                    // the times match, or this is not the middle cvant. So in a
                                    // four-cvant base note with mixed times, the batons break at
                                    // cvant 2.
                                    if (time > Cvant.TIME_4) {
                                        // join batons with the previous stem
                                        boolean join_prev = !first_cvant && prev_time > Cvant.TIME_4
                                            && (cvants_count < 4 || prev_time == time || cc != cvants_count / 2);
                                        int half_w = cvant_w / 2;
                                        _tpaint.setStrokeWidth(baton_w);
                                        // Dotted times get a dot. TIME_16, TIME_t16,
                                        // TIME_16_TOCHKA and TIME_8_TUPLET_5 use two batons,
                                        // TIME_32 uses three, and the rest use one. prev_batons
                                        // applies the same table to the previous stem, with 0 for
                                        // a stem without batons.
                                        boolean dots = (time == Cvant.TIME_16_TOCHKA || time == Cvant.TIME_8_TOCHKA);
                                        int batons;
                                        if (time == Cvant.TIME_16 || time == Cvant.TIME_t16 || time == Cvant.TIME_16_TOCHKA || time == Cvant.TIME_8_TUPLET_5)
                                            batons = 2;
                                        else if (time == Cvant.TIME_32)
                                            batons = 3;
                                        else
                                            batons = 1;
                                        int prev_batons;
                                        if (prev_time == Cvant.TIME_16 || prev_time == Cvant.TIME_t16 || prev_time == Cvant.TIME_16_TOCHKA || prev_time == Cvant.TIME_8_TUPLET_5)
                                            prev_batons = 2;
                                        else if (prev_time == Cvant.TIME_32)
                                            prev_batons = 3;
                                        else if (prev_time == Cvant.TIME_8 || prev_time == Cvant.TIME_t8 || prev_time == Cvant.TIME_8_TOCHKA)
                                            prev_batons = 1;
                                        else
                                            prev_batons = 0;

                                        if (!join_prev) {
                                            // A stem that does not join gets flags half a cell
                                            // wide, except the first TIME_8 cvant of a four-cvant
                                            // base note, whose flag spans two cells. Each further
                                            // baton is stacked three baton widths higher.
                                            int flag_w = (time == Cvant.TIME_8 && cvants_count == 4 && first_cvant) ? half_w * 4 : half_w;
                                            int dy = 0;
                                            for (int b = 0; b < batons; b++) {
                                                canvas.drawLine(tie_x, nextY + dy, tie_x + flag_w, nextY + dy, _tpaint);
                                                dy = (int) (dy - 3.0f * baton_w);
                                            }
                                        } else {
                                            // A joined stem draws the batons it shares with the
                                            // previous stem back to last_stem_x. Extra levels
                                            // become half-cell stubs pointing left, unless this
                                            // time differs from the previous one and the next
                                            // cvant repeats it, in which case the next stem joins
                                            // those levels.
                                            boolean short_baton = true;
                                            if (prev_time != time && cc < cvants_count - 1) {
                                                Cvant next_cvant = baseNote.getCvant(cc + 1);
                                                if (next_cvant != null && next_cvant.getTime() == time)
                                                    short_baton = false;
                                            }
                                            int dy = 0;
                                            for (int b = 0; b < batons; b++) {
                                                if (b < prev_batons) {
                                                    canvas.drawLine(tie_x, nextY + dy, last_stem_x, nextY + dy, _tpaint);
                                                } else if (short_baton) {
                                                    canvas.drawLine(tie_x, nextY + dy, tie_x - half_w, nextY + dy, _tpaint);
                                                }
                                                dy = (int) (dy - 3.0f * baton_w);
                                            }
                                        }
                                        // The dot sits half a cell right of the stem, ten baton
                                        // widths above the baseline.
                                        if (dots) {
                                            canvas.drawCircle(tie_x + half_w, nextY - 10.0f * baton_w, 1.8f * baton_w,
                                                _tpaint);
                                        }
                                    }
                                    // Only stemmed cvants update last_stem_x and prev_time, so
                                    // batons and ties link stems and pass over cvants without a
                                    // stem.
                                    last_stem_x = tie_x;
                                    prev_time = time;
                                }
                                _tpaint.setStrokeWidth(ow);
                                // restore
                                _tpaint.setColor(_valuesColor);
                            }

                            // A pm run starts at the first pm cvant with values, where drawPM
                            // writes the label and returns the x where the dashed line begins.
                            // Later pm cvants move the end, and the first cvant with values but no
                            // pm closes the run. Empty cvants neither extend nor break it.
                            if (has_value) {
                                if (cvant._pm) {
                                    if (start_pm_drawing < 0) {
                                        start_pm_drawing = drawPM(canvas, tie_x, pmY, start_pm_drawing);
                                        end_pm_drawing = -1;
                                    } else {
                                        end_pm_drawing = tie_x;
                                    }
                                } else if (start_pm_drawing >= 0) {
                                    if (end_pm_drawing >= 0) {
                                        // draw continue of PM from start_pm_drawing to end_pm_drawing
                                        drawPMContinue(canvas, end_pm_drawing, pmY, start_pm_drawing);
                                    }
                                    end_pm_drawing = -1;
                                    start_pm_drawing = -1;
                                }
                            }
                        }
                        x += cvant_w;
                        first_cvant = false;
                    }
                } else {
                    x += note_w;
                }
            }
            // Any open pm run is closed at the end of each takt, so a run never crosses from one
            // takt of a row into the next.
            if (start_pm_drawing >= 0) {
                if (end_pm_drawing >= 0) {
                    // draw continue of PM from start_pm_drawing to end_pm_drawing
                    drawPMContinue(canvas, end_pm_drawing, pmY, start_pm_drawing);
                }
                end_pm_drawing = -1;
                start_pm_drawing = -1;
            }
            // After the last takt, startX is the row's right edge, which the dangling tie below
            // runs to.
            startX = _marginX + _drawRect.left;
            startX = startX + _taktWidth * (t + 1);
        }
        // A tie still open at the end of the row is drawn as a half arc from the last stem to the
        // right edge.
        if (tie_draw_start) {
            _tpaint.setStrokeWidth(lineW);
            Paint.Style sSave = _tpaint.getStyle();
            _tpaint.setStyle(Paint.Style.STROKE);
            _tieOval.set(last_stem_x, y, startX, firstLineY);
            canvas.drawArc(_tieOval, 200, 90, false, _tpaint);
            _tpaint.setStyle(sSave);
        }
    }

    /**
     * Writes "pm" centred on pg at a size derived from _stringHeight, measuring the text only once
     * per frame into _pmTextH and _pmTextW. The incoming x_start is ignored; the result is the x
     * just after the label, where drawPMContinue starts its dashed line.
     */
    protected int drawPM(Canvas cv, int pg, int yTop, int x_start) {
        float old_ts = _tpaint.getTextSize();
        float ts = _stringHeight / 1.7f;
        _tpaint.setTextSize(ts);
        if (_pmTextH < 0) {
            _tpaint.getTextBounds("pm", 0, "pm".length(), _textRect);
            _pmTextH = _textRect.height();
            _pmTextW = _textRect.width();
        }

        int pm_dy = _pmTextH / 10;
        cv.drawText("pm", pg - _pmTextW / 2, yTop + _pmTextH + pm_dy, _tpaint);
        // the continuation line starts right after the text
        x_start = pg + _pmTextW / 2 + pm_dy;

        _tpaint.setTextSize(old_ts);
        return x_start;
    }

    /**
     * Draws a dashed line at mid-label height from just after left up to right, then a vertical
     * end tick. It relies on drawPM having measured _pmTextH earlier in the frame. Example: left
     * 100, right 130 and step 4 give dashes from 101 to 105, 109 to 113, 117 to 121 and 125 to
     * 129.
     */
    protected void drawPMContinue(Canvas cv, int right, int yTop, int left) {
        float old_sw = _tpaint.getStrokeWidth();
        float dy = _pmTextH / 4.6f;
        int step = this._stringHeight / 4;
        float top_y = yTop + dy;
        float line_y = (_pmTextH + 1) / 2.0f + top_y;
        _tpaint.setStrokeWidth(_pmTextH / 12.0f);
        int i = 0;
        int left_old = left + 1;
        while (left_old < right) {
            // The last segment is clipped to right, and only even-numbered segments are stroked.
            int next = left_old + step;
            if (next > right)
                next = right;
            // dashed line
            if (i % 2 == 0)
                cv.drawLine(left_old, line_y, next, line_y, _tpaint);
            i++;
            left_old = next;
        }
        cv.drawLine(right, top_y, right, top_y + this._pmTextH, _tpaint);
        _tpaint.setStrokeWidth(old_sw);
    }

    /**
     * Writes the time signature as two stacked numbers, each a fifth of the takt height tall,
     * centred vertically in the takt, and records it as the last drawn metric. For example,
     * _taktHeight 60 gives size 12 and baselines at y + 30 and y + 42. A metric without a case is
     * shown as 4 over 4.
     */
    protected void drawMetric(Canvas canvas, int metric, int x, int y) {
        _lastDrawnMetric = metric;
        _mustDrawTaktMetric = false;
        String real_metric1;
        String real_metric2;
        float s = _taktHeight / 5.0f;
        _tpaint.setTextSize(s);
        _tpaint.setColor(_metricColor);
        switch (metric) {
            case Takt.METRIC_24:
                real_metric1 = "2";
                real_metric2 = "4";
                break;
            case Takt.METRIC_34:
                real_metric1 = "3";
                real_metric2 = "4";
                break;
            case Takt.METRIC_54:
                real_metric1 = "5";
                real_metric2 = "4";
                break;
            case Takt.METRIC_64:
                real_metric1 = "6";
                real_metric2 = "4";
                break;
            case Takt.METRIC_44:
                real_metric1 = "4";
                real_metric2 = "4";
                break;
            case Takt.METRIC_58:
                real_metric1 = "5";
                real_metric2 = "8";
                break;
            case Takt.METRIC_78:
                real_metric1 = "7";
                real_metric2 = "8";
                break;
            case Takt.METRIC_98:
                real_metric1 = "9";
                real_metric2 = "8";
                break;
            case Takt.METRIC_128:
                real_metric1 = "12";
                real_metric2 = "8";
                break;
            default:
                real_metric1 = "4";
                real_metric2 = "4";
                break;
        }
        y = y + (int) ((_taktHeight - 2.0f * s) / 2.0f);
        y = (int) (y + s);
        canvas.drawText(real_metric1, x, y, _tpaint);
        y = (int) (y + s);
        canvas.drawText(real_metric2, x, y, _tpaint);
    }

    /**
     * Highlights a takt's start strip, _taktStart wide and inset by half a string band at top and
     * bottom, then restores the paint colour.
     */
    protected void drawMetricSelection(Canvas canvas, int x, int y) {
        int color = _tpaint.getColor();
        int h = _taktHeight;
        _tpaint.setColor(_metricSelectColor);
        int yTop = _stringHeight / 2;
        _tmpRect.set(x, y + yTop, x + _taktStart, y + _taktHeight - yTop);
        canvas.drawRect(_tmpRect, _tpaint);
        _tpaint.setColor(color);
    }

    /**
     * The activity is held weakly, so activity() returns null when it was never set or has been
     * collected.
     */
    public void setActivity(GuitarTabsActivity activity) {
        _activity = new WeakReference<GuitarTabsActivity>(activity);
    }

    public GuitarTabsActivity activity() {
        if (_activity == null)
            return null;
        return _activity.get();
    }

    /**
     * Copies the theme colours into the view. The header buttons take their colours only in
     * initHeaderButtons, so these must be set before that runs, as init does.
     */
    public void initColors() {
        this._backColor = Themes.tabs_backColor;
        this._playSelectionColor = Themes.tabs_playSelectionColor;
        this._textColor = Themes.tabs_textColor;
        this._taktIndexColor = Themes.tabs_taktIndexColor;
        this._tunningTextColor = Themes.tabs_tunningTextColor;
        this._lineColor = Themes.tabs_lineColor;
        this._valuesColor = Themes.tabs_valuesColor;
        this._timeColor = Themes.tabs_timeColor;
        this._emptyTimeColor = Themes.tabs_emptyTimeColor;
        this._metricColor = Themes.tabs_metricColor;
        this._metricSelectColor = Themes.tabs_metricSelectColor;
        this._btn_textColor = Themes.tabs_btn_textColor;
        this._btn_textGreyColor = Themes.tabs_btn_textGreyColor;
    }

    /**
     * The order of steps matters. Colours and menu come first, then sizes from the display
     * metrics, then resetWidths, which needs _marginX, _stringHeight and _minTaktWidth and sets
     * the header height. The demo song follows, then the header buttons that read it, and last the
     * scroll range, which needs both the song and the header height.
     */
    public void init(Context context) {
        initColors();
        _playButton.setText("Play");
        _playButton.setListener(this);
        // init menu
        loadMenu(context);
        // calculate params
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        _scale = metrics.density;
        // pointToPx treats values as points at 72 per inch on a 160-per-inch baseline scaled by
        // density. At density 2, 8 points become 35 pixels and 10 points become 44.
        _marginX = (int) pointToPx(8.0f);
        _marginY = (int) pointToPx(10.0f);
        _maxPlayBtnSize = (int) pointToPx(GuitarTabsActivity.MAX_CIRCLE_BTN_SIZE);
        int maxSize = metrics.widthPixels;
        int step = 0;
        // maxSize is the shorter screen side, so the string height does not depend on orientation.
        if (maxSize > metrics.heightPixels)
            maxSize = metrics.heightPixels;
        _screenHeight = metrics.heightPixels;

        step = (int) pointToPx(200);
        // Screens whose shorter side is at most 200 points use 7.5-point string bands, others 8.5.
        // At density 2 the threshold is 888 pixels and the bands are 33 or 37 pixels.
        if (maxSize <= step) {
            // small screen: make the 6 strings fit
            _stringHeight = (int) pointToPx(7.5f);
        } else {
            _stringHeight = (int) pointToPx(8.5f);
        }

        // Every other vertical measure derives from the band: six bands per takt here
        // (initStringsCount later uses the real string count), a gap of 3.6 bands between rows,
        // and text at 0.9 band. With a 37-pixel band these are 222, 133 and 33.3.
        _taktHeight = _stringHeight * 6;
        _space = _stringHeight * 18 / 5;
        _textSize = _stringHeight * 9 / 10.0f;

        // A finger must move 10 points vertically before a touch counts as a drag.
        int one_str = (int) pointToPx(10);
        _scrollDelta = one_str;

        // Sets an initial fling limit of three screen heights per second; initScroll later
        // replaces it based on the takt count.
        _maxVelocity = 3 * (float) _screenHeight;
        _scroller = new Scroller(context);

        // resetWidths places two takts per row when the staff is at least twice this width.
        _minTaktWidth = (int) pointToPx(140);
        resetWidths();

        // Fills the Song created with the field, so the header buttons below can read its title,
        // artist, author and tempo.
        makeDemoSong();
        initHeaderButtons();

        initScroll();
    }

    /**
     * Copies title, artist, tab author and tempo from _song into the header buttons, and labels
     * the instrument button from _instrument and _song._dist. Ukulele and banjo never get the
     * "dist" prefix. _instrument must already match the song, as initStringsCount arranges.
     */
    protected void initHeaderButtons() {
        _btnTitle.setText(_song.getTitle());
        _btnTitle.setListener(this);
        _btnTitle.setColor(_btn_textColor);
        _btnTitle.setBackColor(_backColor);

        _btnArtist.setStartText("by ");
        _btnArtist.setText(_song.getArtist());
        _btnArtist.setListener(this);
        _btnArtist.setColor(_btn_textColor);
        _btnArtist.setBackColor(_backColor);

        _btnTabAuthor.setStartText("tab by ");
        _btnTabAuthor.setText(_song.getTabAuthor());
        _btnTabAuthor.setListener(this);
        _btnTabAuthor.setColor(_btn_textColor);
        _btnTabAuthor.setBackColor(_backColor);

        _btnTempo.setBPM((int) _song.getBPM());
        _btnTempo.setListener(this);
        _btnTempo.setColor(_btn_textColor);
        _btnTempo.setBackColor(_backColor);

        if (!_song._dist) {
            if (_instrument == Song.BASS)
                _btnGuitar.setText("bass tab");
            else if (_instrument == Song.UKULELE)
                _btnGuitar.setText("ukulele tab");
            else if (_instrument == Song.BANJO)
                _btnGuitar.setText("banjo tab");
            else
                _btnGuitar.setText("guitar tab");
        } else {
            if (_instrument == Song.BASS)
                _btnGuitar.setText("dist bass tab");
            else if (_instrument == Song.UKULELE)
                _btnGuitar.setText("ukulele tab");
            else if (_instrument == Song.BANJO)
                _btnGuitar.setText("banjo tab");
            else
                _btnGuitar.setText("dist guitar tab");
        }
        _btnGuitar.setListener(this);
        _btnGuitar.setColor(_btn_textGreyColor);
        _btnGuitar.setBackColor(_backColor);
    }

    /**
     * Replaces the song with an empty one for the given instrument and picks that instrument's
     * default tuning; any other instrument value falls back to guitar with standard tuning. The
     * title becomes the Song's default title (or "" when null) plus a space and new_number.
     */
    public void newSong(int new_number, int instrument) {
        _song = new Song();
        this._instrument = instrument;
        int tunning = Song.TUNNING_STANDARD;
        switch (_instrument) {
            case Song.GUITAR:
                tunning = Song.TUNNING_STANDARD;
                break;
            case Song.BASS:
                tunning = Song.TUNNING_STANDARD_BASS;
                break;
            case Song.UKULELE:
                tunning = Song.TUNNING_STANDARD_UKE;
                break;
            case Song.BANJO:
                tunning = Song.TUNNING_OPEN_G_BANJO;
                break;
            default:
                tunning = Song.TUNNING_STANDARD;
                this._instrument = Song.GUITAR;
                break;
        }
        _song.setInstrument(this._instrument);
        _song.setTunning(tunning);
        String title = _song.getTitle();
        if (title == null)
            title = "";
        title += " " + new_number;
        _song.setTitle(title);
        // Takts are created before initStringsCount, initHeaderButtons and initScroll, which read
        // the instrument, the header fields and the takt count.
        _song.createEmptyTakts();
        initStringsCount();
        initHeaderButtons();
        initScroll();
        postInvalidate();
        System.gc();

    }

    /**
     * Sets the string count and first string from the song's instrument: bass and ukulele draw 4
     * strings from index 3, banjo 5 from index 2, and anything else 6 from index 1. _taktHeight is
     * recomputed as strings times band height, which moves every row, so initScroll must follow.
     */
    private void initStringsCount() {
        if (_song == null)
            return;
        _instrument = _song.getInstrument();
        if (_instrument == Song.BASS) {
            _stringsCount = 4;
            _startString = 3;
        } else {
            if (_instrument == Song.BANJO) {
                _stringsCount = 5;
                _startString = 2;
            } else {
                if (_instrument == Song.UKULELE) {
                    _stringsCount = 4;
                    _startString = 3;
                } else {
                    _stringsCount = 6;
                    _startString = 1;
                }
            }
        }
        _taktHeight = _stringsCount * _stringHeight;
    }

    /**
     * Fills the song with demo content. setValue takes a string index, a value and a time, as in
     * onStringKey, and moveRight(true) advances the song's active cursor.
     */
    private void makeDemoSong() {

        _song.createEmptyTakts();

        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.moveRight(true);

        Cvant activeCvant = _song.getActiveCvant();
        activeCvant.setValue(5, 2, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 2, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);

        // Several setValue calls on the same active cvant place values on several strings of that
        // one cvant.
        _song.getActiveCvant().setValue(1, 5, 4);
        _song.getActiveCvant().setValue(2, 6, 4);
        _song.getActiveCvant().setValue(3, 7, 4);
        _song.getActiveCvant().setValue(4, 7, 4);
        _song.getActiveCvant().setValue(5, 5, 4);
        _song.getActiveCvant().setValue(6, 5, 4);

        _song.moveRight(true);
        _song.moveRight(true);

        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(6, 0, 8);
        _song.moveRight(true);
        _song.setCvantTime(32);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(1, 8, 32);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(1, 5, 32);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(2, 8, 32);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(2, 5, 32);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(3, 7, 16);
        _song.moveRight(true);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(1, 5, 32);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(2, 5, 32);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        // Appends four empty takts after the last written cell.
        _song.addTakt();
        _song.addTakt();
        _song.addTakt();
        _song.addTakt();

        _song.moveRight(true);
        _song.setCvantTime(16);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(1, 8, 16);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(1, 5, 16);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(2, 8, 16);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(2, 5, 16);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(6, 0, 8);
        _song.moveRight(true);
        _song.setCvantTime(16);
        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(1, 8, 9);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.moveRight(true);

        activeCvant = _song.getActiveCvant();
        activeCvant.setValue(1, 5, 16);
        _song.moveRight(true);
        activeCvant = _song.getActiveCvant();
        _song.setCvantTime(16);
        activeCvant.setValue(2, 8, 9);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(2, 5, 16);
        _song.moveRight(true);

        _song.setCvantTime(16);
        _song.getActiveCvant().setValue(2, 8, 8);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(2, 5, 16);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(2, 5, 16);
        _song.moveRight(true);

        _song.setCvantTime(16);
        _song.getActiveCvant().setValue(3, 7, 9);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(3, 5, 16);
        _song.moveRight(true);

        _song.setCvantTime(16);
        _song.getActiveCvant().setValue(4, 7, 16);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(3, 5, 9);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.moveRight(true);

        _song.setCvantTime(16);
        _song.getActiveCvant().setValue(4, 7, 9);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.moveRight(true);

        _song.getActiveCvant().setValue(4, 5, 16);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(5, 0, 8);
        _song.moveRight(true);
        _song.moveRight(true);
        _song.getActiveCvant().setValue(5, 0, 8);
        _song.moveRight(true);
        _song.moveRight(true);
    }

    /**
     * A size change can switch between one and two takts per row and changes the visible height,
     * so widths, button bounds and the scroll range are all recomputed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        resetWidths();
        initScroll();
        postInvalidate();
    }

    /**
     * Converts points to pixels as point * 160 / 72 * density; 10 points at density 3 are about
     * 66.7 pixels.
     */
    protected float pointToPx(float point) {
        return point * 160.0f / 72.0f * _scale;
    }

    /**
     * Takt width is the view width minus both margins. The start and end indents are a 15th and a
     * 35th of that width before any halving, so in two-per-row mode they are relatively wider
     * inside each takt. Example: width 1080 and margin 35 give 1010, start 67 and end 28, which
     * stays one takt per row with a 622-pixel minimum. A 1930-pixel staff becomes two takts of 965
     * with start 128 and end 55.
     */
    protected void resetWidths() {
        getDrawingRect(_drawRect);
        int w = _drawRect.width();
        int h = _drawRect.height();
        int maxSize = w;
        if (maxSize > h)
            maxSize = h;
        _taktWidth = w - _marginX * 2;
        _taktStart = _taktWidth / 15;
        _taktEnd = _taktWidth / 35;
        _twoTaktsPerRow = _taktWidth >= _minTaktWidth * 2;
        if (_twoTaktsPerRow)
            _taktWidth = _taktWidth / 2;

        int topMargin = (int) pointToPx(5);
        if (topMargin < 0)
            topMargin = 0;

        // The menu covers the right 55% of the shorter view side and most of the height. Its top
        // is inset by half the top margin, and its bottom is raised by the view top plus half that
        // margin.
        _tmpRect.set(_drawRect.right - (int) (0.55f * maxSize),
            _drawRect.top + topMargin / 2,
            _drawRect.right - topMargin / 2,
            _drawRect.bottom - (_drawRect.top + topMargin / 2));
        _menu.setBounds(_tmpRect);

        // Both calls read the freshly measured _drawRect. setHeaderButtonsBounds also sets
        // _songHeaderY, which row positions and initScroll depend on.
        setPlayBtnBounds();
        setHeaderButtonsBounds();
    }

    /**
     * Only one timer runs at a time, because any previous one is cancelled before a new daemon
     * Timer starts.
     */
    private void startTimer() {
        stopTimer();
        // 实例化Timer类，设置计时器为后台
        _timer = new Timer(true);
        // The task fires at once and then every 15 ms on the timer's own thread, calling
        // onTimerScroll, which is synchronized with startScroll and stopScroll and redraws through
        // postInvalidate.
        TimeScrollWorker task = new TimeScrollWorker();
        // 延时0ms，每隔15ms更新一次
        _timer.schedule(task, 0, 15);

    }

    private void stopTimer() {
        if (_timer == null)
            return;
        // 取消计时器
        _timer.cancel();
        // 清除已经取消的计时器任务
        _timer.purge();
        // Clearing the field makes _timer != null mean that a fling is running, which the
        // touch-down handler checks.
        _timer = null;
    }

    /**
     * Starts a vertical fling from the current offset with _velocity, bounded to 0 through
     * _maxScrollY, then lets the timer step it.
     */
    protected synchronized void startScroll() {
        _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
        startTimer();
    }

    /**
     * Stops the timer and forces the Scroller to its end, so no later tick moves the content.
     */
    protected synchronized void stopScroll() {
        stopTimer();
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
    }

    /**
     * Timer-thread step: computeScrollOffset advances the Scroller to the current time, the
     * content follows through scrollTo, and the timer stops once the Scroller reports it is done.
     */
    protected synchronized void onTimerScroll() {
        if (_scroller.isFinished()) {
            stopScroll();
            return;
        }

        boolean more = _scroller.computeScrollOffset();
        int y = _scroller.getCurrY();
        scrollTo(y);

        if (more == false)
            stopScroll();
    }

    /**
     * Clamps the offset to 0 through _maxScrollY and redraws only when the value changed.
     * postInvalidate lets calls from the timer thread request a redraw.
     */
    public void scrollTo(int y) {
        int oldY = _scrollY;
        _scrollY = y;
        if (_scrollY < 0)
            _scrollY = 0;
        if (_scrollY > _maxScrollY)
            _scrollY = _maxScrollY;

        if (oldY == _scrollY)
            return;

        postInvalidate();
    }

    /**
     * Writes the hidden field's text into the song field and header button named by _editedButton,
     * treating a null Editable as "". With BTN_NONE nothing is written.
     */
    protected void commitHiddenText() {
        try {
            Editable e = activity().hiddenText().getText();
            String str = null;
            if (e != null)
                str = e.toString();
            if (str == null)
                str = "";

            switch (_editedButton) {
                case BTN_TITLE:
                    _song.setTitle(str);
                    _btnTitle.setText(str);
                    postInvalidate();
                    break;
                case BTN_ARTIST:
                    _song.setArtist(str);
                    _btnArtist.setText(str);
                    postInvalidate();
                    break;
                case BTN_TABAUTHOR:
                    _song.setTabAuthor(str);
                    _btnTabAuthor.setText(str);
                    postInvalidate();
                    break;
                default:
                    break;
            }
        } catch (Throwable tr) {

        }
    }

    /**
     * While a header text is being edited, a touch down anywhere in the view commits it, ends the
     * edit and hides the field. The same event then continues through onTouchEvent.
     */
    protected void handleCommitHiddenText(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                getDrawingRect(_drawRect);
                if (_drawRect.contains(x, y)) {
                    commitHiddenText();
                    _editedButton = BTN_NONE;
                    activity().hideHiddenText();
                }
                break;
            }
        }
    }

    /**
     * Offers each touch to handlers in priority order. The pending text commit and system-UI
     * hiding act on any touch down; then come the visible menu, the play button, the drag and tap
     * handler, and finally the View default. The first handler that consumes the event ends
     * dispatch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (_editedButton != BTN_NONE) {
                handleCommitHiddenText(event);
            }
            if (_hideSystemUIOnTouch) {
                int action = event.getActionMasked();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        getDrawingRect(_drawRect);
                        if (_drawRect.contains(x, y)) {
                            _hideSystemUIOnTouch = false;
                            activity().hideSystemUIonUI();
                        }
                        break;
                    }
                }
            }
            if (_menuVisible) {
                // Inside the menu, the menu handles the event. A touch down outside only hides the
                // menu and is consumed, so it does not also select a cell.
                if (_menu.handleTouchEvent(event))
                    return true;
                else {
                    if (hideMenuIfNeeded(event))
                        return true;
                }
            }

            if (_playButton.handleTouchEvent(event, 0))
                return true;
            if (handleTouchEventScroll(event))
                return true;
            return super.onTouchEvent(event);
        } catch (Throwable tr) {

        }
        return true;
    }

    /**
     * Tracks one gesture. A touch down records the start, vertical movement beyond _scrollDelta
     * turns it into a drag that moves the content and ends in a fling, and a touch up without
     * dragging becomes a tap passed to hit. A second finger can take over a drag.
     */
    public boolean handleTouchEventScroll(MotionEvent event) {

        // handle scrolling and tabs
        if (_velocityTracker == null)
            _velocityTracker = VelocityTracker.obtain();
        _velocityTracker.addMovement(event);
        final int action = event.getActionMasked();
        // findPointerIndex returns -1 when the stored pointer id is not in this event, so index 0
        // is used instead.
        final int activeIndex = Math.max(0, event.findPointerIndex(_activePointerId));
        final int x = (int) event.getX(activeIndex);
        final int y = (int) event.getY(activeIndex);
        int y_diff = 0;
        int index;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                getDrawingRect(_drawRect);
                _isScrolling = false;
                _isSelected = false;
                if (_drawRect.contains(x, y)) {
                    // Touching the view stops playback only while the keyboard is shown.
                    if (_isPlaying && _bKeyboardOn)
                        stopPlay();
                    // Remembers whether this touch interrupted a fling, so that touch up does not
                    // treat it as a tap.
                    _flingStopped = _timer != null;
                    stopScroll();
                    _isSelected = true;
                    _oldX = x;
                    _oldY = y;
                    _activePointerId = event.getPointerId(event.getActionIndex());
                    _startScrollY = _scrollY;
                    // The header buttons see the press, and hitMetrics may start the metric
                    // highlight or mark a tuning hit at touch down.
                    headerHandleTouch(event);
                    hitMetrics(_oldX, _oldY);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (_isSelected == false)
                    return false;

                y_diff = y - _oldY;
                if (y_diff < 0)
                    y_diff = -y_diff;
                // Once the finger has moved further than _scrollDelta vertically, the gesture
                // stays a drag until it ends, even if the finger moves back.
                if (y_diff > _scrollDelta) {
                    _isScrolling = true;
                }
                if (_isScrolling) {
                    _selectedMetricsTakt = -1;
                    // Velocity is measured in pixels per second and capped at _maxVelocity. It is
                    // negated because moving the finger up must increase the offset.
                    _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                    _velocity = (int) _velocityTracker.getYVelocity(_activePointerId);
                    _velocity = -_velocity;
                    // The offset follows the finger from the start position. For example,
                    // _startScrollY 500 and a finger moved from 800 to 700 give 600.
                    scrollTo(_startScrollY + _oldY - y);
                    // A drag cancels pending header presses and removes any metric highlight.
                    headerCancelTouch();
                    if (_drawMetricsSelection) {
                        _drawMetricsSelection = false;
                        postInvalidate();
                    }
                } else {
                    headerHandleTouch(event);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (_drawMetricsSelection) {
                    _drawMetricsSelection = false;
                    postInvalidate();
                }
                if (_isSelected == false)
                    return false;
                boolean b_hit = false;
                // A drag ends by snapping to the finger's final position and then flinging with
                // the last velocity.
                if (_isScrolling) {
                    scrollTo(_startScrollY + _oldY - y);
                    // fling scroll
                    startScroll();
                } else {
                    // a tap that only stops a running fling is not a hit
                    if (!_flingStopped)
                        b_hit = true;
                    else
                        b_hit = false;
                    stopScroll();
                    // A tap counts as a cell hit only when it did not merely stop a fling and no
                    // header button consumed it.
                    if (b_hit) {
                        if (headerHandleTouch(event))
                            b_hit = false;
                    }
                }
                // The tracker is recycled at the end of each gesture and obtained again on the
                // next event.
                _isScrolling = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                if (b_hit) {
                    hit(_oldX, _oldY);
                }
                return true;
            }
            // A second finger during a drag becomes the active pointer, and the start position is
            // rebased so the content does not jump.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (_isSelected == false)
                    return false;
                if (!_isScrolling)
                    return false;

                index = event.getActionIndex();
                _oldX = (int) event.getX(index);
                _oldY = (int) event.getY(index);
                _startScrollY = _scrollY;
                _activePointerId = event.getPointerId(index);
                break;
            }
            // Cancel ends the gesture without a hit or a fling and releases header presses.
            case MotionEvent.ACTION_CANCEL: {
                if (_drawMetricsSelection) {
                    _drawMetricsSelection = false;
                    postInvalidate();
                }
                if (_isSelected == false)
                    return false;
                _isSelected = false;
                _isScrolling = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                headerCancelTouch();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                if (_isSelected == false)
                    return false;
                if (!_isScrolling)
                    return false;

                onSecondaryPointerUp(event);
                break;
            }
        }

        // The view keeps receiving the gesture only while its touch down landed inside the view.
        if (_isSelected)
            return true;
        return false;
    }

    /**
     * Offers the event to the header buttons from top to bottom and stops at the first that
     * handles it. The scroll offset is passed because the buttons scroll with the content.
     */
    protected boolean headerHandleTouch(MotionEvent event) {
        if (_btnTitle.handleTouchEvent(event, _scrollY))
            return true;
        if (_btnArtist.handleTouchEvent(event, _scrollY))
            return true;
        if (_btnTabAuthor.handleTouchEvent(event, _scrollY))
            return true;
        if (_btnTempo.handleTouchEvent(event, _scrollY))
            return true;
        if (_btnGuitar.handleTouchEvent(event, _scrollY))
            return true;
        return false;
    }

    protected void headerCancelTouch() {
        _btnTitle.cancelTouchEvent();
        _btnArtist.cancelTouchEvent();
        _btnTabAuthor.cancelTouchEvent();
        _btnTempo.cancelTouchEvent();
        _btnGuitar.cancelTouchEvent();
    }

    /**
     * When the active finger lifts, the drag continues with another pointer: index 1 if the lifted
     * one was index 0, otherwise index 0. Positions are rebased and velocity tracking restarts.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);

        if (pointerId == _activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            _oldX = (int) ev.getX(newPointerIndex);
            _oldY = (int) ev.getY(newPointerIndex);
            _startScrollY = _scrollY;
            _activePointerId = ev.getPointerId(newPointerIndex);
            if (_velocityTracker != null)
                _velocityTracker.clear();
        }

    }

    /**
     * Computes the fling speed limit from the takt count: 3 screen heights per second up to 10
     * takts, 4 above 10, 5 above 40, 6 above 100 and 10 above 200. It then computes the largest
     * offset as content height minus view height. Content height is rows times row height plus
     * both margins and the header, where rows are the takt count or, in two-per-row mode, half of
     * it rounded up. Example: 21 takts two per row give 11 rows; at row height 355, _marginY 44
     * and header 350 that is 3905 + 88 + 350 = 4343 pixels, allowing offsets up to 2543 in an
     * 1800-pixel view.
     */
    protected void initScroll() {
        if (_song == null) {
            _scrollY = 0;
            _maxScrollY = 0;
            return;
        }
        int size = _song.getTaktsCount();
        int k = 3;
        if (size > 200)
            k = 10;
        else if (size > 100)
            k = 6;
        else if (size > 40)
            k = 5;
        else if (size > 10)
            k = 4;
        _maxVelocity = k * (float) _screenHeight;

        size = _song.getTaktsCount();
        if (_twoTaktsPerRow) {
            size++;
            size = size / 2;
        }
        int y = (_taktHeight + _space) * size + _marginY * 2 + _songHeaderY;
        getDrawingRect(_drawRect);
        size = _drawRect.height();
        _maxScrollY = y - size;
        if (_maxScrollY < 0)
            _maxScrollY = 0;
    }

    /**
     * Maps a tap to a takt, base note and cvant. y is converted to content coordinates by adding
     * the scroll offset and subtracting the view top, margin and header. Taps above the first row
     * or left of the view do nothing.
     */
    protected void hit(int x, int y) {
        long tick = SystemClock.elapsedRealtime();
        getDrawingRect(_drawRect);
        y = y + _scrollY;
        y = y - _drawRect.top;
        y = y - (_marginY + _songHeaderY);
        x = x - _drawRect.left;
        if (y < 0)
            return;
        if (x < 0)
            return;
        if (_song == null)
            return;

        boolean dblClicked = false;
        long delta_t = tick - _lastHitTime;

        // A second hit within 400 ms, or a tap on the already selected cell, counts as a double
        // tap and toggles the keyboard.
        if (delta_t <= 400)
            dblClicked = true;
        _lastHitTime = tick;

        int index = 0;
        int i = 0;

        int takts_count = _song.getTaktsCount();
        // Each row includes the gap below it, so a tap in the gap belongs to the row above.
        index = y / (_taktHeight + _space);
        // A tap in the left margin opens the tuning list only on the first row, and only when
        // hitMetrics flagged the same touch at touch down.
        if (x < _marginX) {
            if (_tunningHit && index == 0) {
                postInvalidate();
                changeTuning();
            }
            return;
        }

        // get takt to operate
        x = x - _marginX;
        // Each row holds one or two takts. In two-per-row mode, a tap beyond one takt width picks
        // the second takt, and x is made relative to it.
        i = index * (_twoTaktsPerRow ? 2 : 1);

        if (_twoTaktsPerRow && x > _taktWidth) {
            i++;
            x -= _taktWidth;
        }
        Takt takt = _song.getTakt(i);
        if (takt == null)
            return;

        int note_w = 0;
        BaseNote base_note = null;
        int start_w = _taktStart;
        int end_w = _taktEnd;
        int stepX = _taktWidth - (start_w + end_w);
        int cvant_w = 0;
        int cvant = 0;
        Cvant cvant_obj = null;

        int baseNotesCount = takt.getBaseNotesCount();
        note_w = stepX / baseNotesCount;

        // In the start strip x - start_w is negative, and division truncates toward zero. When the
        // strip is narrower than a base note this gives base note 0, fetched before the strip
        // check below.
        int note = (x - start_w) / note_w;

        base_note = takt.getBaseNote(note);
        if (base_note == null)
            return;
        cvant_w = note_w / base_note.getCvantsCount();

        // A tap in the start strip selects that takt's metric and opens the metrics dialog instead
        // of selecting a cell.
        if (x < start_w) {
            _selectedMetricsTakt = i;
            postInvalidate();
            changeMetrics();
            return;
        }
        // Computes the cell index within the base note. With note width 135, cvant width 67, start
        // 40 and x 380, this gives base note 2 and cvant (380 - 40 - 270) / 67 = 1.
        cvant = ((x - start_w - (note * note_w)) / cvant_w);
        cvant_obj = base_note.getCvant(cvant);
        if (cvant_obj == null)
            return;

        _selection._color = Themes.tabs_selectionColor;

        if (_selection.isSame(i, note, cvant)) {
            dblClicked = true;
        } else {
            // Tapping an empty cell moves one cell right and back with moveLeft, so if a longer
            // note to the left covers the cell, the selection snaps to that note. With no room to
            // move right, the cell is selected as tapped.
            if (cvant_obj.hasNote() == false) {
                _selection.set(i, note, cvant);
                activateSelection();
                if (_song.canMoveRight()) {
                    _song.moveRight(false);
                    moveLeft();
                } else {
                    _selection.set(i, note, cvant);

                }

            } else
                _selection.set(i, note, cvant);
            // Tells the activity the selected cell's time, using the base note's time when the
            // cvant has none.
            GuitarTabsActivity activity = activity();
            if (activity != null) {
                int time = cvant_obj.getTime();
                if (time <= 0)
                    time = base_note.getCvantTime();
                activity.onTabSelectionChanged(time);
            }
        }
        // Any tap ends backspace behaviour, so the next delete only clears.
        _backspaceBahave = false;
        if (dblClicked)
            toggleKeyboard();

        postInvalidate();
    }

    /**
     * Touch-down counterpart of hit, using the same coordinate mapping. It resets both flags
     * first, then only arms the tuning flag for the first row's left margin or highlights a takt's
     * metric strip.
     */
    protected void hitMetrics(int x, int y) {
        _tunningHit = false;
        _drawMetricsSelection = false;
        _selectedMetricsTakt = -1;
        getDrawingRect(_drawRect);
        y = y + _scrollY;
        y = y - _drawRect.top;
        y = y - (_marginY + _songHeaderY);
        x = x - _drawRect.left;
        if (y < 0)
            return;
        if (x < 0)
            return;
        if (_song == null)
            return;

        int index = 0;
        int i = 0;

        index = y / (_taktHeight + _space);
        if (x < _marginX) {
            if (index == 0)
                _tunningHit = true;
            return;
        }

        // get takt to operate
        x = x - _marginX;
        i = index * (_twoTaktsPerRow ? 2 : 1);

        if (_twoTaktsPerRow && x > _taktWidth) {
            i++;
            x -= _taktWidth;
        }
        Takt takt = _song.getTakt(i);
        if (takt == null)
            return;

        if (x < _taktStart) {
            _drawMetricsSelection = true;
            _selectedMetricsTakt = i;
            postInvalidate();
            return;
        }
    }

    /**
     * Dispatches play and header button clicks. The text buttons record _editedButton so the next
     * touch commits the edit. The instrument button toggles distortion on a non-empty song and
     * asks the activity to pick an instrument on an empty one.
     */
    @Override
    public void onClick(int btnType) {
        switch (btnType) {
            case PLAY_BTN:
                try {
                    if (_isPlaying)
                        stopPlay();
                    else
                        startPlay();
                } catch (Throwable tr) {
                }
                break;
            case BTN_TITLE:
                try {
                    _editedButton = BTN_TITLE;
                    activity().startEditButtonText(_btnTitle);
                } catch (Throwable tr) {
                }
                break;
            case BTN_ARTIST:
                try {
                    _editedButton = BTN_ARTIST;
                    activity().startEditButtonText(_btnArtist);
                } catch (Throwable tr) {
                }
                break;
            case BTN_TABAUTHOR:
                try {
                    _editedButton = BTN_TABAUTHOR;
                    activity().startEditButtonText(_btnTabAuthor);
                } catch (Throwable tr) {
                }
                break;
            case BTN_TEMPO:
                try {
                    activity().showBPMDialog(this, (int) _song.getBPM());
                } catch (Throwable tr) {
                }
                break;
            case BTN_GUITAR_BASS:
                try {
                    if (!_song.isEmpty())
                        setGuitarOrBassDist();
                    else
                        activity().selectInstrument();
                } catch (Throwable tr) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void redraw() {
        postInvalidate();
    }

    /**
     * Places a square button in the bottom-right corner, with a side two thirteenths of the
     * shorter view side capped at _maxPlayBtnSize and a margin of a third of the side. A
     * 1080-pixel shorter side gives 166 before the cap.
     */
    protected void setPlayBtnBounds() {
        try {
            int w = _drawRect.width();
            int h = _drawRect.height();
            int side = w > h ? h : w;

            side = 2 * side / 13;
            if (side > _maxPlayBtnSize)
                side = _maxPlayBtnSize;

            int marginX = side / 3;
            int left = _drawRect.right - side - marginX;
            int top = _drawRect.bottom - side - marginX;
            _tmpRect.set(left, top, left + side, top + side);
            _playButton.setBounds(_tmpRect);
        } catch (Throwable tr) {
        }
    }

    /**
     * Stacks the title (three bands high), then artist and tab author (1.5 bands each), then,
     * after a one-band gap, the tempo and instrument buttons side by side, split at the view
     * centre. _songHeaderY is the total height plus one band below the last line; with a 37-pixel
     * band that is 111 + 3 * 55 + 74 = 350.
     */
    protected void setHeaderButtonsBounds() {
        int h = 3 * _stringHeight;
        int half = h / 2;
        _songHeaderY = h + half + half + half + _stringHeight + _stringHeight;
        try {
            int left = _drawRect.left + _marginX;
            int top = _drawRect.top + _marginY;
            int w = _drawRect.width() - _marginX * 2;
            int center_x = (_drawRect.left + _drawRect.right) / 2;
            _tmpRect.set(left, top, left + w, top + h);
            _btnTitle.setBounds(_tmpRect);
            top += h;
            _tmpRect.set(left, top, left + w, top + half);
            _btnArtist.setBounds(_tmpRect);
            top += half;
            _tmpRect.set(left, top, left + w, top + half);
            _btnTabAuthor.setBounds(_tmpRect);
            top += half + _stringHeight;
            _tmpRect.set(left, top, center_x, top + half);
            _btnTempo.setBounds(_tmpRect);

            int w2 = _drawRect.right - _marginX - center_x;
            _tmpRect.set(center_x, top, center_x + w2, top + half);
            _btnGuitar.setBounds(_tmpRect);
        } catch (Throwable tr) {
        }
    }

    /**
     * The header buttons receive the scroll offset and move up with the content.
     */
    protected void drawHeader(Canvas canvas) {
        try {
            _btnTitle.draw(canvas, _scrollY);
            _btnArtist.draw(canvas, _scrollY);
            _btnTabAuthor.draw(canvas, _scrollY);
            _btnTempo.draw(canvas, _scrollY);
            _btnGuitar.draw(canvas, _scrollY);
        } catch (Throwable tr) {
        }
    }

    @Override
    public void playClick(int btnType) {
    }

    /**
     * Marks playback as running before loading, so editing callbacks that check _isPlaying refuse
     * to edit from here on. Playback starts at the selected takt. Without a sound player nothing
     * happens.
     */
    public void startPlay() {
        if (_soundPlayer == null)
            return;
        _isPlaying = true;
        try {
            _soundPlayer.loadSong(_song, _selection._takt);
            _playButton.switchOn();
            if (_player == null)
                return;
            _player.playSound();
            postInvalidate();
        } catch (Throwable tr) {

        }
    }

    /**
     * Clears the playing flag and switches the button off. onStop does the same when the sound
     * player reports a stop.
     */
    public void stopPlay() {
        if (_soundPlayer == null)
            return;
        _isPlaying = false;
        try {
            _playButton.switchOff();
            if (_player == null)
                return;
            _player.stopSound();
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    @Override
    public void onStop() {
        try {
            if (_playButton != null)
                _playButton.switchOff();
            postInvalidate();
            _isPlaying = false;
        } catch (Throwable tr) {
        }
    }

    /**
     * Detaches the view from the sound player's callbacks and drops both references, after which
     * startPlay and stopPlay do nothing.
     */
    public void freeAll() {
        if (_soundPlayer != null) {
            _soundPlayer.setStopListener(null);
            _soundPlayer.setSelectionPLayListener(null);
        }
        _player = null;
        _soundPlayer = null;
    }

    /**
     * These selection-play callbacks keep a copy of the editing selection and put it back, while
     * setPlaySelection moves the selection as playback advances.
     */
    @Override
    public void saveSelection() {
        _selectionSave.set(_selection);
    }

    @Override
    public void restoreSelection() {
        _selection.set(_selectionSave);
        postInvalidate();
    }

    @Override
    public void setPlaySelection(int takt, int base_note, int cvant) {
        _selection.set(takt, base_note, cvant);
        // The playback position uses its own colour and is forced visible, and the view scrolls so
        // the played takt stays on screen.
        _selection._color = _playSelectionColor;
        _selection._visible = true;
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Scrolls just enough to bring the selected takt's row into view. If the row's bottom is below
     * the visible band, the offset puts it at the bottom edge; if its top is above, at the top
     * edge. Example: row 5, row height 355 and margin plus header 394 give a bottom of 6 * 355 +
     * 394 = 2524, so an 1800-pixel view at offset 0 moves to 724.
     */
    public void makeSelectionVisible() {
        if (_song == null)
            return;
        try {
            int shift = _taktHeight + _space;
            int index = _selection._takt;
            if (_twoTaktsPerRow)
                index = index / 2;
            index++;
            shift = shift * index + (_marginY + _songHeaderY);
            getDrawingRect(_drawRect);
            int h = _drawRect.height();
            if (shift > (_scrollY + h))
                _scrollY = shift - h;
            else {
                shift = shift - (_taktHeight + _space);
                if (shift < _scrollY)
                    _scrollY = shift;
            }
        } catch (Throwable tr) {
        }
    }

    /**
     * Copies _selection into the song's active takt, base note and cvant so that Song operations
     * act on it. Every editing callback calls this first and gives up on false. A cvant index
     * outside the base note is reset to 0, in the selection as well.
     */
    protected boolean activateSelection() {
        if (_selection == null)
            return false;
        if (_song == null)
            return false;
        if (_selection.isEmpty())
            return false;

        Takt takt = _song.getTakt(_selection._takt);
        if (takt == null)
            return false;

        BaseNote base_note = takt.getBaseNote(_selection._baseNote);
        if (base_note == null)
            return false;
        Cvant cvant = base_note.getCvant(_selection._cvant);
        if (cvant == null) {
            _selection._cvant = 0;
            cvant = base_note.getCvant(_selection._cvant);
            if (cvant == null)
                return false;
        }
        base_note.setActiveCvant(_selection._cvant);
        takt.setActiveBaseNote(_selection._baseNote);
        _song.setActiveTact(_selection._takt);
        return true;
    }

    /**
     * Inverse of activateSelection. It reads the song's active indices into _selection after Song
     * moves or undo, and can report the cell's time, or its base note's, to the activity.
     */
    protected boolean reloadSelection(boolean generate_event) {
        if (_selection == null)
            return false;
        if (_song == null)
            return false;

        int takt_index = _song.getActiveTaktIndex();
        Takt takt = _song.getTakt(takt_index);
        if (takt == null)
            return false;

        int note_index = takt.getActiveBaseNoteIndex();
        BaseNote base_note = takt.getBaseNote(note_index);
        if (base_note == null)
            return false;
        int cvant_index = base_note.getActiveCvantIndex();
        Cvant cvant = base_note.getCvant(cvant_index);
        if (cvant == null)
            return false;

        _selection.set(takt_index, note_index, cvant_index);

        if (generate_event) {
            GuitarTabsActivity activity = activity();
            if (activity != null) {
                int time = cvant.getTime();
                if (time <= 0)
                    time = base_note.getCvantTime();
                activity.onTabSelectionChanged(time);
            }
        }

        return true;
    }

    protected void toggleKeyboard() {
        try {
            activity().toggleKeyboard();
            _backspaceBahave = false;
        } catch (Throwable tr) {
        }
    }

    /**
     * Writes a value on one string of the selected cvant inside an undo step, using the cvant's
     * own time or the base note's when it has none. During playback it only shows a message asking
     * to stop playback first.
     */
    @Override
    public void onStringKey(int stringIndex, int value, int flag) {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _backspaceBahave = false;
        Cvant cvant = _song.getActiveCvant();
        if (cvant == null)
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        int time = cvant.getTime();
        BaseNote base_note = _song.getActiveBaseNote();
        // Without a base note nothing changes, so the started undo step is cancelled rather than
        // recorded empty.
        if (base_note == null) {
            _cmdManager.cancelAction();
            return;
        }
        if (time <= 0)
            time = base_note.getCvantTime();
        cvant.setValue(stringIndex, value, time);
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * During playback the left key stops playback instead of moving.
     */
    @Override
    public void onLeftKey() {
        if (_isPlaying) {
            stopPlay();
            return;
        }
        if (!activateSelection())
            return;
        moveLeft();

        Cvant cvant = _song.getActiveCvant();
        if (cvant != null) {
            GuitarTabsActivity activity = activity();
            if (activity != null) {
                int time = cvant.getTime();
                if (time <= 0) {
                    BaseNote note = _song.getActiveBaseNote();
                    if (note != null)
                        time = note.getCvantTime();
                }
                activity.onTabSelectionChanged(time);
            }
        }

        _backspaceBahave = false;
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Moves the cursor one cell left. When that cell is empty, it looks further left for the
     * nearest cell with a value within the current base note and the one before it. If that note
     * is long enough to cover the entered cell, the selection moves to the note; otherwise it
     * returns to the entered empty cell.
     */
    private void moveLeft() {
        _song.moveLeft();
        Cvant initialCvant = _song.getActiveCvant();
        reloadSelection(false);
        if (initialCvant != null && initialCvant.hasNote())
            return;
        // The empty position may be covered by a longer note on the left
        // (e.g. inside a tuplet); in that case select that note instead.
        BaseNote previousBaseNote = _song.getActiveBaseNote();
        // Base note time of the first entered cell, used below to measure the overlap into it when
        // a note spills out of its own base note.
        int initialBaseNoteTime = (previousBaseNote != null) ? previousBaseNote.getCvantTime() : 0;
        boolean keepInitial = true;
        // movesSinceStart counts cells from the cell where the key was pressed, so a note found m
        // cells back covers the entered cell when it spans at least m cells.
        int movesSinceStart = 1;
        int baseNoteChanged = 0;
        while (_song.canMoveLeft()) {
            _song.moveLeft();
            movesSinceStart++;
            Cvant previousCvant = _song.getActiveCvant();
            BaseNote currentBaseNote = _song.getActiveBaseNote();
            if (currentBaseNote == null)
                break;
            if (currentBaseNote != previousBaseNote) {
                baseNoteChanged++;
                // The search stops once it enters a second different base note, which limits it to
                // the current and previous base notes.
                if (baseNoteChanged > 1)
                    break;
                previousBaseNote = currentBaseNote;
            }
            if (previousCvant == null || !previousCvant.hasNote())
                continue;

            int time = previousCvant.getTime();
            int currentBaseNoteTime = currentBaseNote.getCvantTime();
            if (time < currentBaseNoteTime) {
                int timesToSkip = getTimesToSkip(currentBaseNoteTime, time);
                // When the note spans more cells than remain in its base note, each overflowing
                // cell is counted in cells of the first base note. Example: a TIME_4 note in the
                // last of two TIME_8 cells spans 2 and overflows by 1; a TIME_16 first base note
                // counts that overflow as 2 cells, making 3.
                if (timesToSkip >= 2) {
                    int posInNote = currentBaseNote.getPosition();
                    int cvantsCount = currentBaseNote.getCvantsCount();
                    if ((posInNote + timesToSkip - 1) > (cvantsCount - 1)) {
                        int k = (posInNote + timesToSkip - 1) - (cvantsCount - 1);
                        int nextCvantTime = getTimesToSkip(initialBaseNoteTime, currentBaseNoteTime);
                        if (nextCvantTime > 0)
                            timesToSkip += k * (nextCvantTime - 1);
                    }
                }
                if (timesToSkip >= movesSinceStart)
                    keepInitial = false;
            }
            // Only the nearest cell with a value is examined, and the loop ends after it whatever
            // the outcome.
            break;
        }
        // activateSelection puts the song cursor back on the entered cell, which reloadSelection
        // stored before the search. Otherwise the selection is reloaded from the found note.
        if (keepInitial) {
            activateSelection();
        } else {
            reloadSelection(false);
        }
    }

    /**
     * Moves one cell right, or past all the cells a long note covers; a TIME_4 value in a TIME_8
     * base note moves two cells. The move is kept as an insert-takt undo step only when it
     * appended a takt; otherwise the step is cancelled.
     */
    @Override
    public void onRightKey() {
        if (_isPlaying) {
            stopPlay();
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_INSERT_TAKT, _song);

        Cvant editingCvant = _song.getActiveCvant();
        BaseNote currentBaseNote = _song.getActiveBaseNote();
        int timesToSkip = 1;
        if (editingCvant != null && editingCvant.hasNote() && currentBaseNote != null) {
            int time = editingCvant.getTime();
            int currentBaseNoteTime = currentBaseNote.getCvantTime();
            // shorter note inside the base note: skip the cvants it covers
            if (time < currentBaseNoteTime)
                timesToSkip = getTimesToSkip(currentBaseNoteTime, time);
        }
        int takts_count = _song.getTaktsCount();
        if (timesToSkip != 1) {
            int i = 0;
            boolean baseNoteChanged = false;
            for (i = 0; i < timesToSkip; i++) {
                _song.moveRight(true);
                // Leaving the base note early ends the skip, and after that, cvants reporting
                // isConnected without a value are also passed over.
                if (_song.getActiveBaseNote() != currentBaseNote) {
                    baseNoteChanged = true;
                    break;
                }
            }
            if (baseNoteChanged) {
                while (true) {
                    Cvant cvant = _song.getActiveCvant();
                    if (cvant == null)
                        break;
                    if (cvant.isConnected() && !cvant.hasNote())
                        _song.moveRight(true);
                    else
                        break;
                }
            }
        } else
            _song.moveRight(true);
        int takts_count_new = _song.getTaktsCount();
        _backspaceBahave = false;
        reloadSelection(true);
        makeSelectionVisible();
        postInvalidate();
        // Comparing takt counts shows whether moveRight appended a takt, which needs both an undo
        // step and a new scroll range.
        if (takts_count_new != takts_count) {
            _cmdManager.endAction(_song);
            initScroll();
        } else
            _cmdManager.cancelAction();
    }

    /**
     * Clears the selected cvant inside an undo step. The first press on a cell with values only
     * clears it. Pressing on an empty cell turns on backspace behaviour, which also moves left on
     * this press and on following ones until another key resets it. On the last takt, when the
     * cursor cannot move left and the takt is empty, the takt is deleted as its own undo step and
     * the cursor goes to the end of the new active takt.
     */
    @Override
    public void onDelKey(int def_time) {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);

        BaseNote base_note = _song.getActiveBaseNote();

        Cvant cvant = _song.getActiveCvant();
        // Emptiness is read before clear, since every cell is empty afterwards.
        boolean is_empty_cvant = (!cvant.hasNote());

        if (!_backspaceBahave && is_empty_cvant)
            _backspaceBahave = true;
        cvant.clear();

        _cmdManager.endAction(_song);

        if (_backspaceBahave) {
            if (_song.isLastTakt()) {
                int takt_index = _song.getActiveTaktIndex();
                Takt takt = _song.getTakt(takt_index);
                boolean is_last_takt = true;
                if (takt != null) {
                    if (takt.canMoveLeft() || !takt.isEmpty())
                        is_last_takt = false;
                }
                if (!is_last_takt) {
                    _song.moveLeft();
                } else {
                    _cmdManager.startAction(Command.CMD_DELETE_TAKT, _song);
                    boolean result = _song.deleteTakt(takt_index);
                    if (result) {
                        takt_index = _song.getActiveTaktIndex();
                        takt = _song.getTakt(takt_index);
                        if (takt != null)
                            takt.setPosAtEnd();
                        base_note = null;
                        initScroll();
                    }
                    _cmdManager.endAction(_song);
                }
            } else
                _song.moveLeft();
            reloadSelection(true);
        }

        // A base note left empty whose time exceeds def_time is reset to def_time, and
        // activateSelection runs again after that change.
        if (base_note != null && base_note.isEmpty() && base_note.getCvantTime() > def_time) {
            base_note.setCvantTime(def_time);
            activateSelection();
        }

        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Deletes the active takt as one undo step. When Song refuses, the step is cancelled and
     * nothing else changes.
     */
    @Override
    public void onDeleteBar() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;

        int takt_index = _song.getActiveTaktIndex();
        Takt takt = _song.getTakt(takt_index);
        if (takt == null)
            return;

        _cmdManager.startAction(Command.CMD_DELETE_TAKT, _song);
        boolean result = _song.deleteTakt(takt_index);
        if (result) {
            _song.setEdited(true);
            reloadSelection(true);
            System.gc();
            _cmdManager.endAction(_song);
            makeSelectionVisible();
            initScroll();
            postInvalidate();
            activity().msgShort("Deleted");
        } else {
            _cmdManager.cancelAction();
        }
    }

    /**
     * Inserts an empty takt with the current takt's metric right after it and makes the new takt
     * active, then updates the scroll range for the extra takt.
     */
    @Override
    public void onInsertBar() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;

        int takt_index = _song.getActiveTaktIndex();
        Takt takt0 = _song.getTakt(takt_index);
        if (takt0 == null)
            return;
        _cmdManager.startAction(Command.CMD_INSERT_TAKT, _song);
        int metrics = takt0.getMetric();
        Takt takt = new Takt(metrics);
        _song.insertTakt(takt, ++takt_index);
        _song.setActiveTact(takt_index);
        _song.setEdited(true);
        reloadSelection(true);
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        initScroll();

        postInvalidate();
        activity().msgShort("Bar was inserted");
    }

    /**
     * Toggles the tie on the selected cvant. drawRow then draws an arc from its stem to the next
     * shown time mark.
     */
    @Override
    public void onTieKey() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        Cvant cvant = _song.getActiveCvant();
        if (cvant != null)
            cvant.setTie(!cvant.isTie());
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Sets the selected cvant's time and the song's cvant time inside one undo step, and TIME_32
     * also removes slides. It then clears the taken flags on the cvant after the active one and on
     * the first cvant of the following base note, which may lie in the next takt. Finally it lets
     * that next base note give up cells if this one now needs them.
     */
    @Override
    public void onTimeKey(int time) {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        Cvant cvant = _song.getActiveCvant();
        if (cvant != null) {
            cvant.setTime(time);
            if (time == Cvant.TIME_32)
                cvant.clearSlides();
        }
        _song.setCvantTime(time);
        BaseNote baseNote = _song.getActiveBaseNote();
        Takt takt = null;
        BaseNote nextBaseNote = null;
        int baseNotesCount = 0;
        if (baseNote != null) {
            takt = _song.getTakt(_selection._takt);
            baseNotesCount = takt.getBaseNotesCount();
            if (_selection._baseNote >= baseNotesCount - 1) {
                takt = _song.getTakt(_selection._takt + 1);
                if (takt != null) {
                    nextBaseNote = takt.getBaseNote(0);
                    // The undo manager is told before the next takt is modified.
                    _cmdManager.nextTaktWillBeChanged(_song);
                }
            } else {
                nextBaseNote = takt.getBaseNote(_selection._baseNote + 1);
            }
            int pos = baseNote.getActiveCvantIndex();
            baseNote.clearTakenFlagForCvantsAtPos(pos + 1);
            if (nextBaseNote != null) {
                nextBaseNote.clearTakenFlagForCvantsAtPos(0);
            }
            int needed_cvants = baseNote.getNeededCvantsFromNextNote();
            if (needed_cvants > 0) {
                if (nextBaseNote != null) {
                    nextBaseNote.takeTimeFromNote(baseNote.getCvantTime(), needed_cvants);
                }
            }
        }
        reloadSelection(true);
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }


    /**
     * Draws an oval right-aligned and vertically centred in r, with height 0.6 of the width. When
     * that is taller than r, the height becomes r's height and the width 10/6 of it. A 30 by 10
     * rect would need height 18, so the oval becomes 16.7 by 10. The oval object is static and
     * shared.
     */
    public static void drawNoteBody(Canvas cv, Paint pnt, Rect r) {
        float w = r.width();
        float h = 0.6f * w;
        float max_h = r.height();
        if (h > max_h) {
            w = 10.0f * max_h / 6;
            h = max_h;
        }
        _oval.right = r.right;
        _oval.left = _oval.right - w;
        int top = (r.top + r.bottom) / 2;
        _oval.top = top - h / 2;
        _oval.bottom = _oval.top + h;
        cv.drawOval(_oval, pnt);
    }

    /**
     * Applies the dialog's tempo to the song and the tempo button. This change is not an undo
     * step.
     */
    @Override
    public void BPMSelected(int bpm) {
        try {
            _song.setBPM(bpm);
            _song.setEdited(true);
            _btnTempo.setBPM(bpm);
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    /**
     * Changes only the song's tuning, which drawTunning reads on the next frame. This change is
     * not an undo step.
     */
    public void tunningSelected(int tunning) {
        try {
            _song.setTunning(tunning);
            _song.setEdited(true);
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    /**
     * Returns the effective time of the selected cell without moving the song cursor, or 0 when
     * the selection does not point at an existing cell.
     */
    public int getActiveCvantTime() {
        if (_selection == null)
            return 0;
        if (_song == null)
            return 0;
        if (_selection.isEmpty())
            return 0;

        Takt takt = _song.getTakt(_selection._takt);
        if (takt == null)
            return 0;

        BaseNote base_note = takt.getBaseNote(_selection._baseNote);
        if (base_note == null)
            return 0;
        Cvant cvant = base_note.getCvant(_selection._cvant);
        if (cvant == null)
            return 0;
        int time = cvant.getTime();
        if (time <= 0)
            time = base_note.getCvantTime();
        return time;
    }

    public Song song() {
        return _song;
    }

    /**
     * Ignores a null song. initStringsCount runs first because it loads _instrument, which
     * initHeaderButtons reads.
     */
    public void setSong(Song song) {
        if (song == null)
            return;
        _song = song;
        initStringsCount();
        initHeaderButtons();
        initScroll();
        postInvalidate();
    }

    /**
     * Applies the dialog result to the takt saved by hit, and does nothing when no takt is saved.
     * This change is not an undo step.
     */
    @Override
    public void MetricsSelected(int metricsCode) {
        try {
            if (_selectedMetricsTakt < 0)
                return;
            Takt takt = _song.getTakt(_selectedMetricsTakt);
            if (takt == null)
                return;
            takt.setMetrics(metricsCode);
            _song.setEdited(true);
            postInvalidate();
        } catch (Throwable tr) {
        }

    }

    /**
     * Opens the metrics dialog with the saved takt's current metric. The choice comes back through
     * MetricsSelected.
     */
    public void changeMetrics() {
        try {
            if (_selectedMetricsTakt < 0)
                return;
            Takt takt = _song.getTakt(_selectedMetricsTakt);
            if (takt == null)
                return;
            int metric = takt.getMetric();
            activity().showMetricsDialog(this, metric);
        } catch (Throwable tr) {
        }

    }

    public void changeTuning() {
        try {
            activity().showTuningsList(_instrument);
        } catch (Throwable tr) {
        }
    }

    /**
     * Copies the active takt and its metric into the clipboard takt. The song itself is unchanged,
     * so no undo step is recorded.
     */
    @Override
    public void onCopyBar() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        int takt_index = _song.getActiveTaktIndex();
        Takt takt = _song.getTakt(takt_index);
        if (takt == null)
            return;
        int metrics = takt.getMetric();
        _savedTakt.clear();
        _savedTakt.setMetrics(metrics);
        _savedTakt.copyFrom(takt);
        _bBarClipboardOn = true;
        makeSelectionVisible();
        postInvalidate();
        System.gc();
        activity().msgShort("Bar " + (takt_index + 1) + " was saved to clipboard");
    }

    /**
     * Replaces the active takt's contents and metric with the clipboard as one undo step. It
     * refuses until a takt has been copied.
     */
    @Override
    public void onPasteBar() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        if (!_bBarClipboardOn) {
            activity().msgShort("Clipboard is empty");
            return;
        }
        int takt_index = _song.getActiveTaktIndex();
        Takt takt = _song.getTakt(takt_index);
        if (takt == null)
            return;
        if (_savedTakt == null)
            return;
        _cmdManager.startAction(Command.CMD_EDIT_TAKT, _song);
        _song.setEdited(true);
        int metrics = _savedTakt.getMetric();
        takt.clear();
        takt.setMetrics(metrics);
        takt.copyFrom(_savedTakt);
        reloadSelection(true);
        System.gc();
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }


    /**
     * Empties the active takt as one undo step, then reloads the selection from the cursor Song
     * leaves.
     */
    @Override
    public void onClearBar() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;

        int takt_index = _song.getActiveTaktIndex();
        Takt takt = _song.getTakt(takt_index);
        if (takt == null)
            return;

        _cmdManager.startAction(Command.CMD_EDIT_TAKT, _song);
        _song.setEdited(true);
        takt.clear();
        reloadSelection(true);
        System.gc();
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
        activity().msgShort("Cleared");
    }

    public void setKeyboardOff() {
        _bKeyboardOn = false;
    }

    public void setKeyboardOn() {
        _bKeyboardOn = true;
    }

    /**
     * Writes the bend amount, using the absolute value of a negative amount. 0 writes nothing; 1
     * writes a small "1" above-left and "2" below-right joined by a slash; any other value writes
     * "full". The text is drawn at 1/1.7 of the current size, which is restored afterwards.
     */
    protected void drawBendType(Canvas canvas, int x, int y, int color, int bendType) {
        if (bendType < 0)
            bendType = -bendType;
        if (bendType == 0)
            return;

        String str = null;
        float oldTextSize = _tpaint.getTextSize();
        _tpaint.setTextSize(oldTextSize / 1.7f);
        _tpaint.setColor(color);
        if (bendType == 1) {
            // draw "1/2"
            str = "2";
            int w2 = 0;
            _tpaint.getTextBounds(str, 0, str.length(), _textRect);
            int w1 = _textRect.width();
            int h1 = _textRect.height();
            // Offsets come from the height of "2": a height of 12 gives a raise of 14 * 5 / 12 = 5
            // and a gap of 23 / 12 = 1 pixel.
            int half_threequarters = (h1 + 2) * 5 / 12;
            int dy = (h1 + 11) / 12;
            int dx = (int) (w1 * 0.3f);
            str = "1";
            canvas.drawText(str, x - (w1 + dx), y - (dy + half_threequarters), _tpaint);
            _tpaint.getTextBounds(str, 0, str.length(), _textRect);
            w2 = _textRect.width();
            str = "2";
            canvas.drawText(str, x + dx, y - dy, _tpaint);

            int line_x = x - (w2 + 1) / 2;
            int line_y = y - (half_threequarters / 2 + dy);
            canvas.drawLine(line_x, line_y, x + w2 * 4 / 10, line_y - h1, _tpaint);
        } else {
            str = "full";
            _tpaint.getTextBounds(str, 0, str.length(), _textRect);
            canvas.drawText(str, x - _textRect.width() / 2, y - _textRect.height() / 8,
                _tpaint);
        }
        _tpaint.setTextSize(oldTextSize);
    }

    /**
     * Labels a slide with a number derived from the first string, from _startString on, whose
     * getStringPragche is 0 or more. The slide amount is subtracted for a slide up, without going
     * below 0, and added for a slide down; 7 with a slide up of 2 shows "5". A positive slide down
     * takes precedence. Amounts above 2, or no string with such a value, draw nothing.
     */
    protected void drawSlideValue(Canvas canvas, int x, int y, int color, Cvant cvant) {
        if (cvant == null)
            return;
        boolean slideUp = false;
        int val = cvant._slideDown;
        if (val <= 0) {
            val = cvant._slideUp;
            if (val <= 0)
                return;
            slideUp = true;
        }

        if (val > 2)
            return;
        String str = null;
        float oldTextSize = _tpaint.getTextSize();
        _tpaint.setTextSize(oldTextSize / 1.7f);
        _tpaint.setColor(color);

        int string = 0;
        string = _startString;
        int pragche = 0;
        int i = _startString;
        while (i <= this._allStringsCount) {
            pragche = cvant.getStringPragche(i);
            if (pragche >= 0)
                break;
            i++;
        }

        if (pragche < 0)
            return;
        if (slideUp) {
            pragche = pragche - val;
            if (pragche < 0)
                pragche = 0;
        } else {
            pragche = pragche + val;
        }
        str = "" + pragche;
        _tpaint.getTextBounds(str, 0, str.length(), _textRect);
        int w1 = _textRect.width();
        int h1 = _textRect.height();
        int half_threequarters = (h1 + 2) * 5 / 12;
        int dy = (h1 + 11) / 12;
        int dx = (int) (w1 * 0.3f);
        x -= dx;
        y -= dy;
        canvas.drawText(str, x, y, _tpaint);
        _tpaint.setTextSize(oldTextSize);
    }

    /**
     * Writes a small "5" below the given point, for TIME_8_TUPLET_5 only.
     */
    protected void drawTupletValue(Canvas canvas, int x, int y, int color, int time) {
        if (time != Cvant.TIME_8_TUPLET_5)
            return;
        String str = null;
        float oldTextSize = _tpaint.getTextSize();
        _tpaint.setTextSize(oldTextSize / 1.7f);
        str = "" + 5;
        _tpaint.getTextBounds(str, 0, str.length(), _textRect);
        canvas.drawText(str, x, y + _textRect.height(), _tpaint);
        _tpaint.setTextSize(oldTextSize);
    }

    /**
     * Bends and slides exclude each other, so slides are cleared first. Inside one undo step, the
     * stored bend-up moves from 0 to 2, 2 to 1 and 1 to 0, and any other value to 2.
     */
    @Override
    public void onBendUp() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        Cvant cvant = _song.getActiveCvant();
        if (cvant != null) {
            cvant.clearSlides();
            int val = 0;
            int idx = 0;
            val = cvant.getBendUp();
            switch (val) {
                case 0:
                    idx = 2;
                    break;
                case 1:
                    idx = 0;
                    break;
                case 2:
                    idx = 1;
                    break;
                default:
                    idx = 2;
                    break;
            }
            cvant.setBendUp(idx);
        }
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Same cycle for bend down, also clearing slides first.
     */
    @Override
    public void onBendDown() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        Cvant cvant = _song.getActiveCvant();
        if (cvant != null) {
            cvant.clearSlides();
            int val = 0;
            int idx = 0;
            val = cvant.getBendDown();
            switch (val) {
                case 0:
                    idx = 2;
                    break;
                case 1:
                    idx = 0;
                    break;
                case 2:
                    idx = 1;
                    break;
                default:
                    idx = 2;
                    break;
            }
            cvant.setBendDown(idx);
        }
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Clears bends, then steps the slide-up amount through 0, 1, 2, 3 and back to 0. The amount
     * drops to 0 when it would push the first value found below 0: a value of 1 allows 1 but not
     * 2. Nothing is set when no string has a value, and TIME_32 cvants always get 0.
     */
    @Override
    public void onSlideUp() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        Cvant cvant = _song.getActiveCvant();
        if (cvant != null) {
            cvant.clearBends();
            int val = 0;
            int idx = 0;
            int time = cvant.getTime();
            if (time != Cvant.TIME_32) {
                val = cvant.getSlideUp();
                idx = val + 1;
                if (idx > 3)
                    idx = 0;

                int string = this._startString;
                int pragche = 0;
                int i = _startString;
                while (i <= this._allStringsCount) {
                    pragche = cvant.getStringPragche(i);
                    if (pragche >= 0)
                        break;
                    i++;
                }
                if (pragche >= 0) {
                    if ((pragche - idx) < 0)
                        idx = 0;

                    cvant.setSlideUp(idx);
                }
            } else {
                idx = 0;
                cvant.setSlideUp(idx);
            }
        }
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Same cycle for slide down, without the lower-bound check, since sliding down adds to the
     * value. TIME_32 cvants get 0.
     */
    @Override
    public void onSlideDown() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        Cvant cvant = _song.getActiveCvant();
        if (cvant != null) {
            cvant.clearBends();
            int val = 0;
            int idx = 0;
            int time = cvant.getTime();
            if (time != Cvant.TIME_32) {
                val = cvant.getSlideDown();
                idx = val + 1;
                if (idx > 3)
                    idx = 0;
                cvant.setSlideDown(idx);
            } else {
                idx = 0;
                cvant.setSlideDown(idx);
            }
        }
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Toggles vibrato inside an undo step.
     */
    @Override
    public void onVibrato() {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        Cvant cvant = _song.getActiveCvant();
        if (cvant != null) {
            if (cvant.isVibrato())
                cvant.setVibrato(false);
            else
                cvant.setVibrato(true);
        }
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Draws 2 * width / h half waves along beg_y, each a quadratic arc whose control point
     * alternates h / 2 above and below. Width 40 and h 10 give 8 half waves of 5 pixels each. A
     * width under h / 2 yields no parts and no arcs.
     */
    public static void drawCurve(Canvas cv, Paint p, Path path, int x, int right,
                                 int beg_y, int h) {
        if (cv == null)
            return;
        if (p == null)
            return;
        if (path == null)
            return;
        int delta_x = right - x;
        if (delta_x < 0)
            delta_x = -delta_x;
        // number of half waves
        int parts = delta_x * 2 / h;
        int h2 = h / 2;
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.STROKE);
        path.reset();
        float px = x;
        float py = beg_y;
        path.moveTo(px, py);
        float step = (float) delta_x / parts;
        float dx = step / 2.0f;
        float up_y = beg_y - h2;
        float cur_y = up_y;
        for (int i = 0; i < parts; i++) {
            float cp_x = px + dx;
            px += step;
            path.quadTo(cp_x, cur_y, px, py);
            if (cur_y < py)
                cur_y = beg_y + h2;
            else
                cur_y = up_y;
        }
        cv.drawPath(path, p);
        path.reset();
        p.setStyle(style);
    }

    /**
     * Draws a curve from (bend_x, bend_y - bend_h) bending through the top-right corner down to
     * (right, bend_y), then a filled arrowhead at the bottom pointing down. The arrowhead is
     * bend_h / 8 tall, or 2 when that is 0. The paint style is restored and the path reset
     * afterwards.
     */
    public static void drawBendDown(Canvas cv, Paint p, Path path, int bend_x,
                                    int right, int bend_y, int bend_h) {
        if (cv == null)
            return;
        if (p == null)
            return;
        if (path == null)
            return;
        path.reset();
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.STROKE);
        float m1x = bend_x;
        float m1y = bend_y - bend_h;
        float cx = right;
        float cy = bend_y - bend_h;
        float m2x = right;
        float m2y = bend_y;
        path.moveTo(m1x, m1y);
        path.quadTo(cx, cy, m2x, m2y);
        cv.drawPath(path, p);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        int h2 = bend_h / 8;
        if (h2 == 0)
            h2 = 2;
        float ov = h2 / 2;
        path.reset();
        cx = right;
        cy = bend_y;
        m2x = right - ov;
        m2y = bend_y - h2;
        float m3x = ov + right;
        float m3y = bend_y - h2;
        float m4x = right;
        float m4y = bend_y;
        // arrow head
        path.moveTo(cx, cy);
        path.lineTo(m2x, m2y);
        path.lineTo(m3x, m3y);
        path.lineTo(m4x, m4y);
        cv.drawPath(path, p);
        p.setStyle(style);
        path.reset();
    }

    /**
     * Mirror of drawBendDown. The curve rises from (bend_x, bend_y) through the bottom-right
     * corner to (right, bend_y - bend_h), and the arrowhead points up at the top.
     */
    public static void drawBendUp(Canvas cv, Paint p, Path path, int bend_x,
                                  int right, int bend_y, int bend_h) {
        if (cv == null)
            return;
        if (p == null)
            return;
        if (path == null)
            return;
        Paint.Style style = p.getStyle();
        path.reset();
        p.setStyle(Paint.Style.STROKE);
        float m1x = bend_x;
        float m1y = bend_y;
        float cx = right;
        float cy = bend_y;
        float m2x = right;
        float m2y = bend_y - bend_h;
        path.moveTo(m1x, m1y); // the start point
        // draw curve to opposite bend point
        path.quadTo(cx, cy, m2x, m2y);
        cv.drawPath(path, p);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        int h2 = bend_h / 8;
        if (h2 == 0)
            h2 = 2;
        float ov = h2 / 2;
        path.reset();
        cx = right;
        cy = bend_y - bend_h;
        m2x = right - ov;
        m2y = bend_y - bend_h + h2;
        float m3x = ov + right;
        float m3y = bend_y - bend_h + h2;
        float m4x = right;
        float m4y = bend_y - bend_h;
        // arrow head
        path.moveTo(cx, cy);
        path.lineTo(m2x, m2y);
        path.lineTo(m3x, m3y);
        path.lineTo(m4x, m4y);
        cv.drawPath(path, p);
        p.setStyle(style);
        path.reset();
    }

    /**
     * Draws a curve that drops from (bend_x, bend_y - bend_h) through the bottom-left corner and
     * runs right to (right, bend_y), ending in a small filled triangle at the right end.
     */
    public static void drawBendDownNoUp(Canvas cv, Paint p, Path path,
                                        int bend_x, int right, int bend_y, int bend_h) {
        if (cv == null)
            return;
        if (p == null)
            return;
        if (path == null)
            return;
        path.reset();
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.STROKE);
        float m1x = bend_x;
        float m1y = bend_y - bend_h;
        float cx = bend_x;
        float cy = bend_y;
        float m2x = right;
        float m2y = bend_y;
        path.moveTo(m1x, m1y);
        path.quadTo(cx, cy, m2x, m2y);
        cv.drawPath(path, p);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        int h2 = bend_h / 8;
        if (h2 == 0)
            h2 = 2;
        float ov = h2 / 2;
        path.reset();
        cx = right;
        cy = bend_y + ov;
        m2x = right;
        m2y = bend_y - ov;
        float m3x = right - h2;
        float m3y = bend_y + ov;
        float m4x = right;
        float m4y = bend_y + ov;
        // arrow head
        path.moveTo(cx, cy);
        path.lineTo(m2x, m2y);
        path.lineTo(m3x, m3y);
        path.lineTo(m4x, m4y);
        cv.drawPath(path, p);
        p.setStyle(style);
        path.reset();
    }

    /**
     * Draws a thick bar at left, four times the paint's stroke (1 pixel when the stroke is 0 or
     * less), then a thin bar after a gap of thick plus thin width. Two dots of radius thick / 1.3
     * sit two radii right of the thin bar, three eighths of the height from top and bottom. A
     * stroke of 1 gives a 4-pixel bar, the thin bar at left + 5 and dots of radius about 3.1.
     */
    public static void drawStartRepeat(Canvas cv, Paint p, int left, int top, int bottom) {
        if (cv == null)
            return;
        if (p == null)
            return;

        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        float path_w = p.getStrokeWidth();

        float new_path_w = 4 * path_w;
        if (path_w <= 0)
            new_path_w = 1;
        float dot_r = new_path_w / 1.3f;
        p.setStrokeWidth(new_path_w);
        float x = left;
        float y1 = top;
        float y2 = bottom;
        cv.drawLine(x, y1, x, y2, p);
        p.setStrokeWidth(path_w);
        float delta = (left + (new_path_w + path_w));
        x = (int) delta;
        cv.drawLine(x, y1, x, y2, p);
        // The division by 8 is done before the multiply, so a height of 90 gives 11 * 3 = 33.
        delta = ((bottom - top) / 8) * 3;
        float xc = 2 * dot_r;
        xc = (int) (x + xc);
        cv.drawCircle(xc, y1 + delta, dot_r, p);
        cv.drawCircle(xc, y2 - delta, dot_r, p);

        p.setStyle(style);
    }

    /**
     * Mirror of drawStartRepeat: the thick bar sits at right, the thin bar to its left, and the
     * dots two radii further left.
     */
    public static void drawEndRepeat(Canvas cv, Paint p, int right, int top, int bottom) {
        if (cv == null)
            return;
        if (p == null)
            return;
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        float path_w = p.getStrokeWidth();

        float new_path_w = 4 * path_w;
        if (path_w <= 0)
            new_path_w = 1;
        float dot_r = new_path_w / 1.3f;
        p.setStrokeWidth(new_path_w);
        int x = right;
        float y1 = top;
        float y2 = bottom;
        cv.drawLine(x, y1, x, y2, p);
        p.setStrokeWidth(path_w);
        float delta = (right - (new_path_w + path_w));
        x = (int) delta;
        cv.drawLine(x, y1, x, y2, p);
        delta = ((bottom - top) / 8) * 3;
        float xc = 2 * dot_r;
        xc = (int) (x - xc);
        cv.drawCircle(xc, y1 + delta, dot_r, p);
        cv.drawCircle(xc, y2 - delta, dot_r, p);

        p.setStyle(style);
    }

    /**
     * Returns the value on the given string of the selected cvant, or -1 when the selection is
     * invalid or has no cvant. It also moves the song cursor to the selection.
     */
    @Override
    public int getCurrentPragche(int string) {
        try {
            if (!activateSelection())
                return -1;
            Cvant cvant = _song.getActiveCvant();
            if (cvant == null)
                return -1;
            return cvant.getStringPragche(string);
        } catch (Throwable tr) {
        }
        return -1;
    }

    @Override
    public void onUndoKey() {
        try {
            if (_isPlaying) {
                activity().msgShort("停止播放以进行编辑");
                return;
            }
            if (!activateSelection())
                return;
            undo();
        } catch (Throwable tr) {
        }
    }

    /**
     * Undo and redo let the command manager change the song, then copy the song cursor back into
     * the selection and bring it into view.
     */
    public void undo() {
        try {
            _cmdManager.undo(_song);
            System.gc();
            reloadSelection(true);
            makeSelectionVisible();
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    public void redo() {
        try {
            _cmdManager.redo(_song);
            System.gc();
            reloadSelection(true);
            makeSelectionVisible();
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    /**
     * Removes the value on one string of the selected cvant inside an undo step.
     */
    @Override
    public void onClearStringValue(int stringIndex, int flag) {
        if (_isPlaying) {
            activity().msgShort("停止播放以进行编辑");
            return;
        }
        if (!activateSelection())
            return;
        _backspaceBahave = false;
        Cvant cvant = _song.getActiveCvant();
        if (cvant == null)
            return;
        _cmdManager.startAction(Command.CMD_EDIT, _song);
        _song.setEdited(true);
        cvant.removeValue(stringIndex);
        _cmdManager.endAction(_song);
        makeSelectionVisible();
        postInvalidate();
    }

    /**
     * Copies values from the nearest earlier cell with values into the selected cell, then moves
     * right. The search moves the song cursor, and activateSelection puts it back on the selection
     * before copying.
     */
    @Override
    public void onRepeateBeat() {
        try {
            if (_isPlaying) {
                activity().msgShort("停止播放以进行编辑");
                return;
            }
            if (!activateSelection())
                return;
            _backspaceBahave = false;

            Cvant cvant = _song.getActiveCvant();
            if (cvant == null)
                return;
            Cvant prev_note_cvant = null;
            while (_song.canMoveLeft()) {
                _song.moveLeft();
                prev_note_cvant = _song.getActiveCvant();
                if (prev_note_cvant == null || prev_note_cvant.hasNote())
                    break;
            }
            if (prev_note_cvant == null)
                return;
            if (!activateSelection())
                return;
            if (!prev_note_cvant.hasNote())
                return;
            _cmdManager.startAction(Command.CMD_EDIT, _song);
            _song.setEdited(true);
            cvant.copyValuesFrom(prev_note_cvant);
            _cmdManager.endAction(_song);
            // onRightKey runs as a separate action and keeps an undo step only if it appends a
            // takt.
            onRightKey();
            makeSelectionVisible();
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    public void stopIfPlaying() {
        if (!_isPlaying)
            return;
        try {
            stopPlay();
        } catch (Throwable tr) {
        }
    }

    /**
     * Toggles the start-repeat flag of the active takt, which drawRow shows on the takt's left bar
     * line. This change is not an undo step.
     */
    @Override
    public void onStartLoop() {
        try {
            if (_isPlaying) {
                activity().msgShort("停止播放以进行编辑");
                return;
            }
            if (!activateSelection())
                return;
            int takt_index = _song.getActiveTaktIndex();
            if (takt_index < 0)
                return;
            Takt takt = _song.getTakt(takt_index);
            if (takt == null)
                return;
            takt.setStartRepeat(!takt.isStartRepeat());
            _song.setEdited(true);
            makeSelectionVisible();
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    /**
     * Toggles end-repeat, which drawRow shows on the takt's right bar line. This change is not an
     * undo step.
     */
    @Override
    public void onEndLoop() {
        try {
            if (_isPlaying) {
                activity().msgShort("停止播放以进行编辑");
                return;
            }
            if (!activateSelection())
                return;
            int takt_index = _song.getActiveTaktIndex();
            if (takt_index < 0)
                return;
            Takt takt = _song.getTakt(takt_index);
            if (takt == null)
                return;
            takt.setEndRepeat(!takt.isEndRepeat());
            _song.setEdited(true);
            makeSelectionVisible();
            postInvalidate();
        } catch (Throwable tr) {
        }
    }

    /**
     * Switches the instrument only on an empty song, showing a message otherwise. Distortion is
     * kept only for bass and guitar, the tuning resets to the instrument's default, and the string
     * count, header label, sound player and activity are updated.
     */
    protected void setInstrument(int instrument, boolean dist) {
        if (_song == null)
            return;
        try {
            GuitarTabsActivity act = activity();
            if (act == null)
                return;
            if (!_song.isEmpty()) {
                act.msg("Tab is not empty!");
                return;
            }
            _song.setInstrument(instrument);

            _instrument = _song.getInstrument();
            if (_instrument == Song.BASS || _instrument == Song.GUITAR) {
                _song._dist = dist;
            } else {
                _song._dist = false;
            }
            _soundPlayer.setDistOn(_song._dist);

            if (_instrument == Song.BASS)
                _song.setTunning(Song.TUNNING_STANDARD_BASS);
            else if (_instrument == Song.UKULELE)
                _song.setTunning(Song.TUNNING_STANDARD_UKE);
            else if (_instrument == Song.BANJO)
                _song.setTunning(Song.TUNNING_OPEN_G_BANJO);
            else
                _song.setTunning(Song.TUNNING_STANDARD);
            initStringsCount();

            if (!_song._dist) {
                if (_instrument == Song.BASS)
                    _btnGuitar.setText("bass tab");
                else if (_instrument == Song.UKULELE)
                    _btnGuitar.setText("ukulele tab");
                else if (_instrument == Song.BANJO)
                    _btnGuitar.setText("banjo tab");
                else
                    _btnGuitar.setText("guitar tab");
            } else {
                if (_instrument == Song.BASS)
                    _btnGuitar.setText("dist bass tab");
                else if (_instrument == Song.UKULELE)
                    _btnGuitar.setText("ukulele tab");
                else if (_instrument == Song.BANJO)
                    _btnGuitar.setText("banjo tab");
                else
                    _btnGuitar.setText("dist guitar tab");
            }
            act.setToInstrument(_instrument);
            postInvalidate();
        } catch (Throwable t) {
        }

    }

    /**
     * Toggles pm on a cvant with values as an undo step, then moves right in every case, so pm can
     * be entered cell after cell. On an empty cvant the started step is cancelled.
     */
    @Override
    public void onPM() {
        try {
            if (_isPlaying) {
                activity().msgShort("停止播放以进行编辑");
                return;
            }
            if (!activateSelection())
                return;
            _backspaceBahave = false;
            Cvant cvant = _song.getActiveCvant();
            if (cvant == null) {
                onRightKey();
                return;
            }
            _cmdManager.startAction(Command.CMD_EDIT, _song);
            _song.setEdited(true);
            if (!cvant.hasNote()) {
                _cmdManager.cancelAction();
                onRightKey();
                return;
            }
            cvant.setPM(!cvant.isPM());
            _cmdManager.endAction(_song);
            makeSelectionVisible();
            postInvalidate();
            onRightKey();
        } catch (Throwable tr) {
        }
    }

    /**
     * Toggles distortion for a non-empty guitar or bass song and updates the label and the sound
     * player. Other instruments get a message and no change.
     */
    void setGuitarOrBassDist() {
        GuitarTabsActivity act = activity();
        if (act == null)
            return;
        if (_song.isEmpty())
            return;
        // distortion can be switched only for guitar or bass
        if (_instrument != Song.GUITAR && _instrument != Song.BASS) {
            act.msg("Tab is not empty!");
            return;
        }
        if (_song._dist)
            _song._dist = false;
        else
            _song._dist = true;
        _song.setEdited(true);
        if (!_song._dist) {
            if (_instrument == Song.BASS)
                _btnGuitar.setText("bass tab");
            else if (_instrument == Song.UKULELE)
                _btnGuitar.setText("ukulele tab");
            else
                _btnGuitar.setText("guitar tab");
        } else {
            if (_instrument == Song.BASS)
                _btnGuitar.setText("dist bass tab");
            else if (_instrument == Song.UKULELE)
                _btnGuitar.setText("ukulele tab");
            else
                _btnGuitar.setText("dist guitar tab");
        }
        _soundPlayer.setDistOn(_song._dist);
        postInvalidate();
    }

    /**
     * A touch down outside the visible menu hides it and consumes the touch.
     */
    protected boolean hideMenuIfNeeded(MotionEvent event) {
        if (!_menuVisible)
            return false;
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (!_menu.isPointInside(x, y)) {
                    hideMenu();
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Shows the standard items and sets item 11's visibility from the activity's product info flag
     * before the menu is displayed.
     */
    public void prepareMenu() {
        try {
            if (_menu == null)
                return;
            if (!activity()._productInfo._isPro)
                _menu.makeItemVisible(11, true);
            else
                _menu.makeItemVisible(11, false);

            _menu.makeItemVisible(MenuBar.MENU_EXPORT_PDF, true);
            _menu.makeItemVisible(MenuBar.MENU_EXPORT_MIDI, true);
            _menu.makeItemVisible(MenuBar.MENU_SETTINGS, true);
            _menu.makeItemVisible(MenuBar.MENU_ABOUT, true);
            _menu.makeItemVisible(MenuBar.MENU_MORE, true);

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Clears the list before adding entries, so repeated calls do not duplicate them.
     */
    private void loadMenu(Context cx) {
        try {
            _menu.init(cx);
            _menu.clearList();

            _menu.addItem("导出为PDF", MenuBar.MENU_EXPORT_PDF);
            _menu.addItem("导出为MIDI", MenuBar.MENU_EXPORT_MIDI);
            _menu.addItem("更多", 11);
            _menu.addItem("设置", MenuBar.MENU_SETTINGS);
            _menu.addItem("关于", MenuBar.MENU_ABOUT);
            _menu.addItem("更多...", MenuBar.MENU_MORE);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Hides the menu before the activity's menu view handles the id.
     */
    @Override
    public void onMenuItemSelected(int id) {
        try {
            hideMenu();
            System.gc();
            activity().menuView().onSelectMenuItemClick(id);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void toggleMenu() {
        if (_menuVisible)
            hideMenu();
        else
            showMenu();
    }

    /**
     * Item visibility is prepared before the first redraw of the shown menu.
     */
    public void showMenu() {
        try {
            _menuVisible = true;
            prepareMenu();
            postInvalidate();
        } catch (Throwable tr) {

        }
    }

    public void hideMenu() {
        try {
            _menuVisible = false;
            postInvalidate();
        } catch (Throwable tr) {

        }
    }

    @Override
    public void postRedraw() {
        postInvalidate();
    }

    /**
     * Converts a count of remaining covered cells from oldTime cells to newTime cells by the ratio
     * of the two times. For example, 1 remaining TIME_8 cell becomes 2 TIME_16 cells, and 2
     * TIME_16 cells become 4 TIME_32 cells. Pairs without a case keep the count unchanged.
     */
    private int getNewCvantsCountForTime(int count, int oldTime, int newTime) {
        switch (newTime) {
            case Cvant.TIME_8:
                if (oldTime <= Cvant.TIME_4)
                    count *= 2;
                break;
            case Cvant.TIME_t8:
                if (oldTime <= Cvant.TIME_4)
                    count *= 3;
                break;
            case Cvant.TIME_16:
                if (oldTime <= Cvant.TIME_4)
                    count *= 4;
                else if (oldTime == Cvant.TIME_8)
                    count *= 2;
                else if (oldTime == Cvant.TIME_8_TOCHKA)
                    count *= 3;
                break;
            case Cvant.TIME_8_TUPLET_5:
                if (oldTime <= Cvant.TIME_4)
                    count *= 5;
                break;
            case Cvant.TIME_t16:
                if (oldTime <= Cvant.TIME_4)
                    count *= 6;
                else if (oldTime == Cvant.TIME_8)
                    count *= 3;
                break;
            case Cvant.TIME_32:
                if (oldTime <= Cvant.TIME_4)
                    count *= 8;
                else if (oldTime == Cvant.TIME_8)
                    count *= 4;
                else if (oldTime == Cvant.TIME_8_TOCHKA)
                    count *= 6;
                else if (oldTime == Cvant.TIME_16)
                    count *= 2;
                else if (oldTime == Cvant.TIME_16_TOCHKA)
                    count *= 3;
                break;
            default:
                break;
        }
        return count;
    }

    /**
     * Returns how many baseTime cells a note of the given time spans: TIME_4 in TIME_16 cells
     * spans 4, and TIME_16_TOCHKA in TIME_32 cells spans 3. Pairs without a case return 0.
     */
    private int getTimesToSkip(int baseTime, int time) {
        switch (baseTime) {
            case Cvant.TIME_8:
                if (time <= Cvant.TIME_4)
                    return 2;
                return 0;
            case Cvant.TIME_t8:
                if (time <= Cvant.TIME_4)
                    return 3;
                return 0;
            case Cvant.TIME_16:
                if (time <= Cvant.TIME_4)
                    return 4;
                if (time == Cvant.TIME_8)
                    return 2;
                if (time == Cvant.TIME_8_TOCHKA)
                    return 3;
                return 0;
            case Cvant.TIME_8_TUPLET_5:
                if (time <= Cvant.TIME_4)
                    return 5;
                return 0;
            case Cvant.TIME_t16:
                if (time <= Cvant.TIME_4)
                    return 6;
                if (time == Cvant.TIME_8)
                    return 3;
                return 0;
            case Cvant.TIME_32:
                if (time <= Cvant.TIME_4)
                    return 8;
                if (time == Cvant.TIME_8)
                    return 4;
                if (time == Cvant.TIME_8_TOCHKA)
                    return 6;
                if (time == Cvant.TIME_16)
                    return 2;
                if (time == Cvant.TIME_16_TOCHKA)
                    return 3;
                return 0;
            default:
                return 0;
        }
    }

    private void syncScroll() {
    }

    /**
     * Timer task that runs on the Timer's background thread on every tick.
     */
    class TimeScrollWorker extends TimerTask {

        @Override
        public void run() {
            try {
                onTimerScroll();
            } catch (Throwable tr) {
            }
        }

    }

    /**
     * Selected cell, held as takt, base note and cvant indices, together with its highlight colour
     * and visibility.
     */
    static class Selection {
        protected int _color = Themes.tabs_selectionColor;
        protected int _takt = -1;
        protected int _baseNote = 0;
        protected int _cvant = 0;
        protected boolean _visible = true;

        public Selection() {
            _takt = -1;
            _baseNote = 0;
            _cvant = 0;
            _visible = true;
        }

        /**
         * Copies colour and visibility as well, so restoring a saved selection also restores its
         * colour.
         */
        public void set(Selection sel) {
            _color = sel._color;
            _takt = sel._takt;
            _baseNote = sel._baseNote;
            _cvant = sel._cvant;
            _visible = sel._visible;
        }

        /**
         * Changes only the indices; colour and visibility stay as they were.
         */
        public void set(int takt, int note, int cvant) {
            _takt = takt;
            _baseNote = note;
            _cvant = cvant;
        }

        public boolean isSame(int takt, int note, int cvant) {
            if (_takt != takt)
                return false;
            if (_baseNote != note)
                return false;
            if (_cvant != cvant)
                return false;
            return true;
        }

        public void setTakt(int takt) {
            _takt = takt;
        }

        public void setBaseNote(int note) {
            _baseNote = note;
        }

        public void setCvant(int cvant) {
            _cvant = cvant;
        }

        /**
         * Empty when any index is negative. The constructor starts with takt -1, so a new
         * Selection stays empty until set.
         */
        public boolean isEmpty() {
            if (_takt < 0 || _baseNote < 0 || _cvant < 0)
                return true;

            return false;
        }
    }
}
