/*
 * Builds a fixed list of product row views for a personal profile listing from a JSON array, in
 * one pass. getViews inflates a layout chosen by each entry's photo count. It fills in the title,
 * top and hot tags, poster, reply count and time, and makes the title and photo area open
 * ProductActivity with the product id. When editing is allowed and the poster is the current user,
 * it shows management buttons that carry the product id and send clicks to the two listeners given
 * to the constructor. The count comes from the JSON entries, while the views come only from the
 * list getViews returns.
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

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonProfileProductListItemAdapter extends ImageLoader {

	private Context context;
	// 根窗口事件
	private View.OnClickListener rootActivityListener;
	// 自定义窗口-个人档案窗口事件
	private View.OnClickListener activityListener;

	private boolean editable = false;// 是否可以编辑

	private JSONArray resultArr;// 帖子JSON数组

	public JsonProfileProductListItemAdapter(Context context,
			View.OnClickListener argActivityListener,
			View.OnClickListener rootActivityListener, JSONArray resultArr,
			boolean editable) {
		this.context = context;
		this.activityListener = argActivityListener;
		this.rootActivityListener = rootActivityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}

	/**
	 * Counts raw JSON entries, including any that getViews later skips, and gives zero when no
	 * array was given.
	 */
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
		String id, adderId, adderName, addTime, title, isTop, isHot;
		JSONArray photos;
		View view = null;
		// Gives null rather than an empty list when the array is null or empty, so callers must
		// check before using the result.
		if (resultArr != null && resultArr.length() > 0) {
			ArrayList<View> views = new ArrayList<View>();
			for (int i = 0; i < resultArr.length(); i++) {
				try {
					JSONObject item = resultArr.getJSONObject(i);
					// Every key read here must exist, because getString throws on a missing key
					// and the empty catch at the end of the loop then drops the whole entry.
					id = item.getString("id");
					adderId = item.getString("adder_id");
					adderName = item.getString("adder_name");
					addTime = item.getString("add_time");
					title = item.getString("title");
					// The price and city values are discarded, but reading them still means an
					// entry lacking either key is left out of the list.
					item.getString("price");
					item.getString("city");
					isTop = item.getString("is_top");
					isHot = item.getString("is_hot");
					photos = (JSONArray) item.get("photos");

					// 1.根据图片数量创建ListItem
					if (photos != null && photos.length() != 0) {
						// Fewer than LesConst.TOP_3 photos uses the one-photo layout and shows
						// only the first photo; otherwise the three-photo layout reads indices 0,
						// 1 and 2, so an entry reaching it with fewer than three photos throws and
						// is dropped.
						if (photos.length() < LesConst.TOP_3) {
							view = View.inflate(context,
									R.layout.community_item_1_photo, null);
							LinearLayout postBox = (LinearLayout) view
									.findViewById(R.id.postBox);
							// Copied into a final local so the click listener can capture it;
							// tapping the photo area starts ProductActivity with this id under
							// pro_id.
							final String itemId = id;
							postBox.setOnClickListener(new View.OnClickListener() {
								public void onClick(View c) {
									Bundle bundle = new Bundle();
									bundle.putString("pro_id", itemId);
									Intent intent = new Intent(context,
											ProductActivity.class);
									intent.putExtras(bundle);
									context.startActivity(intent);
								}
							});
							ImageView postPhoto = (ImageView) view
									.findViewById(R.id.postPhoto);
							loadImage(postPhoto,((JSONObject) photos.get(0))
										.getString("url"));
						} else {
							view = View.inflate(context,
									R.layout.community_item_3_photos, null);
							LinearLayout itemPhotosBox = (LinearLayout) view
									.findViewById(R.id.itemPhotosBox);
							final String itemId = id;
							itemPhotosBox
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View c) {
											Bundle bundle = new Bundle();
											bundle.putString("pro_id", itemId);
											Intent intent = new Intent(
													context,
													ProductActivity.class);
											intent.putExtras(bundle);
											context.startActivity(intent);
										}
									});
							ImageView itemPhoto1 = (ImageView) view
									.findViewById(R.id.itemPhoto1);
							ImageView itemPhoto2 = (ImageView) view
									.findViewById(R.id.itemPhoto2);
							ImageView itemPhoto3 = (ImageView) view
									.findViewById(R.id.itemPhoto3);
							loadImage(itemPhoto1,((JSONObject) photos.get(0)).getString("url"));
							loadImage(itemPhoto2,((JSONObject) photos.get(1)).getString("url"));
							loadImage(itemPhoto3,((JSONObject) photos.get(2)).getString("url"));
						}
					} else {
						// With an empty photos array the text-only layout is used, and no photo
						// click is wired.
						view = View.inflate(context,
								R.layout.community_item_0_photo, null);
					}

					// 2.填充内容
					view.setTag(id);
					// The view tag set just above holds the product id, so list owners can find
					// and remove this row by id.
					TextView itemTitle = (TextView) view
							.findViewById(R.id.itemTitle);
					final String itemId = id;
					itemTitle.setOnClickListener(new View.OnClickListener() {
						public void onClick(View c) {
							Bundle bundle = new Bundle();
							bundle.putString("pro_id", itemId);
							Intent intent = new Intent(context,
									ProductActivity.class);
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					});
					// 2.1 标签
					TextView proTopTag = (TextView) view
							.findViewById(R.id.proTopTag);
					// Tags keep the layout's own visibility and are only switched to visible here,
					// when is_top or is_hot converts to 1.
					if (Utils.toIntValue(isTop) == 1) {
						proTopTag.setVisibility(View.VISIBLE);
					}
					ImageView proHotTag = (ImageView) view
							.findViewById(R.id.proHotTag);
					if (Utils.toIntValue(isHot) == 1) {
						proHotTag.setVisibility(View.VISIBLE);
					}
					// 2.2其它信息
					TextView posterName = (TextView) view
							.findViewById(R.id.posterName);
					TextView replies = (TextView) view
							.findViewById(R.id.replies);
					TextView postTime = (TextView) view
							.findViewById(R.id.postTime);

					View profileBtns = view.findViewById(R.id.profileBtns);// 个人信息管理（编辑，删除）
					// The management area is shown on every row; only the buttons inside it depend
					// on who posted the item.
					profileBtns.setVisibility(View.VISIBLE);
					// 按钮组
					TextView topBtn = (TextView) view
							.findViewById(R.id.topBtn);
					TextView hotBtn = (TextView) view
							.findViewById(R.id.hotBtn);
					TextView delBtn = (TextView) view
							.findViewById(R.id.delBtn);
					TextView modBtn = (TextView) view
							.findViewById(R.id.modBtn);

					// 创建完成后再赋值
					StringBuffer sb = new StringBuffer(title);
					itemTitle.setText(sb);
					posterName.setText(adderName);
					posterName.setTag(adderId);
					// 是否为本人发且可编辑
					if (editable) {
						// Compares as strings, with the user id turned into text (a user id of 42
						// becomes "42"); only the current user's own rows hide the poster name and
						// show the buttons.
						if (adderId.equals(AppConst.userState.getUserId() + "")) {

							// 隐藏发帖人
							posterName.setVisibility(View.GONE);
							// 显示个人档案按钮
							topBtn.setVisibility(View.VISIBLE);
							topBtn.setTag(id);
							// Top and hot buttons go to the profile listener, and delete and
							// modify go to the root listener; each button's tag is the product id,
							// so the listener knows which product was tapped.
							topBtn.setOnClickListener(activityListener);
							hotBtn.setVisibility(View.VISIBLE);
							hotBtn.setTag(id);
							hotBtn.setOnClickListener(activityListener);
							delBtn.setVisibility(View.VISIBLE);
							delBtn.setTag(id);
							delBtn.setOnClickListener(rootActivityListener);
							modBtn.setVisibility(View.VISIBLE);
							modBtn.setTag(id);
							modBtn.setOnClickListener(rootActivityListener);
						}
					}
					// Puts replies_count in front of the text the layout already holds, for
					// example "5" followed by the existing label; a missing replies_count throws
					// here, after the view is built, and the row is not added.
					replies.setText(item.getString("replies_count")
							+ replies.getText());
					replies.setTag(id);
					postTime.setText(addTime);
					// Only rows that got this far with no exception are returned, so the list can
					// be shorter than the array.
					views.add(view);

				} catch (Exception ex) {
				}
			}
			return views;
		} else {
			return null;
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

};
