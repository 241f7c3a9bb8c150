/*
 * A text view with one extra setter, which ProgressAnim calls on each frame. The setter only
 * formats the number and adds a percent sign.
 */
package com.reports.romprofile.commons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text that shows the analysis progress as a percentage, for example "42%".
 */
public class ProgressAnimText extends AppCompatTextView {

    public ProgressAnimText(Context context) {
        super(context);
    }

    public ProgressAnimText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressAnimText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The value is not clamped, so 150 or -5 are shown as they are.
     */
    public void setProgress(int progress) {
        setText(progress + "%");
    }
}
