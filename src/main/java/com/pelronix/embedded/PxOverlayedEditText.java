package com.pelronix.embedded;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The edit text of the floating editor layout px_soft_input_delegate.
 */
public class PxOverlayedEditText extends EditText {
    public PxOverlayedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
