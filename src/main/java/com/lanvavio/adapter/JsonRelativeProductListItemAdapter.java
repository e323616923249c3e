/*
 * Builds a one-photo row view for each related product in a JSON array. getViews reads each
 * product's fields, inflates the row and shows either a video or a photo. It also shows contact,
 * shop, price, star and favourite state, and tags clickable parts with the product or poster id so
 * that every click reaches the single listener passed in. In editable mode, rows owned by the
 * current user show management buttons in place of the poster name. Entries that fail while being
 * read or filled are skipped, so the returned list can be shorter than the array.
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
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.user.UserHomeActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonRelativeProductListItemAdapter extends ImageLoader {

	private Context context;
	// 自定义窗口-个人档案窗口事件
	private View.OnClickListener activityListener;
	private boolean editable = false;// 是否可以编辑

	private JSONArray resultArr;// 帖子JSON数组

	public JsonRelativeProductListItemAdapter(Context context,
			View.OnClickListener argActivityListener, JSONArray resultArr,
			boolean editable) {
		this.context = context;
		this.activityListener = argActivityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}

	public int getCount() {
		if (resultArr != null) {
			return resultArr.length();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	// 获取所有Views
	public ArrayList<View> getViews() {
		String id, adderId, adderName, adderPhoto, addTime, title, price, phone, favsCount, weixin, videoUrl, isShop, isShopExpired, stars;
		boolean faved;
		JSONArray photos;
		View view = null;
		if (resultArr != null && resultArr.length() > 0) {
			ArrayList<View> views = new ArrayList<View>();
			for (int i = 0; i < resultArr.length(); i++) {
				try {
					// Every key read below must exist, because getString throws on a missing key
					// and the outer catch skips the entry; this holds even for keys whose values
					// are discarded, such as city, is_top, item_new or inventory.
					JSONObject item = (JSONObject) resultArr.get(i);
					id = item.getString("id");
					adderId = item.getString("adder_id");
					adderName = item.getString("adder_name");
					adderPhoto = item.getString("adder_photo");
					addTime = item.getString("add_time");
					photos = (JSONArray) item.get("photos");
					title = item.getString("title");
					price = item.getString("price");
					item.getString("city");

					Utils.toIntValue(item.getString("is_top"), 0);
					Utils.toIntValue(item.getString("is_hot"), 0);
					isShop = item.getString("isShop");
					isShopExpired = item.getString("isShopExpired");
					weixin = item.getString("weixin");
					phone = item.getString("phone");
					favsCount = item.getString("favs_count");
					faved = Utils.toBooleanValue(item.getString("faved"));
					// Trimmed before the emptiness check further down that chooses a video over a
					// photo.
					videoUrl = item.getString("video_url").trim();
					item.getString("new_percentage").trim();
					Utils.toIntValue(item.getString("item_new"), 0);
					Utils.toIntValue(item.getString("inventory"), 0);
					item.getString("item_type").trim();
					stars = item.getString("stars").trim();
					// 1.根据图片数量创建ListItem
					view = View.inflate(context, R.layout.list_item_1_photo,
							null);
					// 2.填充内容，设置视图中图片
					view.setTag(id);
					ImageView postPhotoBox = (ImageView) view
							.findViewById(R.id.postPhoto);
					final String proId = id;
					// The photo's tag is the product id, so the shared listener can tell which
					// product was tapped.
					postPhotoBox.setTag(proId);
					postPhotoBox.setOnClickListener(activityListener);
					// 2.1 填充内容，设置视图中标签（是否为商铺，是否为联系人）
					// 是否为商铺和可以联系印记
					ImageView proContactsTag = (ImageView) view
							.findViewById(R.id.proContactsTag);
					try {
						// The contacts tag appears when either weixin or phone is non-empty.
						if (!Utils.isNullOrEmpty(weixin)
								|| !Utils.isNullOrEmpty(phone)) {
							proContactsTag.setVisibility(View.VISIBLE);
						}

						ImageView proShopTag = (ImageView) view
								.findViewById(R.id.proShopTag);
						// The shop tag needs isShop converting to 1 and isShopExpired to 0; for
						// example, isShop 1 with isShopExpired 1 shows no tag.
						if (Utils.toIntValue(isShop, 0) == 1
								&& Utils.toIntValue(isShopExpired, 0) == 0) {
							proShopTag.setVisibility(View.VISIBLE);
						}

						// 是否为视频或图片
						FrameLayout videoItemBox = (FrameLayout) view
								.findViewById(R.id.videoItemBox);
						ImageView videoItem = (ImageView) view
								.findViewById(R.id.videoItem);
						// A non-empty video URL wins: Glide loads it into the video image, the
						// video box is shown, and the photo view keeps whatever the layout sets.
						// Otherwise the first photo's URL is loaded, or the def_pic drawable when
						// photos is empty.
						if (!Utils.isNullOrEmpty(videoUrl)) {

							Glide.with(context).load(videoUrl)
									.into(videoItem);
							videoItemBox.setVisibility(View.VISIBLE);
						} else {
							if (photos.length() == 0) {
								postPhotoBox.setImageResource(R.drawable.def_pic);
							} else {
								loadImage(postPhotoBox,((JSONObject) photos.get(0)).getString("url"));
							}
							postPhotoBox.setVisibility(View.VISIBLE);
						}

						TextView itemTitle = (TextView) view
								.findViewById(R.id.itemTitle);
						itemTitle.setTag(proId);
						itemTitle.setOnClickListener(activityListener);
						TextView itemPrice = (TextView) view
								.findViewById(R.id.itemPrice);
						LinearLayout itemStarsBox = (LinearLayout) view
								.findViewById(R.id.itemStarsBox);

						// 2.2 填充内容，设置视图中的其它内容（发布人，时间）
						ImageCircleView adderPhotoView = (ImageCircleView) view
								.findViewById(R.id.adderPhoto);
						loadImage(adderPhotoView,adderPhoto);
						// The avatar and poster name are tagged with the poster id, while the
						// title and photo carry the product id, so the shared listener gets a user
						// id from these two.
						adderPhotoView.setTag(adderId);
						adderPhotoView.setOnClickListener(activityListener);

						TextView posterName = (TextView) view
								.findViewById(R.id.posterName);
						ImageView favsIcon = (ImageView)view.findViewById(R.id.favsIcon);
						favsIcon.setOnClickListener(activityListener);
						TextView favsCountView = (TextView) view
								.findViewById(R.id.favsCount);
						favsCountView.setText(favsCount);
						favsCountView.setTag(proId);
						if(faved){
							favsIcon.setImageResource(R.drawable.ilove_on);
							// The icon tag puts the current state before the product id, for
							// example "on123" for a faved product 123 and "off123" otherwise; the
							// count's text colour follows the same state.
							favsIcon.setTag("on"+proId);
							favsCountView.setTextColor(context.getResources().getColor(R.color.red_letter) );
						}
						else{
							favsIcon.setTag("off"+proId);//原来状态为无
							favsCountView.setTextColor(context.getResources().getColor(R.color.middle_grey) );
						}
						
						TextView postTime = (TextView) view
								.findViewById(R.id.postTime);
						// 是否为本人发且可编辑
						View profileBtns = (View) view
								.findViewById(R.id.profileBtns);// 个人信息管理（编辑，删除）
						// 按钮组
						TextView topBtn = (TextView) view
								.findViewById(R.id.topBtn);
						TextView delBtn = (TextView) view
								.findViewById(R.id.delBtn);
						TextView modBtn = (TextView) view
								.findViewById(R.id.modBtn);

						// 创建完成后再赋值
						StringBuffer sb = new StringBuffer(title);
						if (!Utils.isNullOrEmpty(price)) {
							itemPrice.setText(price);
							itemPrice.setVisibility(View.VISIBLE);
						}
						Utils.setStarImage(stars,itemStarsBox);
						itemTitle.setText(sb);
						posterName.setText(adderName);
						posterName.setTag(adderId);
						posterName.setOnClickListener(activityListener);
						// 是否为本人发且可编辑
						if (editable) {
							// String comparison with the current user's id; only the user's own
							// rows hide the poster name and show the buttons, each tagged with the
							// product id and sent to the same listener.
							if (adderId.equals("" + AppConst.userState.getUserId())) {

								posterName.setVisibility(View.GONE);// 隐藏发帖人

								// 显示个人档案按钮
								profileBtns.setVisibility(View.VISIBLE);
								topBtn.setTag(proId);
								topBtn.setOnClickListener(activityListener);
								delBtn.setTag(proId);
								delBtn.setOnClickListener(activityListener);
								modBtn.setTag(proId);
								modBtn.setOnClickListener(activityListener);
							}
						}

						postTime.setText(addTime);
						// Reaching this line means no step threw; any earlier failure drops the
						// row through the inner catch.
						views.add(view);
					} catch (Exception ex) {
						
					}
				} catch (Exception ex) {
					
				}

			}
			return views;
		} else {
			return null;
		}
	}

	// 查看个人窗口
	private void viewUserItem(String userId) {
		// Starts UserHomeActivity with the id under user_id; viewItem below does the same for
		// ProductActivity under pro_id.
		Bundle bundle = new Bundle();
		bundle.putString("user_id", userId);
		Intent intent = new Intent(context, UserHomeActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	// 查看产品窗口
	private void viewItem(String proId) {
		Bundle bundle = new Bundle();
		bundle.putString("pro_id", proId);
		Intent intent = new Intent(context, ProductActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
};
