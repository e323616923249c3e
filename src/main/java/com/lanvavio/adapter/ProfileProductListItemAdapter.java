/*
 * Turns each delimited product record into a row view for the profile product list.
 * ProfileProductListAdapter calls getViews once per batch. Each record is split into positional
 * fields, and a layout is chosen by its media: the video layout, no photo, fewer than TOP_3
 * photos, or the three-photo layout. Taps open ProductActivity with the id under "pro_id", and top
 * and hot tags appear from integer flags. Owner controls are wired only when the list is editable
 * and the seller is the current user. Nothing here catches exceptions, so one malformed record
 * aborts the whole batch.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;

import java.util.ArrayList;

public class ProfileProductListItemAdapter extends ImageLoader {
    private boolean editable = false;
    private Context                    context;
    private View.OnClickListener activityListener;
    private View.OnClickListener rootActivityListener;
    private String[]                   resultArr;

    public ProfileProductListItemAdapter(Context context, View.OnClickListener activityListener, View.OnClickListener rootActivityListener, String[] resultArr, boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
        this.resultArr = resultArr;
        this.editable = editable;
    }

    @Override
    public int getCount() {
        // Counts the raw records, whether or not they would build successfully.
        return resultArr != null ? resultArr.length : 0;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are never built here; getViews returns them all at once.
        return null;
    }

    public ArrayList<View> getViews() {
        // Stays null for a null or empty array.
        ArrayList<View> items = null;
        if (resultArr != null && resultArr.length > 0) {

            items = new ArrayList<View>();

            for (int i = 0; i < resultArr.length; i++) {

                // Fields are positional, and index 32 is read below, so each record needs at least
                // 33 fields. String.split drops trailing empty fields, so a record whose last
                // fields are empty splits shorter and throws ArrayIndexOutOfBoundsException.
                String[] proItem = resultArr[i].split(LesConst.VALUE_SP);

                final String itemId = proItem[0];
                String sellerId = proItem[11];
                // Only the seller name, photo list and item name are UTF-8 decoded; the id, seller
                // id, date, count, flags and video path are used as they arrive.
                String sellerName = Utils.decodeUTF8(proItem[12]);
                String dateStr = proItem[4];
                String itemPhotoStr = Utils.decodeUTF8(proItem[3]).trim();
                String itemName = Utils.decodeUTF8(proItem[1]).trim();
                String commentCount = proItem[5];
                Utils.decodeUTF8(proItem[10]).trim();
                Utils.decodeUTF8(proItem[9]).trim();
                // A flag equal to 1 shows the matching tag below; any other value, including
                // whatever toIntValue yields for unreadable text, leaves the layout's default
                // visibility.
                int topButtonFlag = Utils.toIntValue(proItem[15]);
                int hotProFlag = Utils.toIntValue(proItem[25]);
                Utils.toIntValue(proItem[30]);
                // A value of zero or less lets the owner see the delete button; a positive value
                // hides it.
                int rootCmtFlag = Utils.toIntValue(proItem[31]);
                String productVideoPath = proItem[32].trim();

                View itemView = null;

                // Splitting an empty string gives one empty element, not zero, so emptiness is
                // tested on itemPhotoStr rather than on the array length. For example, two paths
                // joined by OBJECT_SP give a length of 2.
                String[] itemPhotos = itemPhotoStr.split(LesConst.OBJECT_SP);
                // Branch order matters: a video path wins even when photos exist, then no photos,
                // then fewer than TOP_3 photos, and otherwise the three-photo layout.
                if (!Utils.isNullOrEmpty(productVideoPath)) {
                    //Layout for product has video
                    itemView = View.inflate(context, R.layout.community_item_1_photo, null);
                    ImageView itemViewImage = (ImageView) itemView.findViewById(R.id.postPhoto);
                    // In the video layout the photo view is hidden and the video box below is
                    // shown in its place.
                    itemViewImage.setVisibility(View.GONE);

                    FrameLayout itemVideoPro = (FrameLayout) itemView.findViewById(R.id.videoItemBox);
                    ImageView itemVideoView = (ImageView) itemView.findViewById(R.id.videoItem);
                    itemVideoPro.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle dBundle = new Bundle();
                            dBundle.putString("pro_id", itemId);
                            Intent productIntent = new Intent(context, ProductActivity.class);
                            productIntent.putExtras(dBundle);
                            context.startActivity(productIntent);
                        }
                    });
                    // Unlike photo paths, the video path is passed to Glide as given, without the
                    // WEBSITE_ROOT prefix.
                    Glide.with(context).load(productVideoPath).into(itemVideoView);
                    itemVideoPro.setVisibility(View.VISIBLE);
                } else if (Utils.isNullOrEmpty(itemPhotoStr)) {
                    // This layout gets no box click listener; only the title listener wired below
                    // opens the product.
                    itemView = View.inflate(context, R.layout.community_item_0_photo, null);
                } else if (itemPhotos.length < LesConst.TOP_3) {
                    itemView = View.inflate(context, R.layout.community_item_1_photo, null);

                    LinearLayout itemBox = (LinearLayout) itemView.findViewById(R.id.postBox);
                    itemBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle dBundle = new Bundle();
                            dBundle.putString("pro_id", itemId);
                            Intent productIntent = new Intent(context, ProductActivity.class);
                            productIntent.putExtras(dBundle);
                            context.startActivity(productIntent);
                        }
                    });

                    if (!Utils.isNullOrEmpty(itemPhotoStr) && itemPhotos.length > 0) {
                        ImageView itemViewImage = (ImageView) itemView.findViewById(R.id.postPhoto);
                        loadImage(itemViewImage, LesConst.WEBSITE_ROOT + itemPhotos[0]);
                    }
                } else {
                    // This branch reads photo indices 0 to 2, so it needs at least three paths.
                    itemView = View.inflate(context, R.layout.community_item_3_photos, null);

                    LinearLayout itemPhotosBox = (LinearLayout) itemView.findViewById(R.id.itemPhotosBox);
                    itemPhotosBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle dBundle = new Bundle();
                            dBundle.putString("pro_id", itemId);
                            Intent productIntent = new Intent(context, ProductActivity.class);
                            productIntent.putExtras(dBundle);
                            context.startActivity(productIntent);
                        }
                    });
                    ImageView photo1 = (ImageView) itemView.findViewById(R.id.itemPhoto1);
                    ImageView photo2 = (ImageView) itemView.findViewById(R.id.itemPhoto2);
                    ImageView photo3 = (ImageView) itemView.findViewById(R.id.itemPhoto3);
                    loadImage(photo1, LesConst.WEBSITE_ROOT + itemPhotos[0]);
                    loadImage(photo2, LesConst.WEBSITE_ROOT + itemPhotos[1]);
                    loadImage(photo3, LesConst.WEBSITE_ROOT + itemPhotos[2]);
                }
                // The id tag lets ProfileProductListAdapter.delView find and remove this row.
                itemView.setTag(itemId);
                TextView itemNameView = (TextView) itemView.findViewById(R.id.itemTitle);
                // The title opens the product in every layout, including the zero-photo layout,
                // which has no other tap target.
                itemNameView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle dBundle = new Bundle();
                        dBundle.putString("pro_id", itemId);
                        Intent productIntent = new Intent(context, ProductActivity.class);
                        productIntent.putExtras(dBundle);
                        context.startActivity(productIntent);
                    }
                });

                TextView proTopTagView = (TextView) itemView.findViewById(R.id.proTopTag);
                if (topButtonFlag == 1) {
                    proTopTagView.setVisibility(View.VISIBLE);
                }
                ImageView proHotTagView = (ImageView) itemView.findViewById(R.id.proHotTag);
                if (hotProFlag == 1) {
                    proHotTagView.setVisibility(View.VISIBLE);
                }

                TextView adderNameView = (TextView) itemView.findViewById(R.id.posterName);

                TextView repliesView = (TextView) itemView.findViewById(R.id.replies);
                TextView dateView = (TextView) itemView.findViewById(R.id.postTime);
                View profileOpBox = itemView.findViewById(R.id.profileBtns);
                // The button area is shown for every row, but the individual buttons are made
                // visible only in the owner branch below.
                profileOpBox.setVisibility(View.VISIBLE);

                TextView topBtn = null, hotBtn = null, delItemBtn = null, modItemBtn = null;
                topBtn = (TextView) itemView.findViewById(R.id.topBtn);
                hotBtn = (TextView) itemView.findViewById(R.id.hotBtn);
                delItemBtn = (TextView) itemView.findViewById(R.id.delBtn);
                modItemBtn = (TextView) itemView.findViewById(R.id.modBtn);

                itemNameView.setText(new StringBuffer(itemName));
                adderNameView.setText(sellerName);
                adderNameView.setTag(sellerId);
                // The user id is turned into text before comparing, so a current user id of 42
                // matches a seller field of "42". A non-editable list never shows owner controls.
                if (editable && sellerId.equals("" + AppConst.userState.getUserId())) {
                    adderNameView.setVisibility(View.GONE);
                    topBtn.setVisibility(View.VISIBLE);
                    topBtn.setTag(itemId);
                    topBtn.setOnClickListener(activityListener);
                    // The hot button gets a tag and a listener, but its visibility is left as the
                    // layout defines it.
                    hotBtn.setTag(itemId);
                    hotBtn.setOnClickListener(activityListener);
                    if (rootCmtFlag <= 0) {
                        delItemBtn.setVisibility(View.VISIBLE);
                        delItemBtn.setTag(itemId);
                        // Delete and modify go to rootActivityListener, while top and hot go to
                        // activityListener; each button carries the item id as its tag.
                        delItemBtn.setOnClickListener(rootActivityListener);
                    } else {
                        delItemBtn.setVisibility(View.GONE);
                    }
                    modItemBtn.setVisibility(View.VISIBLE);
                    modItemBtn.setTag(itemId);
                    modItemBtn.setOnClickListener(rootActivityListener);
                }
                // The reply count is prefixed to the text already in the layout, which is kept as
                // a suffix.
                repliesView.setText(commentCount + repliesView.getText());
                repliesView.setTag(itemId);
                dateView.setText(dateStr);
                items.add(itemView);
            }

        }

        // Null only when there were no records; otherwise it holds one view per record in input
        // order.
        return items;

    }

}
