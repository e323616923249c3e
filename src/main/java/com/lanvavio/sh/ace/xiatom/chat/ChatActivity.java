/*
 * Loads recent messages once on a background thread and posts them to the main thread through
 * pullHandler. Only entries whose second field equals sendTo are kept. Each send runs its own
 * thread that posts the result to sendHandler, carrying the typed text in msg.obj so the handler
 * can show it. Every shown line goes through adapter.add into chatContents; lines from the pull
 * are marked as coming from the other side.
 */
package com.lanvavio.sh.ace.xiatom.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.MyMsgsWS;
import com.lanvavio.sh.webservice.endpoint.profile.SendMsgWS;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat with the user named by the "sendto" extra: shows that user's messages and sends each typed line as a user-to-user message.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Backing list of the adapter, changed only through adapter.add on the main thread.
     */
    private final List<ChatContent> chatContents = new ArrayList<ChatContent>();
    private ChatAdapter adapter;
    private String sendTo;
    private Handler sendHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        sendTo = getIntent().getStringExtra("sendto");
        ((TextView) findViewById(R.id.chatTitle)).setText(sendTo);
        adapter = new ChatAdapter(this, R.layout.chat_item, chatContents);
        ((ListView) findViewById(R.id.chatList)).setAdapter(adapter);
        final EditText chatInpView = findViewById(R.id.chatInp);
        // Runs on the main thread, so it may touch views. The input is cleared only after a
        // successful send, so a failed send keeps the text for another try.
        sendHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == LesConst.YES) {
                    adapter.add(new ChatContent((String) msg.obj, false));
                    chatInpView.setText("");
                } else {
                    Toast.makeText(ChatActivity.this, getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                }
            }
        };
        final Handler pullHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String rl = msg.getData().getString(AppConst.RESULT_LIST);
                // A failed request or an empty list leaves the chat empty, with no message shown.
                if (msg.what != LesConst.YES || Utils.isNullOrEmpty(rl)) {
                    return;
                }
                String[] msgs = rl.split(LesConst.OBJECT_SP);
                // Walks the entries from last to first, so the chat shows them in reverse of the
                // server's order.
                for (int i = msgs.length - 1; i >= 0; i--) {
                    String[] vals = msgs[i].split(LesConst.VALUE_SP);
                    // Field 1 is compared with the chat partner, and field 4 holds the URL-encoded
                    // text. Entries with fewer than five fields are skipped.
                    if (vals.length > 4 && vals[1].equals(sendTo)) {
                        adapter.add(new ChatContent(Utils.decodeUTF8(vals[4]), true));
                    }
                }
            }
        };
        new Thread() {
            public void run() {
                Message msg = new Message();
                // The request blocks, hence the thread. The Message reaches pullHandler even when
                // the reply failed, and the handler decides what to show.
                MsgWrapper.wrap(new MyMsgsWS().request(ChatActivity.this, LesConst.ALL, LesConst.ALL, 0, LesConst.TOP_20), msg);
                pullHandler.sendMessage(msg);
            }
        }.start();
        Button sendBtn = findViewById(R.id.chatSend);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String content = chatInpView.getText().toString().trim();
                // Blank input, or the text "null", sends nothing.
                if (Utils.isNullOrEmpty(content)) {
                    return;
                }
                new Thread() {
                    public void run() {
                        Message msg = new Message();
                        MsgWrapper.wrap(new SendMsgWS().request(ChatActivity.this, null, "" + LesConst.USER_TO_USER, sendTo, content), msg);
                        // Set after wrap, which only fills what and the bundle, so the handler can
                        // show the sent text.
                        msg.obj = content;
                        sendHandler.sendMessage(msg);
                    }
                }.start();
            }
        });
    }
}
