/*
 * Builds one order-line view per JSON object in advance for an order result screen. Each view
 * shows a photo, or a video preview with a play button, plus the name, unit price, quantity and
 * subtotal. The row and its name text are tagged with item_id, LesConst.OBJECT_SP and item_name,
 * but only the row gets the click listener. status and editable are kept from the constructor.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonOrderItemAdapter extends ImageLoader {
	private Context context;
	private int status;
	private View.OnClickListener activityListener;

	private boolean editable = false;

	private JSONArray orderItemArr;

	// 返回的都是View形式的数据
	private List<View> items;

	public JsonOrderItemAdapter(Context _context, View.OnClickListener _activityListener,
			JSONArray _orderItemArr, int _status, boolean _editable) {
		context = _context;
		activityListener = _activityListener;
		orderItemArr = _orderItemArr;
		status = _status;
		editable = _editable;
	}

	@Override
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int _position) {
		return _position;
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	/**
	 * Returns the prebuilt view, ignoring convertView, so positions must stay below getCount.
	 */
	@Override
	public View getView(int _position, View convertView, ViewGroup _parent) {
		return items.get(_position);
	}

	public List<View> getItems() {
		return items;
	}

	public void addViews() {
		addViews(orderItemArr);
	}

	/**
	 * Appends lines to any already built, so repeated calls add the same items again.
	 */
	public void addViews(JSONArray arr) {
		if (arr == null || arr.length() <= 0) {
			return;
		}
		if (items == null) {
			items = new ArrayList<View>();
		}
		int i = arr.length();
		int j = 0;
		while (j < i) {
			try {
				// Any missing required key throws before items.add, so that line is logged and
				// skipped, and a half-filled view never reaches the list.
				JSONObject obj = arr.getJSONObject(j);
				String itemName = obj.getString("item_name");

				View orderRsltItem = View.inflate(this.context, R.layout.order_result_details_item, null);
				orderRsltItem.setTag(obj.getString("item_id") + LesConst.OBJECT_SP + itemName);
				orderRsltItem.setOnClickListener(activityListener);

				String itemImg = obj.getString("item_photo");
				ImageView itemPhoto = (ImageView) orderRsltItem.findViewById(R.id.itemPhoto);

				FrameLayout fl = (FrameLayout) orderRsltItem.findViewById(R.id.videoItemBox);
				ImageView vv = (ImageView) orderRsltItem.findViewById(R.id.videoItem);

				//视频型商品增加一个播放按钮
				String itemVideo = "";
				// item_video is optional; without it the line shows the item photo.
				if(obj.has("item_video")){
					itemVideo = obj.getString("item_video");
				}
				// No video means the photo is loaded. A video hides the photo, Glide loads the
				// video URL into the play-button image, and the video box is shown.
				if(Utils.isNullOrEmpty(itemVideo)){
					loadImage(itemPhoto, itemImg);
				}else{
					itemPhoto.setVisibility(View.GONE);
					Glide.with(context).load(itemVideo).into(vv);
					fl.setVisibility(View.VISIBLE);
				}

				TextView itemNameView = (TextView) orderRsltItem.findViewById(R.id.itemName);
				itemNameView.setText(itemName);
				itemNameView.setTag(obj.getString("item_id") + LesConst.OBJECT_SP + itemName);

				String itemPrice = obj.getString("price");
				TextView itemPriceView = (TextView) orderRsltItem.findViewById(R.id.itemPrice);
				// Price and subtotal are added after the text the layout already holds, so that
				// text works as a fixed prefix.
				itemPriceView.setText(itemPriceView.getText() + itemPrice);

				// Quantity is read with getInt, so it must be numeric; 3 is shown as "×3".
				String itemQuantity = "" + obj.getInt("quantity");
				TextView itemQuantityView = (TextView) orderRsltItem.findViewById(R.id.itemQuantity);
				itemQuantityView.setText("×" + itemQuantity);

				String itemSubtotal = obj.getString("subtotal");
				TextView itemSubtotalView = (TextView) orderRsltItem.findViewById(R.id.itemSubtotal);
				itemSubtotalView.setText(itemSubtotalView.getText() + itemSubtotal);

				items.add(orderRsltItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
			j++;
		}
	}
}
