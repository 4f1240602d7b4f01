/*
 * A side drawer view. It owns one horizontal LinearLayout panel whose first child is a toggle
 * ImageView, and callers add content through getChildView. When collapsed, only mHeadSize pixels
 * of the panel show at the left or right edge. Tapping the toggle animates the panel fully in,
 * tints the background, and takes focus so the next key press collapses it. onInterceptTouchEvent
 * records the down point and decides whether to steal a vertical drag; onTouchEvent then moves the
 * panel up and down. mIsSmall and mIsCollapsing are shared by the animations, the touch handlers
 * and key handling.
 */
package com.briberel.android.comm.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SlideView extends ViewGroup {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = 2;
    private static final String TAG = "slide";
    /**
     * mState moves through three values: NONE when idle, TOUCH after a down inside the panel, and
     * MOVE once a drag passes mTouchSlop. While MOVE is set, onInterceptTouchEvent claims every
     * further move.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_TOUCH = 1;
    private static final int STATE_MOVE = 2;
    private LinearLayout mChildView;
    private ImageView mToggleView;
    private Drawable mExpandDrawable;
    private Drawable mCollapseDrawable;
    private int mTouchSlop;
    private int mState;
    /**
     * Reused hit rectangle for the panel. It is rebuilt from the panel's current position on each
     * down and move, so it follows the panel after drags and animations.
     */
    private Rect mChildRect;
    private float mLastX;
    private float mLastY;
    private int mDirection;
    /**
     * Width in pixels of the strip left visible when collapsed. It defaults to 20dp;
     * setToggleResource replaces it with the wider toggle drawable's intrinsic width.
     */
    private int mHeadSize;
    /**
     * True while collapsed. Only the animation end listeners change it, so it still reads true
     * during an expand animation.
     */
    private boolean mIsSmall = true;
    /**
     * Prevents collapse from starting a second animation while one is running. It is cleared when
     * that animation ends.
     */
    private boolean mIsCollapsing = false;

    private int mChildHeight;
    private int mChildWidth;

    public SlideView(Context context) {
        super(context);
        init(context);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        this.mDirection = DIRECTION_LEFT;

        // must set it , or onKeyDown will not ok
        setFocusableInTouchMode(true);
        setFocusable(true);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float mDensity = dm.density;
        // An eighth of the platform slop, so small finger movements already count as a drag. For
        // example, a 24px slop gives 3px.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 8;
        mChildRect = new Rect();

        mChildView = new LinearLayout(context);
        mChildView.setOrientation(LinearLayout.HORIZONTAL);

        mToggleView = new ImageView(context);
        mChildView.addView(mToggleView);

        mToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding animates the visible width from mHeadSize up to the full measured
                // width. For DIRECTION_LEFT with width 300 and head 60, the panel's left edge
                // moves from getLeft()-240 to getLeft().
                if (mIsSmall) {
                    final int width = mChildView.getMeasuredWidth();
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(mHeadSize, width);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            Log.i(TAG, "value: " + value);
                            if (mDirection == DIRECTION_LEFT) {
                                mChildView.layout(getLeft() + value - width, mChildView.getTop(),
                                        getLeft() + value, mChildView.getBottom());
                            } else {
                                // For DIRECTION_RIGHT, the left edge moves from
                                // getRight()-mHeadSize to getRight()-width, sliding the panel
                                // leftward into view.
                                mChildView.layout(getRight() - value, mChildView.getTop(),
                                        getRight() + width - value, mChildView.getBottom());
                            }
                        }
                    });
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // An open left-side panel shows the expand drawable, and an open
                            // right-side panel shows the collapse drawable. collapse and
                            // setToggleResource use the mirror of this mapping.
                            if (mDirection == DIRECTION_LEFT) {
                                if (mExpandDrawable != null) {
                                    mToggleView.setImageDrawable(mExpandDrawable);
                                }
                            } else {
                                if (mCollapseDrawable != null) {
                                    mToggleView.setImageDrawable(mCollapseDrawable);
                                }
                            }
                            // Set only after the 300 ms animation finishes, so a second tap during
                            // it still takes this branch and starts another expand.
                            mIsSmall = false;
                        }
                    });
                    valueAnimator.setDuration(300);
                    valueAnimator.start();
                    // 展开模式，给一个背景颜色
                    setBackgroundColor(Color.parseColor("#80FFFFFF"));

                    // Taking focus lets onKeyDown receive the next key and collapse the panel.
                    requestFocus();
                } else {
                    collapse();
                }
            }
        });

        mHeadSize = (int) (20 * mDensity);
        super.addView(mChildView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions the panel only when the bounds change. A relayout with unchanged bounds, such
        // as the requestLayout after a drag, keeps wherever the drag or an animation left it.
        if (changed) {
            int top = 0;
            ViewGroup.LayoutParams temp = mChildView.getLayoutParams();
            if (temp instanceof ViewGroup.MarginLayoutParams) {
                top = ((ViewGroup.MarginLayoutParams) temp).topMargin;
            }
            if (mDirection == DIRECTION_LEFT) {
                // Collapsed position for DIRECTION_LEFT: the panel sits left of l with only its
                // rightmost mHeadSize pixels inside. With l 0, width 300 and head 60, that gives
                // left -240 and right 60, shifted down by any top margin from setChildMarginTop.
                mChildView.layout(l - mChildView.getMeasuredWidth() + mHeadSize, t + top, l
                        + mHeadSize, t + mChildView.getMeasuredHeight() + top);
            } else {
                // For DIRECTION_RIGHT the panel is laid out only mHeadSize wide at the right edge,
                // not at its measured width; the expand animation widens it later.
                mChildView.layout(r - mHeadSize, t + top, r, t
                        + mChildView.getMeasuredHeight() + top);

            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures the panel with this view's own specs. Every layout, hit test and animation here
        // reads that measured size.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    public void setHeadSize(int headSize) {
        this.mHeadSize = headSize;
    }

    public void setDirection(int direction) {
        // Other values are ignored, which keeps the DIRECTION_LEFT default.
        if (direction == DIRECTION_LEFT || direction == DIRECTION_RIGHT) {
            this.mDirection = direction;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // Once a drag has been claimed, every later move is intercepted and goes straight to
        // onTouchEvent.
        if (action == MotionEvent.ACTION_MOVE && mState == STATE_MOVE) {
            return true;
        }
        final float x = ev.getX();
        final float y = ev.getY();

        int left = mChildView.getLeft();
        int top = mChildView.getTop();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mChildRect.set(left, top, left + mChildView.getMeasuredWidth(), top + mChildView.getMeasuredHeight());
                // A down inside the panel arms STATE_TOUCH and, if the panel is open, starts
                // collapsing while still letting children such as the toggle get the event. A down
                // outside an open panel collapses it and is intercepted, so content beneath never
                // sees it. A down outside a collapsed panel passes through.
                if (mChildRect.contains((int) x, (int) y)) {
                    mState = STATE_TOUCH;
                    if (!mIsSmall) {
                        collapse();
                    }
                } else if (!mIsSmall) {
                    collapse();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only vertical movement past the slop, after a down inside the panel, becomes a
                // drag. Horizontal moves are left to the children.
                if (Math.abs(y - mLastY) > mTouchSlop && mState == STATE_TOUCH) {
                    mState = STATE_MOVE;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                mState = STATE_NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                mState = STATE_NONE;
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    void collapse() {
        // Ignores overlapping calls made while the panel is already collapsing, for example from
        // onKeyDown and an outside touch together.
        if (mIsCollapsing) {
            return;
        }
        mIsCollapsing = true;
        final int width = mChildView.getMeasuredWidth();
        ValueAnimator valueAnimator;
        if (mDirection == DIRECTION_LEFT) {
            // For DIRECTION_LEFT, value is how far the panel is pushed left: 0 is fully open and
            // width-mHeadSize is collapsed. With width 300 and head 60, the left edge goes from
            // getLeft() to getLeft()-240.
            valueAnimator = ValueAnimator.ofInt(0, width - mHeadSize);
        } else {
            // For DIRECTION_RIGHT, value is the visible width, running from the full width down to
            // mHeadSize, the reverse of the expand animation.
            valueAnimator = ValueAnimator.ofInt(width, mHeadSize);
        }
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                if (mDirection == DIRECTION_LEFT) {
                    mChildView.layout(getLeft() - value, mChildView.getTop(),
                            getLeft() + width - value, mChildView.getBottom());
                } else {
                    mChildView.layout(getRight() - value, mChildView.getTop(),
                            getRight() + width - value, mChildView.getBottom());
                }
            }
        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (mDirection == DIRECTION_LEFT) {
                    if (mCollapseDrawable != null) {
                        mToggleView.setImageDrawable(mCollapseDrawable);
                    }
                } else {
                    if (mExpandDrawable != null) {
                        mToggleView.setImageDrawable(mExpandDrawable);
                    }
                }
                mIsSmall = true;
                mIsCollapsing = false;
            }
        });
        valueAnimator.setDuration(300);
        valueAnimator.start();
        // The background clears when the collapse starts, not when it ends.
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        final float x = event.getX();
        final float y = event.getY();

        int left = mChildView.getLeft();
        int top = mChildView.getTop();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mChildRect.set(left, top, left + mChildView.getMeasuredWidth(), top + mChildView.getMeasuredHeight());
                // Returning true for a down on the panel makes this view receive the rest of the
                // gesture, which the move branch needs for dragging.
                if (mChildRect.contains((int) x, (int) y)) {
                    // 内部控件的点击事件
                    return true;
                }
                // When the panel is open, a down anywhere is consumed so views behind the overlay
                // don't react.
                if (!mIsSmall) {
                    // 展开状态下消费触摸事件
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mChildRect.set(left, top, left + mChildView.getMeasuredWidth(),
                        top + mChildView.getMeasuredHeight());
                // Unlike the check in onInterceptTouchEvent, movement on either axis past the slop
                // counts here.
                boolean isMoving = Math.abs(y - mLastY) > mTouchSlop
                        || Math.abs(x - mLastX) > mTouchSlop;
                if (isMoving) {
                    // Once STATE_MOVE is set, dragging continues even when the finger leaves the
                    // panel. Only the vertical offset is applied; the horizontal position is kept.
                    if (mState == STATE_MOVE ||
                            (mChildRect.contains((int) x, (int) y))) {
                        mState = STATE_MOVE;
                        int l = mChildView.getLeft();
                        int t = (int) (mChildView.getTop() + (y - mLastY));
                        // Clamps the top between 0 and getBottom() minus the panel height.
                        // getBottom is in the parent's coordinates, so this bound equals this
                        // view's height only when its top is 0.
                        if (t < 0) {
                            t = 0;
                        }
                        if (t > getBottom() - mChildView.getMeasuredHeight()) {
                            t = getBottom() - mChildView.getMeasuredHeight();
                        }
                        mChildView.layout(l, t, l + mChildView.getMeasuredWidth(), t
                                + mChildView.getMeasuredHeight());
                        requestLayout();
                    }
                    // The last point updates only after a move past the slop, so the slop is
                    // measured from the last step taken rather than from each raw event.
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                mState = STATE_NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                mState = STATE_NONE;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, not only Back, collapses an open panel and is consumed. When the panel is
        // collapsed, keys go to the default handling.
        if (!mIsSmall) {
            collapse();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setToggleResource(int expandResId, int collapseResId) {
        this.mExpandDrawable = getResources().getDrawable(expandResId);
        this.mCollapseDrawable = getResources().getDrawable(collapseResId);
        // Both resources must resolve to drawables. The strip becomes the wider intrinsic width;
        // for example, 48 and 64 px give 64. No relayout is requested, so the new size shows at
        // the next animation or the next layout with changed bounds.
        this.mHeadSize = Math.max(mExpandDrawable.getIntrinsicWidth(), this.mCollapseDrawable.getIntrinsicWidth());
        if (mDirection == DIRECTION_LEFT) {
            if (mIsSmall) {
                this.mToggleView.setImageDrawable(mCollapseDrawable);
            } else {
                this.mToggleView.setImageDrawable(mExpandDrawable);
            }
        } else {
            if (mIsSmall) {
                this.mToggleView.setImageDrawable(mExpandDrawable);
            } else {
                this.mToggleView.setImageDrawable(mCollapseDrawable);
            }
        }
    }

    public void setExpandBackgroundColor(int color) {
        // This color lasts only until the next expand, which sets its own tint, or the next
        // collapse, which clears it to transparent.
        setBackgroundColor(color);
    }

    public ViewGroup getChildView() {
        return this.mChildView;
    }

    /**
     * Replaces the panel's layout params with wrap-content MarginLayoutParams, whose topMargin
     * onLayout reads. Any other params on the panel are lost.
     */
    public void setChildMarginTop(int margin) {
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        this.mChildView.setLayoutParams(params);
        requestLayout();
    }

    /**
     * Acts only for DIRECTION_LEFT. It reverses the panel's children, so the toggle added first in
     * init moves to the end, next to the visible right edge of the collapsed strip. Call it after
     * adding content; each call reverses the order again.
     */
    public void orderView() {
        if (mDirection == DIRECTION_LEFT) {
            ViewGroup childView = getChildView();
            int n = childView.getChildCount();
            // 记录原有View (按添加顺序）
            View viewList[] = new View[n];
            ViewGroup.LayoutParams paraList[] = new ViewGroup.LayoutParams[n];
            for (int i = 0; i < n; i++) {
                viewList[i] = childView.getChildAt(i);
                paraList[i] = viewList[i].getLayoutParams();
            }
            // 移除原有视图
            childView.removeAllViews();
            // 翻转添加视图
            for (int i = n - 1; i >= 0; i--) {
                // Children are re-added with their own params when they have them.
                if (paraList[i] != null) {
                    childView.addView(viewList[i], paraList[i]);
                } else {
                    childView.addView(viewList[i]);
                }
            }
        }
    }

    public boolean isExpand() {
        // Reads the flag, which changes only when an animation finishes, so it returns false
        // during an expand animation.
        return !mIsSmall;
    }

    /**
     * 收起控制面板
     */
    public void closeSlice() {
        this.collapse();
    }
}
