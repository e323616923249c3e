/*
 * Builds one inflated list row per JSON object in resultArr. Callers place these rows themselves,
 * because getView here returns null. getViews reads each row's fields and picks a layout from the
 * video URL, the photo list and isAd. It then fills the title, price, stars, poster, time and
 * reply count, and wires clicks. Ad rows and the owner's edit buttons report to activityListener,
 * while other rows open ProductActivity with the row id. A row is skipped by the per-row catch
 * when it lacks a required key or its layout lacks a view used unchecked, so the result can be
 * shorter than the array.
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
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRowProductListItemAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    private JSONArray resultArr;
    /**
     * editable alone does not show edit buttons; the row's adder_id must also match the current
     * user. isAd selects the ad_ layouts and sends whole-row taps to activityListener instead of
     * ProductActivity.
     */
    private boolean editable = false;
    private boolean isAd = false;

    public JsonRowProductListItemAdapter(Context context,
            View.OnClickListener activityListener, JSONArray resultArr,
            boolean editable, boolean isAd) {
        super();
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultArr;
        this.editable = editable;
        this.isAd = isAd;
    }

    /**
     * Counts JSON rows, not built views; 0 for a null array.
     */
    public int getCount() {
        if (resultArr != null) {
            return resultArr.length();
        } else {
            return 0;
        }
    }

    /**
     * Returns the boxed position itself, not the JSON row.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Returns null, not an empty list, when resultArr is null or empty. Otherwise each call
     * inflates a new set of views.
     */
    public ArrayList<View> getViews() {
        ArrayList<View> result = null;
        if (resultArr != null && resultArr.length() > 0) {
            result = new ArrayList<View>();

            for (int i = 0; i < resultArr.length(); i++) {
                try {
                    JSONObject rowObj = resultArr.getJSONObject(i);

                    View itemParentView = null;
                    // Each getString throws JSONException for a missing key, which drops only this
                    // row. itemId is final because the anonymous click listener below captures it.
                    final String itemId = rowObj.getString("id");
                    String adderId = rowObj.getString("adder_id");
                    String adderName = rowObj.getString("adder_name");
                    String addTime = rowObj.getString("add_time");
                    // photos is cast directly, so a non-array value throws ClassCastException and
                    // the row is dropped.
                    JSONArray photos = (JSONArray) rowObj.get("photos");
                    String title = rowObj.getString("title");
                    String price = rowObj.getString("price");
                    String city = rowObj.getString("city");
                    int isTop = Utils.toIntValue(rowObj.getString("is_top"), 0);
                    String stars = rowObj.getString("stars").trim();
                    int isShop = Utils.toIntValue(rowObj.getString("isShop"), 0);
                    String isShopExpired = rowObj
                            .getString("isShopExpired");
                    int isExpired = Utils.toIntValue(isShopExpired, 0);
                    String weixin = rowObj.getString("weixin");
                    String phone = rowObj.getString("phone");
                    String qq = rowObj.getString("qq");
                    String favs_count = rowObj.getString("favs_count");
                    boolean faved = Utils.toBooleanValue(rowObj
                            .getString("faved"));
                    String videoUrl = rowObj.getString("video_url").trim();

                    // is_rare and discount are optional. When they are absent, isRare stays 0 and
                    // discount stays empty instead of the row being dropped.
                    boolean hasRareInfo = rowObj.has("is_rare");
                    int isRare = 0;
                    if (hasRareInfo) {
                        String is_rare = rowObj.getString("is_rare");
                        isRare = Utils.toIntValue(is_rare, 0);
                    }

                    String discount = "";
                    if (rowObj.has("discount")) {
                        discount = rowObj.getString("discount");
                    }

                    // A non-empty video URL wins even when photos exist: it uses the one-photo
                    // layout with the photo hidden and the video box shown. With no video, an
                    // empty or null photo list gives the zero-photo layout, and otherwise the
                    // first photo is shown. Example: video_url "" and two photos take the last
                    // branch and show photos[0].
                    if (!Utils.isNullOrEmpty(videoUrl)) {
                        if (this.isAd) {
                            itemParentView = View.inflate(context,
                                    R.layout.ad_community_item_1_photo, null);
                        } else {
                            itemParentView = View.inflate(context,
                                    R.layout.community_item_1_photo, null);
                        }
                        ImageView postPhotoView = (ImageView) itemParentView
                                .findViewById(R.id.postPhoto);
                        FrameLayout videoItemBox = (FrameLayout) itemParentView
                                .findViewById(R.id.videoItemBox);
                        ImageView videoItemView = (ImageView) itemParentView
                                .findViewById(R.id.videoItem);

                        postPhotoView.setVisibility(View.GONE);

                        // If Glide throws, the box's visibility call is skipped, but the row is
                        // still built and kept.
                        try {
                            Glide.with(context).load(videoUrl)
                                    .into(videoItemView);
                            videoItemBox.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    } else if (photos == null || photos.length() == 0) {
                        if (this.isAd) {
                            itemParentView = View.inflate(context,
                                    R.layout.ad_community_item_0_photo, null);
                        } else {
                            itemParentView = View.inflate(context,
                                    R.layout.community_item_0_photo, null);
                        }
                    } else {
                        if (this.isAd) {
                            itemParentView = View.inflate(context,
                                    R.layout.ad_community_item_1_photo, null);
                        } else {
                            itemParentView = View.inflate(context,
                                    R.layout.community_item_1_photo, null);
                        }
                        ImageView postPhotoView = (ImageView) itemParentView
                                .findViewById(R.id.postPhoto);

                        if (photos != null) {
                            try {
                                String photoUrl = ((JSONObject) photos.get(0))
                                        .getString("url");

                                // The suffix test matches only "gif" or "GIF", and those URLs go
                                // through the inherited loadImage. Example: "a.Gif" matches
                                // neither and goes to Glide.
                                if (photoUrl.endsWith("gif")
                                        || photoUrl.endsWith("GIF")) {
                                    loadImage(postPhotoView, photoUrl);
                                } else {
                                    Glide.with(context).load(photoUrl)
                                            .into(postPhotoView);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    // The item id tag is what activityListener can read on ad rows to know which
                    // item was tapped.
                    itemParentView.setTag(itemId);
                    if (this.isAd) {
                        itemParentView.setOnClickListener(activityListener);
                    } else {
                        // Non-ad rows start ProductActivity with the id passed under the key
                        // "pro_id".
                        itemParentView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putString("pro_id", itemId);
                                Intent intent = new Intent(context,
                                        ProductActivity.class);
                                intent.putExtras(bundle);
                                context.startActivity(intent);
                            }
                        });
                    }
                    ImageView proContactsTagView = (ImageView) itemParentView
                            .findViewById(R.id.proContactsTag);

                    if (!this.isAd) {
                        if (Utils.isNullOrEmpty(weixin)
                                && Utils.isNullOrEmpty(phone)) {
                            if (Utils.isNullOrEmpty(qq)) {
                            }
                        }
                    }

                    ImageView proShopTagView = (ImageView) itemParentView
                            .findViewById(R.id.proShopTag);
                    if (this.isAd) {
                    } else {
                    }

                    TextView itemTagView = (TextView) itemParentView
                            .findViewById(R.id.itemTag);
                    // The tag view may be absent from a layout, hence the null check. Rare rows
                    // show header, discount and label joined by spaces; for discount "8" that is
                    // header + " 8 " + the discount string.
                    if (itemTagView != null) {
                        if (isRare == 1) {
                            String discountHeader = Utils.getDiscountHeader(discount, context);

                            itemTagView.setText(discountHeader + " " + discount + " " + context.getResources().getString(
                                                    R.string.discount));
                            itemTagView.setVisibility(View.VISIBLE);
                        } else {
                            itemTagView.setVisibility(View.GONE);
                        }
                    }

                    TextView itemTitleView = (TextView) itemParentView
                            .findViewById(R.id.itemTitle);
                    TextView itemPriceView = (TextView) itemParentView
                            .findViewById(R.id.itemPrice);
                    LinearLayout starsBoxView = (LinearLayout) itemParentView.findViewById(R.id.itemStarsBox);

                    TextView posterNameView = (TextView) itemParentView
                            .findViewById(R.id.posterName);
                    TextView repliesView = (TextView) itemParentView
                            .findViewById(R.id.replies);
                    TextView postTimeView = (TextView) itemParentView
                            .findViewById(R.id.postTime);

                    View profileBtnsView = (View) itemParentView
                            .findViewById(R.id.profileBtns);
                    TextView topBtnView = (TextView) itemParentView
                            .findViewById(R.id.topBtn);
                    TextView delBtnView = (TextView) itemParentView
                            .findViewById(R.id.delBtn);
                    TextView modBtnView = (TextView) itemParentView
                            .findViewById(R.id.modBtn);

                    StringBuffer titleText = new StringBuffer(title);

                    // With a null or empty price, the price view keeps its layout-default
                    // visibility. Otherwise the money_rmb string is prefixed to the price.
                    if (!Utils.isNullOrEmpty(price)) {
                        itemPriceView.setText(context.getResources().getString(
                                R.string.money_rmb)
                                + price);
                        itemPriceView.setVisibility(View.VISIBLE);
                    }

                    itemTitleView.setText(titleText);
                    Utils.setStarImage(stars, starsBoxView);
                    posterNameView.setText(adderName);
                    posterNameView.setTag(adderId);

                    // The id comparison is textual. A user id of 42 matches adder_id "42" but not
                    // "042". Each edit button carries the item id tag so activityListener can tell
                    // which item it acts on.
                    if (editable
                            && adderId.equals("" + AppConst.userState.getUserId())) {
                        posterNameView.setVisibility(View.GONE);
                        profileBtnsView.setVisibility(View.VISIBLE);
                        topBtnView.setTag(itemId);
                        topBtnView.setOnClickListener(activityListener);
                        delBtnView.setTag(itemId);
                        delBtnView.setOnClickListener(activityListener);
                        modBtnView.setTag(itemId);
                        modBtnView.setOnClickListener(activityListener);
                    } else {
                        profileBtnsView.setVisibility(View.GONE);
                    }

                    // replies_count is read after the views are filled, so if it is missing, the
                    // row is dropped at this point.
                    String repliesCount = rowObj.getString("replies_count");
                    // The count is prepended to the text already in the layout's replies view, not
                    // substituted for it.
                    repliesView.setText(repliesCount + repliesView.getText());
                    repliesView.setTag(itemId);
                    postTimeView.setText(addTime);
                    // Only rows that got through every step above are added.
                    result.add(itemParentView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
