/*
 * Shows a JSON array of products as a two-column grid, where row p holds the elements at indexes
 * 2p and 2p+1. Rows reach the screen by one of two paths. getView recycles row views through a
 * ColsProductItemListHolder kept in the view tag. addViews inflates every row up front into the
 * items list, which delView and removeAllViews then change. In both paths fillView fills one
 * column, with type 0 picking the left-column view ids and any other type the right. It hangs the
 * one shared click listener on each clickable part, and the tags (product id, adder id, or
 * "on"/"off" plus id) let that listener tell what was clicked.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.adapter.holder.ColsProductItemListHolder;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonColsProductListAdapter extends ImageLoader {
	protected LayoutInflater inflater;
	protected Context context;
	/**
	 * One listener serves rows, avatars, names and favourite icons, and it can tell them apart
	 * only by the tags fillView sets.
	 */
	private View.OnClickListener activityListener;
	/**
	 * The row layout must contain colItem0, colItem1 and both 0- and 1-suffixed copies of every id
	 * fillView looks up.
	 */
	protected int resource;

	private JSONArray proArr;

	//返回的都是View形式的数据
	private List<View> items;

	public JsonColsProductListAdapter(Context _context, int _resource, JSONArray _proArr,
									  View.OnClickListener _activityListener) {
		inflater = LayoutInflater.from(_context);
		context = _context;
		resource = _resource;
		// A null array becomes an empty one, so getCount, getItem and getView can call length()
		// with no null checks.
		if(_proArr == null){
			proArr = new JSONArray();
		}else{
			proArr = _proArr;
		}

		activityListener = _activityListener;
	}

	public JSONArray getProArr() {
		return proArr;
	}

	public void setProArr(JSONArray proArr) {
		if (proArr == null) {
			this.proArr = new JSONArray();
		} else {
			this.proArr = proArr;
		}
	}

	/**
	 * The count is the number of rows, rounded up. Five products give 5 / 2 + 1 = 3 rows, and four
	 * give 2.
	 */
	@Override
	public int getCount() {
		int count = 0;
		if (proArr != null) {
			//两个一排的
			int size = proArr.length();
			if (size % 2 > 0) {
				count = size / 2 + 1;
			} else {
				count = size / 2;
			}
		}
		return count;
	}

	/**
	 * Returns the row as a JSONArray of one or two products. At position 2 of a five-element array
	 * it holds only element 4. An index past the end throws inside get, and the method returns
	 * null.
	 */
	@Override
	public Object getItem(int _position) {
		try {
			JSONArray row = new JSONArray();
			row.put(proArr.get(_position * 2));
			if (_position * 2 + 1 < proArr.length()) {
				row.put(proArr.get(_position * 2 + 1));
			}
			return row;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View convertView, ViewGroup _parent) {
		View view = convertView;
		ColsProductItemListHolder holder;
		// A fresh row is inflated with no parent, and its two column containers are cached in the
		// holder. A recycled row reads the holder back from its tag.
		if (view == null) {
			view = inflater.inflate(resource, null);
			holder = new ColsProductItemListHolder();
			holder.colItem0View = (LinearLayout) view.findViewById(R.id.colItem0);
			holder.colItem1View = (LinearLayout) view.findViewById(R.id.colItem1);
			view.setTag(holder);
		} else {
			holder = (ColsProductItemListHolder) view.getTag();
		}

		// Finds how many products this row shows. With 5 products at position 2, leftSize is 1, so
		// cols is 1 and the loop reads only index 4.
		int i = proArr.length();
		int leftSize = i - _position * 2;//剩余的数量
		int cols = 2;
		if (leftSize < 2) {
			cols = leftSize;
		}
		List<JSONObject> list = new ArrayList<>();
		// Elements that are not JSON objects are dropped without notice, so the list can be
		// shorter than cols.
		for (int j = _position * 2; j < (_position * 2 + cols) && j < proArr.length(); j++) {
			try {
				list.add(proArr.getJSONObject(j));
			} catch (Exception e) {
			}
		}
		if (list.size() > 0) {
			fillView(list.get(0), holder.colItem0View, 0);
			holder.colItem0View.setOnClickListener(activityListener);
			if (list.size() > 1) {
				// Column 1 is made visible again because a recycled row may have hidden it while
				// showing an odd last row.
				holder.colItem1View.setVisibility(View.VISIBLE);
				fillView(list.get(1), holder.colItem1View, 1);
				holder.colItem1View.setOnClickListener(activityListener);
			} else {
				// INVISIBLE rather than GONE, so the empty right column still takes its space in
				// the row.
				holder.colItem1View.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	/**
	 * Every required key is read before any view is touched. A missing key throws, the catch at
	 * the end prints it, and the column keeps whatever it showed before. Keys read later, such as
	 * before_after_text for auctions, can fail after some views have already changed.
	 */
	public void fillView(JSONObject _obj, View proView, int type) {
		try{
			String id = _obj.getString("id");
			String adderId = _obj.getString("adder_id");
			String adderName = _obj.getString("adder_name");
			String adderPhoto = _obj.getString("adder_photo");
			String addTime = _obj.getString("add_time");
			JSONArray photos = (JSONArray) _obj.get("photos");
			String title = _obj.getString("title");
			String price = _obj.getString("price");
			String city = _obj.getString("city");
			int isTop = Utils.toIntValue(_obj.getString("is_top"), 0);
			int isHot = Utils.toIntValue(_obj.getString("is_hot"), 0);
			int isShop = Utils.toIntValue(_obj.getString("isShop"), 0);
			int isShopExpired = Utils.toIntValue(_obj.getString("isShopExpired"), 0);
			String weixin = _obj.getString("weixin");
			String phone = _obj.getString("phone");
			String qq = _obj.getString("qq");
			String favs_count = _obj.getString("favs_count");
			boolean faved = Utils.toBooleanValue(_obj.getString("faved"));
			String video_url = _obj.getString("video_url").trim();
			String newPercentage = _obj.getString("new_percentage").trim();
			int itemNew = Utils.toIntValue(_obj.getString("item_new"), 0);
			int inventory = Utils.toIntValue(_obj.getString("inventory"), 0);
			String itemType = _obj.getString("item_type").trim();
			String stars = _obj.getString("stars").trim();
			// is_rare and discount are optional and default to 0 and the empty string. Every other
			// key above is required.
			int isRare = 0;
			if (_obj.has("is_rare")) {
				isRare = Utils.toIntValue(_obj.getString("is_rare"), 0);
			}
			String discount = "";
			if(_obj.has("discount")){
				discount = _obj.getString("discount");
			}

			// The column carries the product id, so a click on the column gives the listener that
			// id.
			proView.setTag(id);
			proView.setOnClickListener(activityListener);

			// Each lookup below picks its id by type, so a right-column call must pass a non-zero
			// type, or it fills the left column's views inside proView.
			int imgId = R.id.postPhoto0;
			if (type != 0) {
				imgId = R.id.postPhoto1;
			}
			ImageView postPhoto = (ImageView) proView.findViewById(imgId);
			postPhoto.setTag(id);


			int videoId = R.id.videoItemBox0;
			if (type != 0) {
				videoId = R.id.videoItemBox1;
			}
			FrameLayout videoItemBox = (FrameLayout) proView.findViewById(videoId);
			int playBtnId = R.id.videoItem0;
			if (type != 0) {
				playBtnId = R.id.videoItem1;
			}

			ImageView videoItem = (ImageView) proView.findViewById(playBtnId);
			// When a video URL exists, the video box is shown and Glide loads that URL into the
			// play-button image. Otherwise the box is GONE and the cover comes from the first
			// photo's url, or a placeholder when there are no photos.
			if (!Utils.isNullOrEmpty(video_url)) {
				postPhoto.setVisibility(View.VISIBLE);
				try {
					Glide.with(context).load(video_url).into(videoItem);
					videoItemBox.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			} else {
				videoItemBox.setVisibility(View.GONE);
				if (photos.length() == 0) {
					postPhoto.setImageResource(R.drawable.no_pic_vertical);
				} else {
					try {
						JSONObject coverObj = (JSONObject) photos.get(0);
						String coverUrl = coverObj.getString("url");
						// Only URLs ending in "gif" or "GIF" go through the inherited loadImage;
						// any other ending, mixed case included, goes to Glide.
						if(coverUrl.endsWith("gif") || coverUrl.endsWith("GIF")){
							loadImage(postPhoto, coverUrl);
						}else{
							Glide.with(context).load(coverUrl).into(postPhoto);
						}

					} catch (Exception e) {
					}
				}
				postPhoto.setVisibility(View.VISIBLE);
			}

			int headerId = R.id.itemTag0;
			if (type != 0) {
				headerId = R.id.itemTag1;
			}
			TextView headerView = (TextView) proView.findViewById(headerId);
			// For rare items the header joins three parts with spaces: Utils.getDiscountHeader's
			// text, the discount value, and the discount string resource.
			if (isRare == 1) {
				String headerText = Utils.getDiscountHeader(discount, this.context);
				headerText += " " + discount + " "+ context.getResources().getString(R.string.discount);
				headerView.setText(headerText);
				headerView.setVisibility(View.VISIBLE);
			} else {
				headerView.setVisibility(View.GONE);
			}

			int itemTypeHeaderId = R.id.itemTypeHeaderTag0;
			if (type != 0) {
				itemTypeHeaderId = R.id.itemTypeHeaderTag1;
			}
			int itemTypeId = R.id.itemTypeTag0;
			if (type != 0) {
				itemTypeId = R.id.itemTypeTag1;
			}
			TextView itemTypeHeaderView = (TextView) proView.findViewById(itemTypeHeaderId);
			TextView itemTypeView = (TextView) proView.findViewById(itemTypeId);
			// For auctions, before_after 0 means not yet started, 1 means running and 2 means
			// ended. For 0 and 1 the text is before_after_text, then after_header, then the begins
			// or ends phrase. Any other value leaves the old text in place but still shows both
			// views.
			if("auction".equals(itemType)){
				String beforeAfterText = _obj.getString("before_after_text").trim();
				int beforeAfter = Utils.toIntValue(_obj.getString("before_after"));
				if(beforeAfter == 0){//拍卖尚未开始
					String to = context.getResources().getString(R.string.begins_to_now);
					String todoText = beforeAfterText + context.getResources().getString(R.string.after_header) + to;
					itemTypeView.setText(todoText);
				}else if(beforeAfter == 1){//拍卖已经开始，尚未结束
					String to = context.getResources().getString(R.string.ends_from_now);
					String todoText = beforeAfterText + context.getResources().getString(R.string.after_header) + to;
					itemTypeView.setText(todoText);
				}else if(beforeAfter == 2){//拍卖已结束
					itemTypeView.setText(beforeAfterText);
				}
				itemTypeView.setVisibility(View.VISIBLE);
				itemTypeHeaderView.setVisibility(View.VISIBLE);
			}else{
				itemTypeView.setVisibility(View.GONE);
				itemTypeHeaderView.setVisibility(View.GONE);
			}

			int titleId = R.id.itemTitle0;
			if (type != 0) {
				titleId = R.id.itemTitle1;
			}
			TextView titleView = (TextView) proView.findViewById(titleId);
			titleView.setTag(id);

			int priceId = R.id.itemPrice0;
			if (type != 0) {
				priceId = R.id.itemPrice1;
			}
			TextView priceView = (TextView) proView.findViewById(priceId);

			int starBox = R.id.itemStarsBox0;
			if (type != 0) {
				starBox = R.id.itemStarsBox1;
			}
			LinearLayout starBoxView = (LinearLayout) proView.findViewById(starBox);

			int adderPhotoId = R.id.adderPhoto0;
			if (type != 0) {
				adderPhotoId = R.id.adderPhoto1;
			}
			ImageCircleView adderPhotoView = (ImageCircleView) proView.findViewById(adderPhotoId);

			if(adderPhoto.endsWith("gif") || adderPhoto.endsWith("GIF")){
				try{
					loadImage(adderPhotoView, adderPhoto);
				}catch (Exception e){}
			}else{
				try{
					Glide.with(context).load(adderPhoto).into(adderPhotoView);
				}catch (Exception e){}
			}

			// The avatar and the poster name carry the adder id, not the product id, under the
			// same listener.
			adderPhotoView.setTag(adderId);
			adderPhotoView.setOnClickListener(activityListener);

			int adderNameId = R.id.posterName0;
			if (type != 0) {
				adderNameId = R.id.posterName1;
			}
			TextView adderNameView = (TextView) proView.findViewById(adderNameId);

			int contactsId = R.id.hasContacts0;
			if (type != 0) {
				contactsId = R.id.hasContacts1;
			}
			TextView contactsView = (TextView) proView.findViewById(contactsId);

			int promotedId = R.id.hasPromotion0;
			if (type != 0) {
				promotedId = R.id.hasPromotion1;
			}
			TextView promotedView = (TextView) proView.findViewById(promotedId);

			//根据联系方式和置顶状态显示对应标记
			if (Utils.isNullOrEmpty(phone) && Utils.isNullOrEmpty(weixin) && Utils.isNullOrEmpty(qq)) {
				// The contacts badge shows when at least one of phone, weixin or qq is non-empty.
				contactsView.setVisibility(View.GONE);
			} else {
				contactsView.setVisibility(View.VISIBLE);
			}
			// This check must come after the contacts one, because a top item shows the promotion
			// badge and hides the contacts badge even when contacts exist.
			if (isTop == 1) {
				promotedView.setVisibility(View.VISIBLE);
				contactsView.setVisibility(View.GONE);
			} else {
				promotedView.setVisibility(View.GONE);
			}

			int iconId = R.id.favsIcon0;
			if (type != 0) {
				iconId = R.id.favsIcon1;
			}
			ImageView favIconView = (ImageView) proView.findViewById(iconId);
			favIconView.setOnClickListener(activityListener);
			int countId = R.id.favsCount0;
			if (type != 0) {
				countId = R.id.favsCount1;
			}
			TextView favCountView = (TextView) proView.findViewById(countId);
			favCountView.setText(favs_count);
			favCountView.setTag(id);
			// The icon tag's "on" or "off" prefix records the current favourite state together
			// with the product id. The count text turns red or grey to match.
			if (faved) {//已收藏
				favIconView.setImageResource(R.drawable.wish_on);
				favIconView.setTag("on" + id);
				favCountView.setTextColor(context.getResources().getColor(R.color.red_letter));
			} else {
				favIconView.setImageResource(R.drawable.wish_off);
				favIconView.setTag("off" + id);
				favCountView.setTextColor(context.getResources().getColor(R.color.middle_grey));
			}

			StringBuffer titleSb = new StringBuffer(title);
			if (!Utils.isNullOrEmpty(price)) {
				priceView.setText(context.getResources().getString(R.string.money_rmb) + price);
				priceView.setVisibility(View.VISIBLE);
			} else {
				// A missing price still shows, as "...", so the column keeps the same layout.
				priceView.setText("...");
				priceView.setVisibility(View.VISIBLE);
			}
			// The star helper also gets the column type, which it presumably uses to choose
			// between the left and right star views.
			Utils.setStarImage(stars, starBoxView, type);
			titleView.setText(titleSb);
			adderNameView.setText(adderName);
			adderNameView.setTag(adderId);
			adderNameView.setOnClickListener(activityListener);

		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 刪除其中的某一個View項目
	 * @param _id
	 */
	public void delView(String _id) {
		// Rows are matched by the tag on the row or on either column. If several match, only the
		// last one is removed.
		int index = -1;
		// With no rows built yet, or after removeAllViews, there is nothing to delete.
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			View v = items.get(i);
			View c0 = v.findViewById(R.id.colItem0);
			View c1 = v.findViewById(R.id.colItem1);
			if (_id != null && (_id.equals(v.getTag()) || (c0 != null && _id.equals(c0.getTag()))
					|| (c1 != null && _id.equals(c1.getTag())))) {
				index = i;
			}
		}
		// Only the items list changes. Any list already showing these views has to be refreshed by
		// its caller.
		if (index > -1) {
			items.remove(index);
		}
	}
	
	public void addViews() {
		addViews(proArr);
	}
	
	/**
	 * Appends rows and never clears the list, so calling this twice with the same array adds the
	 * rows twice. Row j gets arr[2j] on the left and arr[2j+1] on the right, with the row count
	 * taken from Utils.calRowSize(size, 2).
	 */
	public void addViews(JSONArray arr) {
		if (arr == null || arr.length() <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		int size = arr.length();
		int i = Utils.calRowSize(size, 2); // 需要填充的行數
		for (int j = 0; j < i; j++) {//j表示行號
			View viewItem = inflater.inflate(resource, null);
			LinearLayout col0View = (LinearLayout) viewItem.findViewById(R.id.colItem0);
			LinearLayout col1View = (LinearLayout) viewItem.findViewById(R.id.colItem1);
			if(j * 2 < size){
				try {
					fillView(arr.getJSONObject(j * 2), col0View, 0);
				} catch (Exception e) {
				}
			}
			if(j * 2 + 1 < size){
				try {
					fillView(arr.getJSONObject(j * 2 + 1), col1View, 1);
				} catch (Exception e) {
				}
			}else{
				// A final row holding one product hides its right column but keeps the column's
				// space.
				col1View.setVisibility(View.INVISIBLE);
			}
			items.add(viewItem);
		}
	}

	public List<View> getItems() {
		return items;
	}

	/**
	 * Setting the list to null makes getItems return null and lets the next addViews start a new
	 * list.
	 */
	public void removeAllViews() {
		items = null;
	}
}
