/*
 * Builds and serves message rows from strings whose fields are separated by LesConst.VALUE_SP.
 * addViews parses eight fields per string, inflates msg_item, and fills avatar, name, time and
 * HTML text. It tags the row and its buttons with values joined by LesConst.OBJECT_SP for
 * activityListener. Button visibility depends on the read flag and the message kind. getView
 * returns the stored rows and swaps each row's id tag for a MsgListHolder. All rows report as
 * disabled.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavio.adapter.holder.MsgListHolder;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.AppTagHandler;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

public class MsgListAdapter extends ImageLoader {
    private Context context;
    private String[] msgArr;
    private View.OnClickListener activityListener;
    /**
     * items is null until the first non-empty addViews call.
     */
    private List<View> items;

    public MsgListAdapter(Context context, String[] msgArr,
            View.OnClickListener activityListener) {
        this.context = context;
        this.msgArr = msgArr;
        this.activityListener = activityListener;
    }

    public int getCount() {
        if (items != null) {
            return items.size();
        } else
            return 0;
    }

    public Object getItem(int position) {
        if (items != null) {
            return items.get(position);
        } else
            return null;
    }

    /**
     * Returns the removed view, or null when nothing has been built. An out-of-range position
     * throws.
     */
    public Object removeItem(int position) {
        if (items != null) {
            return items.remove(position);
        } else
            return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is reused only when it is this position's row. Otherwise the row comes from
     * items, and its String id tag is replaced
     * by a holder carrying that id. The instanceof branch covers a view whose tag was already
     * replaced on an earlier call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        MsgListHolder holder = null;

        if (convertView != null && convertView == items.get(position)) {
            view = convertView;
            holder = (MsgListHolder) view.getTag();
        } else {
            holder = new MsgListHolder();
            view = items.get(position);

            holder.answerMsgBtn = (TextView) view.findViewById(R.id.answerMsg);
            holder.skipMsgBtn = (TextView) view
                    .findViewById(R.id.skipMsg);

            if (view.getTag() instanceof MsgListHolder) {
                holder.itemId = ((MsgListHolder) view.getTag()).itemId;
            } else {
                holder.itemId = (String) view.getTag();
            }

            holder.answerMsgBtn.setOnClickListener(activityListener);
            holder.skipMsgBtn.setOnClickListener(activityListener);
        }

        // After this, the row's tag is a MsgListHolder, not the id string set in addViews.
        view.setTag(holder);

        return view;
    }

    public List<View> getItems() {
        return items;
    }

    /**
     * Returns false when nothing was built. After clearing, items stays an empty list, so later
     * addViews calls append to it.
     */
    public boolean removeAllItems() {
        if (items == null) {
            return false;
        }

        items.clear();

        return true;
    }

    public void addViews() {
        addViews(msgArr);
    }

    /**
     * Appends to the existing rows. A string with fewer than eight fields throws
     * ArrayIndexOutOfBoundsException, is printed, and is skipped.
     */
    public void addViews(String[] msgArr) {
        if (msgArr != null && msgArr.length > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }

            for (int i = 0; i < msgArr.length; i++) {
                String msgInfo = msgArr[i];

                try {
                    // String.split treats VALUE_SP as a regex and drops trailing empty fields. For
                    // example, an empty postTime leaves seven elements, and the row is skipped.
                    String[] msgVals = msgInfo
                            .split(LesConst.VALUE_SP);
                    String itemId = msgVals[0];
                    String userId = msgVals[1];
                    String posterName = Utils.decodeUTF8(msgVals[2]);
                    String posterPhotoUrl = msgVals[3];
                    String msgText = Utils.decodeUTF8(msgVals[4]);
                    String fromSysOrUser = msgVals[5];
                    int readFlag = Utils.toIntValue(msgVals[6]);
                    String postTime = msgVals[7];

                    // The addFriend button's tag is itemId and userId joined by OBJECT_SP.
                    String btnParam = itemId + LesConst.OBJECT_SP
                            + userId;

                    View itemParentView = null;

                    itemParentView = View.inflate(context,
                                R.layout.msg_item, null);
                    itemParentView.setTag(itemId);
                    itemParentView.setOnClickListener(activityListener);

                    ImageCircleView posterPhotoView = (ImageCircleView) itemParentView
                            .findViewById(R.id.posterPhoto);
                    TextView posterNameView = (TextView) itemParentView
                            .findViewById(R.id.posterName);
                    TextView postTimeView = (TextView) itemParentView
                            .findViewById(R.id.postTime);
                    TextView msgTextView = (TextView) itemParentView
                            .findViewById(R.id.msgText);

                    TextView taMsgBtn = (TextView) itemParentView
                            .findViewById(R.id.addFriend);
                    taMsgBtn.setTag(btnParam);
                    taMsgBtn.setOnClickListener(activityListener);

                    TextView answerMsgBtn = (TextView) itemParentView
                            .findViewById(R.id.answerMsg);
                    // The answer tag has four parts: id, kind, user id, and the poster name still
                    // in its undecoded form (msgVals[2]).
                    answerMsgBtn.setTag(itemId + LesConst.OBJECT_SP
                            + fromSysOrUser + LesConst.OBJECT_SP + userId + LesConst.OBJECT_SP + msgVals[2]);
                    answerMsgBtn.setOnClickListener(activityListener);

                    TextView skipMsgBtn = (TextView) itemParentView
                            .findViewById(R.id.skipMsg);
                    skipMsgBtn.setTag(itemId + LesConst.OBJECT_SP
                            + fromSysOrUser);
                    skipMsgBtn.setOnClickListener(activityListener);

                    // The order of these checks matters because later ones override earlier ones.
                    // Example: an unread user-to-user-friend message first shows skip and answer,
                    // then hides answer and shows addFriend. A system message hides answer and
                    // skip whatever its read flag.
                    if (readFlag == LesConst.UN_READ) {
                        skipMsgBtn.setVisibility(View.VISIBLE);
                    }

                    if (readFlag == LesConst.UN_READ
                            && Utils
                            .toIntValue(fromSysOrUser) != LesConst.SYS_TO_USER) {
                        answerMsgBtn.setVisibility(View.VISIBLE);
                    }

                    if (Utils
                            .toIntValue(fromSysOrUser) == LesConst.SYS_TO_USER) {
                        answerMsgBtn.setVisibility(View.GONE);
                        skipMsgBtn.setVisibility(View.GONE);
                    }

                    loadImage(posterPhotoView, posterPhotoUrl);
                    posterPhotoView.setTag(userId);
                    posterNameView.setText(posterName);
                    posterNameView.setTag(userId);

                    // System messages leave the avatar and name without click listeners.
                    if (Utils
                            .toIntValue(fromSysOrUser) != LesConst.SYS_TO_USER) {
                        posterPhotoView.setOnClickListener(activityListener);
                        posterNameView.setOnClickListener(activityListener);
                    }

                    if (Utils.toIntValue(fromSysOrUser) == LesConst.USER_TO_USER_FRIEND
                            && readFlag == LesConst.UN_READ) {
                        taMsgBtn.setVisibility(View.VISIBLE);
                        answerMsgBtn.setVisibility(View.GONE);
                    }

                    postTimeView.setText(postTime);
                    // AppTagHandler handles tags that Html.fromHtml does not handle by itself, and
                    // LinkMovementMethod makes links in the text tappable.
                    msgTextView.setText(Html.fromHtml(msgText, null,
                            new AppTagHandler()));
                    msgTextView.setClickable(true);
                    msgTextView.setMovementMethod(LinkMovementMethod
                            .getInstance());

                    items.add(itemParentView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With every row disabled, the list does not select or click rows itself. Taps reach only the
     * listeners set on the row and its child views.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
