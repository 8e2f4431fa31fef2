package com.rallaria.pandora.srp.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog a float panel manages through showDialog and dismissDialog.
 */
public class SupportDialog extends Dialog {
    public SupportDialog(Context context) {
        super(context);
    }
}
