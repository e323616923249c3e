/*
 * Converts delimited product records into rows inflated from one common layout, loading at most
 * the first photo through the inherited loadImage. getViews splits each record on
 * LesConst.VALUE_SP and fills in the title, price, location and time. It sends row clicks and
 * owner buttons to the single listener passed in, each carrying postId as its tag.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

public class V3ProductListItemAdapter extends ImageLoader {

	private Context context;
	private View.OnClickListener activityListener;
	private String[] resultArr;
	private boolean editable = false;

	public V3ProductListItemAdapter(Context ctx, View.OnClickListener activityLs,
			String[] arr, boolean edit) {
		this.context = ctx;
		this.activityListener = activityLs;
		this.resultArr = arr;
		this.editable = edit;
	}

	public int getCount() {
		if (resultArr != null)
			return resultArr.length;
		else
			return 0;
	}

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
	 * 装载074/075的搜索结果
	 */
	public ArrayList<View> getViews() {
		// Returns null for a null or empty array. Records need at least 16 fields because index 15
		// is read. The fields used are 0 id, 1 title, 3 photo list, 4 time, 9 location, 10 price
		// and 11 poster id.
		ArrayList<View> imgViws = null;
		if (resultArr != null && resultArr.length > 0) {
			imgViws = new ArrayList<View>();
			for (int i1 = 0; i1 < resultArr.length; ++i1) {
				String[] sch074Arr = resultArr[i1].split(LesConst.VALUE_SP);
				String postId = sch074Arr[0];
				String postUserId = sch074Arr[11];
				
				String itemUpdateTime = sch074Arr[4];
				
				String postPhotos = Utils.decodeUTF8(sch074Arr[3]).trim();
				String title = Utils.decodeUTF8(sch074Arr[1]).trim();
				String price = Utils.decodeUTF8(sch074Arr[10]).trim();
				String posLoc = Utils.decodeUTF8(sch074Arr[9]).trim();
				
				int vClick = Utils.toIntValue(sch074Arr[15]);
				View itemVw = null;
				// An empty photo string still splits into one empty element, which is why
				// isNullOrEmpty is tested before photoArr[0] is loaded.
				String[] photoArr = postPhotos.split(LesConst.OBJECT_SP);
				itemVw = View.inflate(context, R.layout.common_sh_item, null);
				if (!Utils.isNullOrEmpty(postPhotos) && photoArr.length > 0) {
					ImageView postPhot = (ImageView) itemVw
							.findViewById(R.id.postPhoto);
					loadImage(postPhot, LesConst.WEBSITE_ROOT + photoArr[0]);
				}
				itemVw.setTag(postId);
				itemVw.setOnClickListener(activityListener);

				TextView itemTitleVw = (TextView) itemVw
						.findViewById(R.id.itemTitle);
				TextView itemPriceVw = (TextView) itemVw
						.findViewById(R.id.itemPrice);
				TextView postTimeVw = (TextView) itemVw
						.findViewById(R.id.postTime);
				TextView postLocVw = (TextView) itemVw.findViewById(R.id.postLoc);
				View profileBtns = itemVw.findViewById(R.id.profileBtns);
				TextView btn_top_vw = (TextView) itemVw.findViewById(R.id.topBtn);
				TextView btn_del_vw = (TextView) itemVw.findViewById(R.id.delBtn);
				TextView btn_mod_vw = (TextView) itemVw.findViewById(R.id.modBtn);
				
				itemTitleVw.setText(title);
				// The price view is made visible only for a non-empty price; otherwise the
				// layout's own visibility applies.
				if (!Utils.isNullOrEmpty(price)) {
					String pricespv = Utils.parsePrices(price);
					itemPriceVw.setVisibility(View.VISIBLE);
					itemPriceVw.setText(pricespv);
				}
				if (!Utils.isNullOrEmpty(posLoc)) {
					postLocVw.setText(posLoc);
				}
				// Owner buttons appear only in editable mode, when the poster id matches
				// AppConst.userState's id as text; all three carry the post id.
				if (editable && postUserId.equals(AppConst.userState.getUserId() + "")) {
					profileBtns.setVisibility(View.VISIBLE);
					btn_top_vw.setTag(postId);
					btn_top_vw.setOnClickListener(activityListener);
					btn_del_vw.setTag(postId);
					btn_del_vw.setOnClickListener(activityListener);
					btn_mod_vw.setTag(postId);
					btn_mod_vw.setOnClickListener(activityListener);
				}

				postTimeVw.setText(itemUpdateTime);
				imgViws.add(itemVw);
			}
		}
		return imgViws;
	}

}
