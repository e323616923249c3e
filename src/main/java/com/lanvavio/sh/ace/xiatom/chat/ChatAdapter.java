/*
 * Builds each row of a chat list from a ChatContent item. It inflates the layout passed to the
 * constructor, sets the message text, and shows either the other party's avatar and bubble or the
 * user's own, depending on getFromOther.
 */
package com.lanvavio.sh.ace.xiatom.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvavio.sh.R;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<ChatContent> {

    /**
     * Row layout passed to the constructor and inflated for every position.
     */
    private int resourceId;

    public ChatAdapter(Context context, int textViewResourceId, List<ChatContent> objects){
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ChatContent chatContent = getItem(position);
        // A fresh row is inflated on each call and convertView is not reused. attachToRoot is
        // false so that the list itself adds the row.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);

        //两两组
        ImageView personFrom = (ImageView) view.findViewById(R.id.chat_person_from);
        TextView contentView = (TextView) view.findViewById(R.id.chat_content);
        ImageView personOwn = (ImageView) view.findViewById(R.id.chat_person_self);
        ImageView bubbleOther = (ImageView) view.findViewById(R.id.bubbleOther);
        ImageView bubbleSelf = (ImageView) view.findViewById(R.id.bubbleSelf);

        // INVISIBLE rather than GONE keeps the hidden side's space in the row layout.
        if (chatContent.getFromOther()) {
            bubbleOther.setVisibility(View.VISIBLE);
            bubbleSelf.setVisibility(View.INVISIBLE);

            personFrom.setVisibility(View.VISIBLE);
            personOwn.setVisibility(View.INVISIBLE);
        } else {
            bubbleOther.setVisibility(View.INVISIBLE);
            bubbleSelf.setVisibility(View.VISIBLE);

            personFrom.setVisibility(View.INVISIBLE);
            personOwn.setVisibility(View.VISIBLE);
        }
        contentView.setText(chatContent.getContent());
        return view;
    }
}
