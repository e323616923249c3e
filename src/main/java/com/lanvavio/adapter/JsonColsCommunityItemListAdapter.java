/*
 * Lays out a JSON array of posted items two per row. Each cell shows a photo or video, a title,
 * the poster's avatar and name, and a favourite icon with its count. Two modes share fillView:
 * getView reuses recycled rows through ColsProductItemListHolder and reads straight from proArr,
 * while addViews pre-inflates whole rows into items for delView and getItems. The row count is
 * half the array length rounded up. The second cell of an odd last row is made invisible rather
 * than gone, so it keeps its space.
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
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonColsCommunityItemListAdapter extends ImageLoader
{
	/**
	 * Filled only by addViews. getCount, getItem and getView ignore it and work from proArr.
	 */
	private List<View> items;
	
	private JSONArray proArr;
	protected LayoutInflater inflater;
	protected int resource;
	protected Context context;
	private View.OnClickListener activityListener;
	
	public JsonColsCommunityItemListAdapter(Context context, int resource, JSONArray proArr, View.OnClickListener activityListener)
	{
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.resource = resource;
		
		// A null array is replaced by an empty one, so counting and row building start from a
		// valid array.
		if (proArr == null) {
			this.proArr = new JSONArray();
		} else {
			this.proArr = proArr;
		}
		
		this.activityListener = activityListener;
	}
	
	public JSONArray getProArr()
	{
		return proArr;
	}
	
	public void setProArr(JSONArray proArr)
	{
		this.proArr = proArr;
	}
	
	@Override
	public int getCount()
	{
		int count = 0;
		
		if (proArr != null) {
			int proArrSize = proArr.length();
			
			// Ceiling of half the length: 5 items give 5/2+1 = 3 rows, and 4 items give 2.
			count = proArrSize % 2 > 0 ? proArrSize / 2 + 1 : proArrSize / 2;
		}
		
		return count;
	}
	
	@Override
	public Object getItem(int position)
	{
		// Returns the row's one or two objects as a new JSONArray. It returns null when the
		// position is past the end, because get throws there.
		try {
			JSONArray row = new JSONArray();
			row.put(proArr.get(position * 2));
			if (position * 2 + 1 < proArr.length()) {
				row.put(proArr.get(position * 2 + 1));
			}
			return row;
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ColsProductItemListHolder holder;
		// A new row keeps its two cell containers in a holder stored as the view tag, and a
		// recycled row reuses that holder. fillView then resets the tags, texts and visibility for
		// the new item.
		if (convertView == null) {
			convertView = this.inflater.inflate(resource, null);
			
			holder = new ColsProductItemListHolder();
			
			holder.colItem0View = (LinearLayout) convertView.findViewById(com.lanvavio.sh.R.id.colItem0);
			holder.colItem1View = (LinearLayout) convertView.findViewById(com.lanvavio.sh.R.id.colItem1);
			convertView.setTag(holder);
		} else {
			holder = (ColsProductItemListHolder) convertView.getTag();
		}
		
		int proArrTotalSize = proArr.length();
		int start = position * 2;
		// This is 1 for the last row of an odd list: 5 items at position 2 give start 4 and a
		// single cell.
		int howManyOnOneLine = proArrTotalSize - start >= 2 ? 2 : proArrTotalSize - start;
		
		List<JSONObject> productItems = new ArrayList<JSONObject>();
		
		for (int index = start; index < start + howManyOnOneLine && index < proArr.length(); index++) {
			try {
				JSONObject product = proArr.getJSONObject(index);
				productItems.add(product);
			} catch (Exception e) {
			}
		}
		
		if (productItems.size() > 0) {
			JSONObject product0 = productItems.get(0);
			fillView(product0,holder.colItem0View,0);
			holder.colItem0View.setOnClickListener(activityListener);
			
			if (productItems.size() > 1) {
				holder.colItem1View.setVisibility(View.VISIBLE);
				JSONObject product1 = productItems.get(1);
				fillView(product1,holder.colItem1View,1);
				
				holder.colItem1View.setOnClickListener(activityListener);
			} else {
				// INVISIBLE rather than GONE keeps the empty cell's space in the row.
				holder.colItem1View.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	/**
	 * column 0 or 1 picks the view ids ending in 0 or 1. All keys are read before any view
	 * changes, so a missing key aborts silently and hides the cell.
	 */
	public void fillView(JSONObject product, View rowItemView,int column){
		try {
			
			String id = product.getString("id");
			String adderId = product.getString("adder_id");
			String adderName = product.getString("adder_name");
			String adderAvatar = product.getString("adder_avatar");
			String itemPhoto = product.getString("item_photo");
			String itemName = product.getString("name");
			String favsCount = product.getString("favers_count");
			int faved = Utils.toIntValue(product.getString("faved"));
			
			// A non-blank video_url switches the cell to video mode. Glide loads it into videoItem
			// and shows the video box, and the photo view is left visible without a new image.
			String videoPath = product.getString("video_url").trim();
			
			// The cell container, the photo and the title all carry the item id, so a click on any
			// of them reports the same item.
			rowItemView.setTag(id);
			rowItemView.setVisibility(View.VISIBLE);
			rowItemView.setOnClickListener(activityListener);
			
			ImageView postPhoto = (ImageView) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.postPhoto0: com.lanvavio.sh.R.id.postPhoto1);
			FrameLayout videoItemBox = (FrameLayout) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.videoItemBox0: com.lanvavio.sh.R.id.videoItemBox1);
			ImageView videoItem = (ImageView) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.videoItem0: com.lanvavio.sh.R.id.videoItem1);
			postPhoto.setTag(id);
			
			if (!Utils.isNullOrEmpty(videoPath)) {
				postPhoto.setVisibility(View.VISIBLE);
				
				try {
					Glide.with(context)
					.load(videoPath)
					.into(videoItem);
					
					videoItemBox.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			} else {
				videoItemBox.setVisibility(View.GONE);
				
				if (Utils.isNullOrEmpty(itemPhoto)) {
					// An item with no photo shows the bundled placeholder drawable.
					postPhoto.setImageResource(com.lanvavio.sh.R.drawable.no_pic_vertical);
				} else {
					try {
						String itemPhotoPath = LesConst.WEBSITE_ROOT + itemPhoto;
						// GIF paths go through the inherited loadImage and everything else through
						// Glide. Only an ending of lowercase "gif" or uppercase "GIF" on the full
						// URL matches.
						if (itemPhotoPath.endsWith("gif") || itemPhotoPath.endsWith("GIF")) {
							loadImage(postPhoto, itemPhotoPath);
						} else {
							Glide.with(context)
							.load(itemPhotoPath)
							.into(postPhoto);
						}
					} catch (Exception e) {
					}
				}
				
				postPhoto.setVisibility(View.VISIBLE);
			}
			
			TextView itemTitle = (TextView) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.itemTitle0: com.lanvavio.sh.R.id.itemTitle1);
			itemTitle.setTag(id);
			ImageCircleView adderPhoto = (ImageCircleView) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.adderPhoto0: com.lanvavio.sh.R.id.adderPhoto1);
			
			try {
				// The avatar URL is used as given, without the WEBSITE_ROOT prefix that the item
				// photo gets.
				if (adderAvatar.endsWith("gif") || adderAvatar.endsWith("GIF")) {
					loadImage(adderPhoto, adderAvatar);
				} else {
					Glide.with(context)
					.load(adderAvatar)
					.into(adderPhoto);
				}
			} catch (Exception e) {
			}
			adderPhoto.setTag(adderId);
			adderPhoto.setOnClickListener(activityListener);
			
			TextView adderNameTextView = (TextView) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.posterName0: com.lanvavio.sh.R.id.posterName1);
			
			// 如果用户收藏了指定的产品
			ImageView favsIcon = (ImageView) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.favsIcon0: com.lanvavio.sh.R.id.favsIcon1);
			favsIcon.setOnClickListener(activityListener);
			TextView favsCountTextView = (TextView) rowItemView.findViewById(column==0? com.lanvavio.sh.R.id.favsCount0: com.lanvavio.sh.R.id.favsCount1);
			
			favsCountTextView.setText(favsCount);
			favsCountTextView.setTag(id);
			
			// faved is parsed from its string form, and 1 marks the item as favoured: filled icon,
			// red count and a tag of "on" plus the id. Any other value gives "off" plus the id,
			// for example "off17", so the listener reads both state and id from the icon tag.
			if (faved == 1) {
				favsIcon.setImageResource(com.lanvavio.sh.R.drawable.wish_on);
				favsIcon.setTag("on" + id);
				favsCountTextView.setTextColor(context.getResources().getColor(com.lanvavio.sh.R.color.red_letter));
			} else {
				favsIcon.setImageResource(com.lanvavio.sh.R.drawable.wish_off);
				favsIcon.setTag("off" + id);
				favsCountTextView.setTextColor(context.getResources().getColor(com.lanvavio.sh.R.color.middle_grey));
			}
			
			itemTitle.setText(new StringBuffer(itemName));
			adderNameTextView.setText(adderName);
			adderNameTextView.setTag(adderId);
			adderNameTextView.setOnClickListener(activityListener);
		}catch (Exception e) {
			rowItemView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Looks through the prebuilt rows for one where either cell carries the given id tag, and
	 * removes the last such row. Rows from getView are never in items, so this affects only the
	 * output of addViews.
	 */
	public void delView(String tag)
	{
		int findIdx = -1;
		
		if (items == null) {
			return;
		}
		
		for (int i = 0; i < items.size(); i++) {
			View v = items.get(i);
			if (tag.equals(v.findViewById(com.lanvavio.sh.R.id.colItem0).getTag())
					|| tag.equals(v.findViewById(com.lanvavio.sh.R.id.colItem1).getTag())) {
				findIdx = i;
			}
		}
		
		if (findIdx > -1) {
			items.remove(findIdx);
		}
	}
	
	public void addViews()
	{
		addViews(proArr);
	}
	
	public void addViews(JSONArray proArr)
	{
		if (proArr != null && proArr.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}

			int proArrTotalSize = proArr.length();
			// The row count comes from Utils.calRowSize with the item count and 2 columns. The
			// start checks below keep every cell index inside the array.
			int maxLoopForCol = Utils.calRowSize(proArrTotalSize,2);
			for (int i = 0; i < maxLoopForCol; i++) {
				View rowItemView = inflater.inflate(resource,
						null);
				LinearLayout rowItemView0 = (LinearLayout) rowItemView.findViewById(com.lanvavio.sh.R.id.colItem0);
				LinearLayout rowItemView1 = (LinearLayout) rowItemView.findViewById(com.lanvavio.sh.R.id.colItem1);

				// Row i takes items 2i and 2i+1, so row 2 shows items 4 and 5.
				int start0 = i * 2;
				if (start0 < proArrTotalSize) {
					try {
						JSONObject product = proArr.getJSONObject(start0);
						fillView(product, rowItemView0, 0);
					} catch (Exception e) {
					}
				}
				
				int start1 = i * 2 + 1;
				if (start1 < proArrTotalSize) {
					try {
						JSONObject product = proArr.getJSONObject(start1);
						fillView(product, rowItemView1, 1);
					} catch (Exception e) {
					}
				} else {
					// When there is no second item, the right cell is hidden but keeps its space,
					// the same as in getView.
					rowItemView1.setVisibility(View.INVISIBLE);
				}

				// The row is added even when both of its cells failed to fill.
				items.add(rowItemView);
			}

		}
	}
	
	public List<View> getItems()
	{
		return items;
	}
	
	public void removeAllViews()
	{
		// Drops all prebuilt rows but keeps proArr, so getCount does not change.
		items = null;
	}

}
