/*
 * Turns server rows into inflated list views appended to a caller-supplied container. Each row is
 * one string that is split by LesConst.VALUE_SP into positional fields. Two methods pair rows into
 * two-column boxes and one builds a view per row. Each view gets the item id as its click tag,
 * shows the first picture through the inherited loadImage or falls back to def_pic, and routes
 * clicks to the single listener passed in. Nothing is removed from the container first, so
 * repeated calls append.
 */
package com.lanvavio.util;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

public class ListHelper extends ImageLoader {

	/**
	 * Lays rows out two per box; showMeta reveals delete and modify buttons on items whose poster
	 * id equals the current user's id. Field 15 is read, so each row needs at least 16 fields or
	 * indexing throws.
	 */
	public void fillColData(Context context, ViewGroup sv,
			OnClickListener onClick, String[] rows, boolean showMeta) {
		if (rows == null || rows.length <= 0)
			return;
		// Inflate 2-column layout
		int colSize = Utils.calRowSize(rows.length, 2);
		for (int i = 0; i < colSize; i++) {
			ViewGroup newView = (ViewGroup) View.inflate(context,
					R.layout.list_item_2cols_box, null);
			View col0 = newView.findViewById(R.id.shItem0);
			View col1 = newView.findViewById(R.id.shItem1);
			// For example, i = 1 fills rows 2 and 3 into col0 and col1.
			for (int j = i * 2; j < (i + 1) * 2; j++) {
				if(j >= rows.length)
					break;
				String[] rowData = rows[j].split(LesConst.VALUE_SP);
				String eId = rowData[0];
				// The poster id is taken raw here, unlike fillRowData, which decodes its poster
				// field.
				String uId = rowData[11];
				String eTime = rowData[4];
				String ePic = Utils.decodeUTF8(rowData[3]).trim();
				String eTitle = Utils.decodeUTF8(rowData[1]).trim();
				String ePrice = Utils.decodeUTF8(rowData[10]).trim();
				String ePos = Utils.decodeUTF8(rowData[9]).trim();
				Utils.toIntValue(rowData[15]);
				ImageView iv;
				TextView t, p, r, l;
				ImageView del, mod;
				// Since j is never negative, j % 2 is only 0 or 1, so the default branch's nulls
				// are never reached.
				switch (j % 2) {
				case 0:
					// process class col0
					col0.setVisibility(View.VISIBLE);
					col0.setTag(eId);
					col0.setOnClickListener(onClick);
					iv = (ImageView) col0.findViewById(R.id.postPhoto0);
					t = (TextView) col0.findViewById(R.id.itemTitle0);
					p = (TextView) col0.findViewById(R.id.itemPrice0);
					r = (TextView) col0.findViewById(R.id.postTime0);
					l = (TextView) col0.findViewById(R.id.postLoc0);
					del = (ImageView) col0.findViewById(R.id.delBtn0);
					mod = (ImageView) col0.findViewById(R.id.modBtn0);
					break;
				case 1:
					// process class col1
					col1.setVisibility(View.VISIBLE);
					col1.setTag(eId);
					col1.setOnClickListener(onClick);
					iv = (ImageView) col1.findViewById(R.id.postPhoto1);
					t = (TextView) col1.findViewById(R.id.itemTitle1);
					p = (TextView) col1.findViewById(R.id.itemPrice1);
					r = (TextView) col1.findViewById(R.id.postTime1);
					l = (TextView) col1.findViewById(R.id.postLoc1);
					del = (ImageView) col1.findViewById(R.id.delBtn1);
					mod = (ImageView) col1.findViewById(R.id.modBtn1);
					break;
				default:
					iv = (ImageView) null;
					t = (TextView) null;
					r = (TextView) null;
					p = (TextView) null;
					l = (TextView) null;
					del = (ImageView) null;
					mod = (ImageView) null;
					break;
				}

				// The emptiness test catches a missing picture, and the length test catches a
				// value made only of separators, which split reduces to an empty array; otherwise
				// only the first path is loaded, prefixed with WEBSITE_ROOT.
				String[] pics = ePic.split(LesConst.OBJECT_SP);
				if (Utils.isNullOrEmpty(ePic) || pics.length <= 0) {
					iv.setImageResource(R.drawable.def_pic);
				} else {
					// load first of the pics.
					loadImage(iv, LesConst.WEBSITE_ROOT + pics[0]);
				}
				t.setText(eTitle);
				// The price view is shown only when a price exists; each box is freshly inflated,
				// so nothing from an earlier row needs resetting.
				if (!Utils.isNullOrEmpty(ePrice)) {
					String price = Utils.parsePrices(ePrice);
					p.setVisibility(View.VISIBLE);
					p.setText(price);
				}
				if (!Utils.isNullOrEmpty(ePos)) {
					l.setText(ePos);
				}
				// The user id is compared as text, so it must match the row's field character for
				// character.
				if (showMeta && uId.equals(AppConst.userState.getUserId() + "")) {
					del.setVisibility(View.VISIBLE);
					del.setTag(eId);
					del.setOnClickListener(onClick);
					mod.setVisibility(View.VISIBLE);
					mod.setTag(eId);
					mod.setOnClickListener(onClick);
				}
				r.setText(eTime);
			}
			sv.addView(newView);
		}
	}

	/**
	 * Builds one full-width view per row. Field 12 is read, so each row needs at least 13 fields.
	 * That field is decoded and shown as the poster name, and showMeta has no effect here.
	 */
	public void fillRowData(Context context, ViewGroup sv,
			OnClickListener onClick, String[] rows, boolean showMeta) {
		if (rows == null || rows.length <= 0)
			return;
		// Inflate 1-row layout
		for (int i = 0; i < rows.length; i++) {
			ViewGroup newView = (ViewGroup) View.inflate(context,
					R.layout.list_item_row, null);
			String[] rowData = rows[i].split(LesConst.VALUE_SP);
			String eId = rowData[0];
			String eTime = rowData[4];
			String uId = Utils.decodeUTF8(rowData[12]);
			String ePic = Utils.decodeUTF8(rowData[3]).trim();
			String eTitle = Utils.decodeUTF8(rowData[1]).trim();
			String ePrice = Utils.decodeUTF8(rowData[10]).trim();
			String ePos = Utils.decodeUTF8(rowData[9]).trim();
			// The whole row is the click target, tagged with the item id.
			newView.setTag(eId);
			newView.setOnClickListener(onClick);
			ImageView iv = (ImageView) newView.findViewById(R.id.postPhoto);
			TextView t = (TextView) newView.findViewById(R.id.itemTitle);
			TextView p = (TextView) newView.findViewById(R.id.itemPrice);
			TextView u = (TextView) newView.findViewById(R.id.posterName);
			TextView r = (TextView) newView.findViewById(R.id.postTime);
			TextView l = (TextView) newView.findViewById(R.id.postLoc);
			String[] pics = ePic.split(LesConst.OBJECT_SP);
			if (Utils.isNullOrEmpty(ePic) || pics.length <= 0) {
				iv.setImageResource(R.drawable.def_pic);
			} else {
				// load first of the pics.
				loadImage(iv, LesConst.WEBSITE_ROOT + pics[0]);
			}
			t.setText(eTitle);
			u.setText(uId);
			if (!Utils.isNullOrEmpty(ePrice)) {
				String price = Utils.parsePrices(ePrice);
				p.setVisibility(View.VISIBLE);
				p.setText(price);
			}
			if (!Utils.isNullOrEmpty(ePos)) {
				l.setText(ePos);
			}
			r.setText(eTime);
			sv.addView(newView);
		}
	}

	/**
	 * Lays business entries two per box, with different field positions: 0 id, 1 user id, 3 title,
	 * 5 picture, 11 count and 12 tag. Rows therefore need at least 13 fields.
	 */
	public void fillColBizData(Context context, ViewGroup sv,
			OnClickListener onClick, String[] rows) {
		if (rows == null || rows.length <= 0)
			return;
		// Inflate 2-column layout
		int colSize = Utils.calRowSize(rows.length, 2);
		for (int i = 0; i < colSize; i++) {
			ViewGroup newView = (ViewGroup) View.inflate(context,
					R.layout.list_biz_item_2cols_box, null);
			View col0 = newView.findViewById(R.id.shBiz0);
			View col1 = newView.findViewById(R.id.shBiz1);
			for (int j = i * 2; j < (i + 1) * 2; j++) {
				if(j >= rows.length)
					break;
				String[] rowData = rows[j].split(LesConst.VALUE_SP);
				String eId = rowData[0];
				String uId = rowData[1];
				String eTitle = Utils.decodeUTF8(rowData[3]).trim();
				String ePic = Utils.decodeUTF8(rowData[5]).trim();
				String eTag = Utils.decodeUTF8(rowData[12]).trim();
				String eCounts = rowData[11];
				ImageView iv;
				TextView t, g, c;
				switch (j % 2) {
				case 0:
					// process class col0
					col0.setVisibility(View.VISIBLE);
					// The tag joins id and user id with a comma, e.g. "42,7", so the listener must
					// split it to recover both.
					col0.setTag(eId + "," + uId);
					col0.setOnClickListener(onClick);
					iv = (ImageView) col0.findViewById(R.id.postPhoto0);
					t = (TextView) col0.findViewById(R.id.itemTitle0);
					g = (TextView) col0.findViewById(R.id.itemTag0);
					c = (TextView) col0.findViewById(R.id.postCounts0);
					break;
				case 1:
					// process class col1
					col1.setVisibility(View.VISIBLE);
					col1.setTag(eId + "," + uId);
					col1.setOnClickListener(onClick);
					iv = (ImageView) col1.findViewById(R.id.postPhoto1);
					t = (TextView) col1.findViewById(R.id.itemTitle1);
					g = (TextView) col1.findViewById(R.id.itemTag1);
					c = (TextView) col1.findViewById(R.id.postCounts1);
					break;
				default:
					iv = (ImageView) null;
					t = (TextView) null;
					g = (TextView) null;
					c = (TextView) null;
					break;
				}

				// The picture field is used whole as one path, without splitting on OBJECT_SP.
				if (Utils.isNullOrEmpty(ePic)) {
					iv.setImageResource(R.drawable.def_pic);
				} else {
					loadImage(iv, LesConst.WEBSITE_ROOT + ePic);
				}
				t.setText(eTitle);
				if (!Utils.isNullOrEmpty(eTag)) {
					g.setVisibility(View.VISIBLE);
					g.setText(eTag);
				}
				// The raw count is shown with the 个商品 suffix, e.g. "5个商品".
				c.setText(eCounts + "个商品");
			}
			// Each box is added only after both of its columns have been processed, so boxes
			// appear in row order.
			sv.addView(newView);
		}
	}
}
