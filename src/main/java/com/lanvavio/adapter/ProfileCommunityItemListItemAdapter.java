/*
 * Builds one inflated row view per entry of a JSON array of community items and returns them as a
 * list, rather than serving rows through getView. For each JSON object, getViews reads string
 * fields and inflates the one-photo layout. It loads the item photo, or a placeholder when there
 * is none. Taps on the photo box or the title open ItemActivity with the item id under "pro_id",
 * and the delete and modify buttons are shown, tagged with the id and handed to the shared
 * activityListener. Any exception while building an entry skips just that entry.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.community.ItemActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileCommunityItemListItemAdapter extends ImageLoader {
    private Context                    context;
    private View.OnClickListener activityListener;
    private JSONArray                  resultArr;

    public ProfileCommunityItemListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr) {
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultArr;
    }

    @Override
    public int getCount() {
        // Counts every entry in the JSON array, including entries that getViews would skip, so it
        // can be larger than the number of views actually built.
        return resultArr != null ? resultArr.length() : 0;
    }

    @Override
    public Object getItem(int i) {
        // The position itself serves as both the item and its id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are never built here; callers take the prebuilt views from getViews.
        return null;
    }

    public ArrayList<View> getViews() {
        // Stays null when the array is null or empty, so callers must handle a null result as well
        // as an empty list.
        ArrayList<View> items = null;
        if (resultArr != null && resultArr.length() > 0) {

            items = new ArrayList<View>();

            for (int i = 0; i < resultArr.length(); i++) {

                // Declared final so the click listeners created below can capture itemId.
                final String itemId, adderId, adderName, addTime;
                try {
                    JSONObject jsonObject = resultArr.getJSONObject(i);

                    // A missing key makes get throw JSONException, and a non-String value makes
                    // the cast throw ClassCastException; both reach the outer catch, which skips
                    // the entry.
                    itemId = (String) jsonObject.get("id");
                    adderId = (String) jsonObject.get("adder_id");
                    adderName = (String) jsonObject.get("adder_name");
                    addTime = (String) jsonObject.get("add_time");
                    String itemPhoto = "";
                    // The photo is optional: without "item_photo" the path stays empty and the
                    // placeholder drawable is used below.
                    if (jsonObject.has("item_photo")) {
                        itemPhoto = (String) jsonObject.get("item_photo");
                    }
                    String name = (String) jsonObject.get("name");
                    String address = (String) jsonObject.get("address");
                    Utils.toIntValue(jsonObject.get("on_shelf"));

                    View itemView = View.inflate(context, R.layout.community_item_1_photo, null);

                    LinearLayout itemBox = (LinearLayout) itemView.findViewById(R.id.postBox);
                    // Tapping the photo box opens the item screen, passing this entry's id as the
                    // "pro_id" extra.
                    itemBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle dBundle = new Bundle();
                            dBundle.putString("pro_id", itemId);
                            Intent productIntent = new Intent(context, ItemActivity.class);
                            productIntent.putExtras(dBundle);
                            context.startActivity(productIntent);
                        }
                    });
                    ImageView itemViewImage = (ImageView) itemView.findViewById(R.id.postPhoto);
                    // Server photo paths are relative; they are appended to WEBSITE_ROOT to form
                    // the URL passed to loadImage.
                    if (!Utils.isNullOrEmpty(itemPhoto)) {
                        loadImage(itemViewImage, LesConst.WEBSITE_ROOT + itemPhoto);
                    } else {
                        itemViewImage.setImageResource(R.drawable.no_pic_hor);
                    }

                    // The row is tagged with the item id so code holding the view can tell which
                    // item it shows.
                    itemView.setTag(itemId);

                    TextView itemNameView = (TextView) itemView.findViewById(R.id.itemTitle);
                    // The title repeats the photo box's tap action, so either area opens the same
                    // item.
                    itemNameView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle dBundle = new Bundle();
                            dBundle.putString("pro_id", itemId);
                            Intent productIntent = new Intent(context, ItemActivity.class);
                            productIntent.putExtras(dBundle);
                            context.startActivity(productIntent);
                        }
                    });
                    TextView adderNameView = (TextView) itemView.findViewById(R.id.posterName);

                    TextView repliesView = (TextView) itemView.findViewById(R.id.replies);
                    TextView dateView = (TextView) itemView.findViewById(R.id.postTime);
                    View profileOpBox = itemView.findViewById(R.id.profileBtns);
                    // If the layout has no profileBtns view, this call throws and the entry is
                    // dropped instead of being shown without buttons.
                    try {
                        profileOpBox.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // Skip this item
                        continue;
                    }
                    TextView delTopicBtn = null, changeStatusBtn = null;
                    try {
                        // A view with one of these ids that is not a TextView throws
                        // ClassCastException here, which skips the entry.
                        delTopicBtn = (TextView) itemView.findViewById(R.id.delBtn);
                        changeStatusBtn = (TextView) itemView.findViewById(R.id.modBtn);

                    } catch (Exception e) {
                        // Skip this item
                        continue;
                    }

                    try {
                        itemNameView.setText(new StringBuffer(name));
                        adderNameView.setText(adderName);
                        adderNameView.setTag(adderId);
                        // The poster name is set and tagged but hidden. The delete and modify
                        // buttons carry the item id as their tag, so the single activityListener
                        // can tell which button and which item were tapped.
                        adderNameView.setVisibility(View.GONE);
                        delTopicBtn.setVisibility(View.VISIBLE);
                        delTopicBtn.setTag(itemId);
                        delTopicBtn.setOnClickListener(activityListener);
                        changeStatusBtn.setVisibility(View.VISIBLE);
                        changeStatusBtn.setTag(itemId);
                        changeStatusBtn.setOnClickListener(activityListener);

                        String commentCount = (String) jsonObject.get("replies_count");
                        // The count is prefixed to text already in the layout; for example a count
                        // of "5" before layout text "X" shows "5X".
                        repliesView.setText(commentCount + repliesView.getText());
                        repliesView.setTag(itemId);
                        dateView.setText(addTime);
                        dateView.setVisibility(View.VISIBLE);
                        // Reached only when every step above succeeded, so the list holds complete
                        // rows only.
                        items.add(itemView);
                    } catch (Exception e) {
                        continue;
                    }

                } catch (Exception e1) {
                    // Skip this item
                    continue;
                }


            }

        }

        // Null when there was nothing to build; otherwise it may be shorter than the array if
        // entries were skipped.
        return items;
    }

}
