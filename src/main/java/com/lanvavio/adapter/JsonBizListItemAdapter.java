/*
 * Converts a JSON array of business objects into inflated row views, one per object, for
 * JsonBizListAdapter to collect. getViews reads each object's fields first, then fills the title,
 * description, category, photo and item count. It also sets the follow button's drawable and tag
 * from the followed flag. An object with a missing key or a non-integer status or followed value
 * is dropped by the empty catch, so the returned list can be shorter than the array.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 扩展的一个图片异步加载文件适配器
 */
public class JsonBizListItemAdapter extends ImageLoader
{
	private View.OnClickListener activityListener;
	private JSONArray resultArr;
	private Context context;
	private boolean editable = false;
	
	public JsonBizListItemAdapter(Context context, View.OnClickListener activityListener, JSONArray resultArr, boolean editable)
	{
		this.context = context;
		this.activityListener = activityListener;
		this.resultArr = resultArr;
		this.editable = editable;
	}
	
	@Override
	public int getCount()
	{
		if (resultArr != null) {
			return resultArr.length();
		}
		return 0;
	}
	
	@Override
	public Object getItem(int position)
	{
		return position;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		return null;
	}
	
	/**
	 * Returns null for a null or empty array. Otherwise it returns a list with one view for each
	 * object that parsed, in array order.
	 */
	public ArrayList<View> getViews()
	{
		ArrayList<View> items = null;
		if ((resultArr != null) && (resultArr.length() > 0)) {
			items = new ArrayList<View>();
			
			for (int i = 0; i < resultArr.length(); i++) {
				View rowView = null;
				String id = null;
				try {
					JSONObject json = resultArr.getJSONObject(i);
					// Appending an empty string turns a numeric or string id into text for the
					// tags.
					id = json.get("id") + "";
					String name = json.getString("name");
					String desc = json.getString("desc");
					String photoNormal = json.getString("photo_normal");
					json.getString("biz_cat_name");
					
					json.getInt("status");
					String openTime = json.getString("open_time");
					String catName = json.getString("biz_cat_name");
					
					String userCount = Utils.toStringValue(json.get("items_count"));
					int followed = json.getInt("followed");
					
					rowView = View.inflate(context, com.lanvavio.sh.R.layout.biz_list_item_1_photo, null);
					
					rowView.setTag(id);
					
					ImageView postPhoto = (ImageView) rowView.findViewById(com.lanvavio.sh.R.id.postPhoto);
					loadImage(postPhoto, photoNormal);
					
					TextView itemTitle = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.itemTitle);
					TextView itemDesc = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.itemDesc);
					TextView itemCat = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.itemCat);
					TextView userCountTextView = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.itemCount);
					
					TextView bizTag = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.bizTag);
					TextView itemTag = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.itemTag);
					
					// Count text is the raw items_count value followed by the shs string resource,
					// for example 12 followed by that suffix.
					userCountTextView.setText(userCount + context.getResources().getString(com.lanvavio.sh.R.string.shs));
					
					// The itemTag badge is shown only when open_time is non-empty.
					if (!Utils.isNullOrEmpty(openTime)) {
						itemTag.setVisibility(View.VISIBLE);
					}

					TextView followBtn = (TextView) rowView.findViewById(com.lanvavio.sh.R.id.followBtn);
					// The follow tag is "on" or "off" followed by the id, for example "on42" for
					// followed business 42. The listener gets both the state and the id from one
					// string.
					if (followed == 1) {
						followBtn.setTag("on" + id);
						followBtn.setBackgroundResource(com.lanvavio.sh.R.drawable.iwish_on);
					} else {
						followBtn.setTag("off" + id);
						followBtn.setBackgroundResource(com.lanvavio.sh.R.drawable.iwish_off);
					}
					followBtn.setOnClickListener(activityListener);
					
					ImageView delBtn = (ImageView) rowView.findViewById(com.lanvavio.sh.R.id.delBtn);
					
					itemTitle.setText(name);
					itemDesc.setText(desc);
					itemCat.setText(catName);
					
					// Only editable lists make the whole row clickable. The row gets the shBiz id,
					// so the shared listener can match row clicks by view id.
					if (editable) {
						rowView.setId(com.lanvavio.sh.R.id.shBiz);
						rowView.setOnClickListener(activityListener);
					}
					
					items.add(rowView);
				} catch (Exception e) {
				}
			}
		}
		
		return items;
	}
}
