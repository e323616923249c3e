/*
 * Lets the user write and send an email whose subject and body are prefilled from the "title" and
 * "text" intent extras. Tapping submit reads the four input fields, shows a progress dialog and
 * starts a background thread that sends each message through MailSender. The thread posts a single
 * result message to mailHandler as LesConst.YES or LesConst.NO. The handler dismisses the dialog,
 * shows a toast and goes back only on success. The handler is created in onCreate and the dialog
 * is assigned in send before the thread starts, so both exist before a result can arrive.
 */
package com.lanvavio.sh;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.util.MailSender;

/**
 * 发送邮件界面< /br>
 */
public class WriteEmailActivity extends ActivityBase {

    private ImageView backBtnView;
    private TextView submitView;

    // 表单
    private EditText inp1View;
    private EditText inp2View;
    private EditText inp3View;
    private EditText inp4View;

    /**
     * Prefill values for the subject and body, taken from the launching intent; they are not read
     * again after onCreate.
     */
    private String title;
    private String text;

    private Handler mailHandler;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);

        Intent intent = getIntent();

        if (intent != null) {

            // An empty string is passed as the default for a missing extra; if there is no intent
            // at all, both fields stay null.
            title = Utils.toStringValue(intent.getStringExtra("title"), "");
            text = Utils.toStringValue(intent.getStringExtra("text"), "");

        }

        backBtnView = findViewById(R.id.backBtn);

        backBtnView.setOnClickListener(activityListener);

        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(activityListener);

        // 邮寄地址
        inp1View = findViewById(R.id.inp1);
        // CC地址
        inp2View = findViewById(R.id.inp2);
        // 邮件标题
        inp3View = findViewById(R.id.inp3);
        inp3View.setText(title);
        // 邮件内容
        inp4View = findViewById(R.id.inp4);
        inp4View.setText(text);

        // 接收邮件发送结果的handler
        mailHandler = new MessageHandler() {

            @Override
            public void handleMessage(Message msg) {

                try {
                    // 去掉进度对话框
                    progressDialog.dismiss();
                    // YES is set only when every send call in the thread finished without
                    // throwing.
                    if (msg.what == LesConst.YES) {

                        Toast.makeText(WriteEmailActivity.this, getResources().getString(R.string.POST_SUCCEED), Toast.LENGTH_SHORT)
                                .show();
                        back();

                    } else {

                        Toast.makeText(WriteEmailActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT)
                                .show();

                    }

                } catch (Exception e) {
                    Toast.makeText(WriteEmailActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT)
                            .show();
                }
            }

        };

    }

    /********************* 动作响应 ***********************/

    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (R.id.backBtn == view.getId()) {

                WriteEmailActivity.this.back();

            } else if (R.id.submit == view.getId()) {

                send();

            }

        }

    };

    /**
     * 发送邮件
     */
    private void send() {

        final String inp1 = inp1View.getText().toString();
        final String inp2 = inp2View.getText().toString();
        final String inp3 = inp3View.getText().toString();
        final String inp4 = inp4View.getText().toString();

        // 检查是否有收件人地址
        if (Utils.isNullOrEmpty(inp1)) {

            return;

        }

        // Assigned before the thread starts, because the handler dismisses this exact dialog.
        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.SENDING));

        new Thread() {

            @Override
            public void run() {

                Message msg = new Message();

                String[] tos = inp1.split(" ");
                String[] ccs = null;

                // The CC list stays null when the CC field is empty, which selects the no-CC
                // branch.
                if (!Utils.isNullOrEmpty(inp2)) {

                    ccs = inp2.split(" ");

                }

                // The first exception aborts all remaining sends. Messages already sent stay sent,
                // but the result still becomes NO.
                try {

                    for (String toTemp : tos) {

                        if (!toTemp.trim().equals("")) {

                            // Without CC there is one mail per recipient. With CC there is one
                            // mail per recipient and CC pair, each carrying a single CC: 2
                            // recipients and 3 CCs give 6 sends.
                            if (ccs == null) {

                                MailSender sender = new MailSender();

                                sender.setEmailType(LesConst.TEXT_HTML);
                                sender.setTo(toTemp.trim());
                                sender.setSubject(inp3);
                                sender.setContent(inp4);

                                sender.send();

                            } else {

                                for (String ccTemp : ccs) {

                                    if (!ccTemp.trim().equals("")) {

                                        MailSender sender = new MailSender();

                                        sender.setEmailType(LesConst.TEXT_HTML);
                                        sender.setTo(toTemp.trim());
                                        sender.setCc(ccTemp.trim());
                                        sender.setSubject(inp3);
                                        sender.setContent(inp4);

                                        sender.send();

                                    }

                                }

                            }

                        }

                    }

                    msg.what = LesConst.YES;

                } catch (Exception e) {

                    msg.what = LesConst.NO;

                    e.printStackTrace();

                }

                // Exactly one message is posted per call of send, on success or failure.
                mailHandler.sendMessage(msg);

            }

        }.start();

    }

}
