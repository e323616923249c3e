/*
 * Keeps a message row's skip and answer buttons with its id.
 */
package com.lanvavio.adapter.holder;

import android.widget.TextView;

public class MsgListHolder {
	public TextView skipMsgBtn;
	public TextView answerMsgBtn;
	public String itemId;

}
