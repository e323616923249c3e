/*
 * Builds one shop row per VALUE_SP record into the row list. Each row gets the id shBiz, so the
 * shared listener can tell shop rows from other clicks. Each row is tagged with fields 1 and 3
 * joined by a comma.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;

/** Shop rows from VALUE_SP records, fields as ListHelper.fillColBizData reads them. */
public class BizListAdapter extends RowViewsAdapter {
	private String[] bizArr;

	public BizListAdapter(Context context, View.OnClickListener activityListener, String[] bizArr, boolean editable) {
		super(context, activityListener);
		this.bizArr = bizArr;
	}

	public void addViews() {
		if (bizArr == null || bizArr.length <= 0) {
			return;
		}
		startItems();
		for (int i = 0; i < bizArr.length; i++) {
			try {
				// Fields read are 1, 3, 5, 11 and 12. String.split drops trailing empty fields, so
				// a record whose last fields are empty yields a shorter array. Indexing field 12
				// then throws and that row is skipped.
				String[] rowData = bizArr[i].split(LesConst.VALUE_SP);
				String pic = Utils.decodeUTF8(rowData[5]).trim();
				String tag = Utils.decodeUTF8(rowData[12]).trim();

				View rowView = View.inflate(context, R.layout.biz_list_item_1_photo, null);
				rowView.setId(R.id.shBiz);
				rowView.setTag(rowData[1] + "," + rowData[3]);
				rowView.setOnClickListener(activityListener);

				ImageView postPhoto = rowView.findViewById(R.id.postPhoto);
				// An empty photo path shows the built-in def_pic instead of loading WEBSITE_ROOT
				// on its own.
				if (Utils.isNullOrEmpty(pic)) {
					postPhoto.setImageResource(R.drawable.def_pic);
				} else {
					loadImage(postPhoto, LesConst.WEBSITE_ROOT + pic);
				}
				((TextView) rowView.findViewById(R.id.itemTitle)).setText(Utils.decodeUTF8(rowData[3]).trim());
				((TextView) rowView.findViewById(R.id.itemCount))
						.setText(rowData[11] + context.getResources().getString(R.string.shs));
				// itemTag is made visible only when the decoded tag has text, and otherwise keeps
				// its layout visibility.
				if (!Utils.isNullOrEmpty(tag)) {
					TextView itemTag = rowView.findViewById(R.id.itemTag);
					itemTag.setText(tag);
					itemTag.setVisibility(View.VISIBLE);
				}
				items.add(rowView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
