/*
 * Builds one row per circle from a JSONArray of objects and keeps the rows in a list that getView
 * serves by position. Each object is read for id, parent_id, name, circle_icon, member_count,
 * item_count and update_time. The row's tag joins the id, parent id and name with commas, while
 * the icon and name views carry only the id. getItems exposes that same list, and calling addViews
 * with another array appends to it.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CircleItemAdapter extends ImageLoader {
	private Context context;
	private List<View> items;
	private JSONArray circleArr;

	// Constructor

	public CircleItemAdapter(Context context, JSONArray circleArr) {
		this.context = context;
		this.circleArr = circleArr;
	}

	@Override
	public int getCount() {
		int count = 0;

		if (items != null) {
			count = items.size();
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position);
	}

	/**
	 * Returns the live list, or null before any non-empty array has been added.
	 */
	public List<View> getItems() {
		return items;
	}

	public void addViews() {
		addViews(circleArr);
	}

	/*
	 * add views to list from circle JSONArray
	 */
	public void addViews(JSONArray circles) {

		if (circles != null) {
			if (circles.length() > 0) {

				if (items == null) {
					items = new ArrayList<View>();
				}

				View convertView;

				for (int i = 0; i < circles.length(); i++) {
					// JSONObject.get and getString throw when a key is absent, so an object
					// missing any key read here is printed and skipped rather than added.
					try {

						JSONObject thisCircle = (JSONObject) circles.get(i);
						String circleId = Utils.toStringValue(thisCircle
								.get("id"));
						long parentId = Utils.toLongValue(
								thisCircle.get("parent_id"), 0L);
						String circleName = thisCircle.getString("name");

						/*
						 * circle item view tag holds circle ID, parent ID
						 * and circle name
						 */
						convertView = View.inflate(context,
								R.layout.circle_item, null);
						convertView.setTag(circleId + ","
								+ parentId + "," + circleName);

						ImageView listCirclePhotoView = (ImageView) convertView
								.findViewById(R.id.listCirclePhoto);
						TextView circleNameView = (TextView) convertView
								.findViewById(R.id.circleName);
						TextView memberCountView = (TextView) convertView
								.findViewById(R.id.membersCount);
						TextView itemCountView = (TextView) convertView
								.findViewById(R.id.itemCount);
						TextView updateTimeView = (TextView) convertView
								.findViewById(R.id.updateTime);
						ImageView isParentView = (ImageView) convertView
								.findViewById(R.id.isParent);

						circleNameView.setText(circleName);
						circleNameView.setTag(circleId);
						String circleIcon = thisCircle
								.getString("circle_icon");
						// No image is requested when circle_icon is empty, and the photo view
						// keeps whatever the layout gives it.
						if(!Utils.isNullOrEmpty(circleIcon))
							loadImage(listCirclePhotoView, circleIcon);
						listCirclePhotoView.setTag(circleId);
						String memberCount = Utils.toStringValue(
								thisCircle.get("member_count"), "0");
						memberCountView.setText(memberCount);
						String itemCount = Utils.toStringValue(
								thisCircle.get("item_count"), "0");
						// The item count is shown with the fixed suffix " 个宝贝", while the member
						// count is shown as is.
						itemCountView.setText(itemCount + " 个宝贝");

						updateTimeView.setText(thisCircle
								.getString("update_time"));

						// top level circle
						if (parentId == 0) {
							isParentView.setVisibility(View.VISIBLE);
						}

						items.add(convertView);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
