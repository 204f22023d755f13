package com.zenlafen.app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A modal, indeterminate spinner with no text, shown while a request runs and dismissed by its
 * callbacks. It remembers the cancelable flag so Kotlin callers can use isCancelable as a property.
 */
public class MyCustomProgressDialog extends Dialog {
    private boolean cancelable = true;

    public MyCustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
        super.setCancelable(flag);
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
