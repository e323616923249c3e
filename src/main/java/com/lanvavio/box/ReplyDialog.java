/*
 * Displays the given view as a dialog without a title bar; clearing the decor view's background
 * leaves only the view's own drawing visible.
 */
package com.lanvavio.box;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class ReplyDialog extends Dialog {

    public ReplyDialog(Context context, View layout){
		super(context);
		
		// 隐藏title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// set the layout for Dialog
		setContentView(layout);
		
		// make background transparent
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
    }
}
