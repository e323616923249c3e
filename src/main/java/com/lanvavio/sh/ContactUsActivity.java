/*
 * Shows a contact screen with a back button and three tappable text views, all routed through one
 * click listener that branches on the clicked view's id. The phone view starts a direct call to
 * the number held in its tag. The two copy views put their tag text on the system clipboard as
 * plain text.
 */
package com.lanvavio.sh;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.activity.base.ActivityBase;

public class ContactUsActivity extends ActivityBase {
    private ImageView backBtnView;
    private TextView dialPhoneBtnView;
    private TextView copyWxBtnView;
    private TextView copyGzhBtnView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        Intent intent = getIntent();

        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        dialPhoneBtnView = (TextView)findViewById(R.id.dialPhoneBtn);
        dialPhoneBtnView.setOnClickListener(activityListener);

        copyWxBtnView = (TextView)findViewById(R.id.copyWxBtn);
        copyWxBtnView.setOnClickListener(activityListener);

        copyGzhBtnView = (TextView)findViewById(R.id.copyGzhBtn);
        copyGzhBtnView.setOnClickListener(activityListener);
    }

    /**
     * Shared by all four views; a view whose id matches no branch does nothing when tapped.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() { 
        public void onClick(View v) {
            // menu back
            if (R.id.backBtn == v.getId()) { back(); } else if (R.id.dialPhoneBtn == v.getId()) {
                // dial phone directly
                TextView textView = (TextView)v;
                // The number comes from the view's tag, not its visible text, so the layout must
                // give this view a String tag or the cast fails.
                String phone = (String)textView.getTag();

                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:" + phone);
                intent.setData(data);
                startActivity(intent);

            } else if (R.id.copyWxBtn == v.getId() || R.id.copyGzhBtn == v.getId()) {
                // copy wx to clipboard
                TextView textView = (TextView)v;
                // Both copy buttons share this branch and differ only in the string each carries
                // as its tag, which is what lands on the clipboard.
                String toCopyStr = (String)textView.getTag();

                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("Label", toCopyStr);
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
            }
        }
    };

}
