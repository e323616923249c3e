/*
 * Shows a caller-supplied view as a titleless dialog on a transparent window background.
 */
package com.lanvavio.box;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class CommonDialog extends Dialog {
    /**
     * The no-title feature must be requested before setContentView, because Android rejects window
     * features requested after content is added.
     */
    public CommonDialog(Context context, View layout){
        super(context);
        
        // 隐藏title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // set the layout for Dialog
        setContentView(layout);
        
        // make background transparent
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
    }
}
