/*
 * Custom view with the three standard View constructors and no drawing or behaviour of its own, so
 * it can be built from code or inflated from XML.
 */
package com.briberel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StarAnimationView extends View {

    public StarAnimationView(Context context) {
        super(context);
    }

    public StarAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StarAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
