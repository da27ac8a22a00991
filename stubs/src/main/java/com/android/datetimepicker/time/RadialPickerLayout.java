// Stand-in for the AOSP date-time picker library (com.android.datetimepicker.time), which no
// registry serves: the view type its listener names. The platform dialog is shown instead.
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
