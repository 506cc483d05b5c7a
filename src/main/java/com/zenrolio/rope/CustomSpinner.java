package com.zenrolio.rope;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The e-mail domain spinner of JoinActivity's layout (join_sp_domain). It behaves as a plain
 * Spinner; JoinActivity opens it from its own button with performClick.
 */
public class CustomSpinner extends Spinner {

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
