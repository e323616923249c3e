/*
 * Shows local photo paths in a GridView with a pick toggle on each cell and returns the picked
 * positions. Picks live in mSelectMap keyed by list position. Each new pick is checked against
 * getMaxCount, which subtracts the photos AppConst.proEditState already holds from
 * MAX_PHOTO_COUNT. Thumbnails come from NativeImageLoader at the last measured cell size; an
 * uncached one shows a placeholder until the loader's callback finds the view tagged with its
 * path.
 */
package com.lanvavio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.sh.R;
import com.lanvavio.state.ProductEditState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of local photo paths to pick from for a product; picks stop once the product would hold
 * MAX_PHOTO_COUNT photos.
 */
public class ChildAdapter extends BaseAdapter {

	private Context context;
	private List<String> list;
	protected LayoutInflater mInflater;
	private GridView mGridView;
	/**
	 * Last size reported by any cell's MyImageView; it stays 0,0 until one is measured and is
	 * shared by every load request.
	 */
	private Point mPoint = new Point(0, 0);
	// 用来存储图片的选中情况
	private Map<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	public ChildAdapter(Context context, List<String> list, GridView mGridView) {
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
	}

	/** How many photos may be picked here. */
	protected int getMaxCount() {
		// With 5 local photos and 1 uploaded this gives 3; a result of 0 or below makes every new
		// pick show the photo_max toast.
		return ProductEditState.MAX_PHOTO_COUNT - AppConst.proEditState.getPhotoCount()
				- AppConst.proEditState.getProPhotosUploaded().size();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final String path = list.get(position);
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView.findViewById(R.id.child_image);
			viewHolder.unpickedBtnView = (TextView) convertView.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) convertView.findViewById(R.id.pickedBtn);
			viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The async callback finds the cell by this tag, so a recycled view tagged with a new path
		// no longer matches an older load for another path.
		viewHolder.mImageView.setTag(path);
		boolean picked = mSelectMap.containsKey(position);
		viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		viewHolder.pickedBtnView.setText("✓");
		// Listeners are set again on each bind because a recycled view may belong to another
		// position; each captures this call's position and holder.
		viewHolder.unpickedBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Counting existing picks before adding keeps the total at getMaxCount: with a
				// limit of 3 and 3 picked, the fourth tap only shows the toast.
				if (getSelectItems().size() >= getMaxCount()) {
					Toast.makeText(context, context.getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
				} else {
					mSelectMap.put(position, true);
					viewHolder.unpickedBtnView.setVisibility(View.GONE);
					viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
				}
			}
		});
		viewHolder.pickedBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSelectMap.remove(position);
				viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
				viewHolder.pickedBtnView.setVisibility(View.GONE);
			}
		});
		// 利用NativeImageLoader类加载本地图片
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path, mPoint,
				new NativeImageLoader.NativeImageCallBack() {
					public void onImageLoader(Bitmap bitmap, String path) {
						ImageView mImageView = (ImageView) mGridView.findViewWithTag(path);
						if (bitmap != null && mImageView != null) {
							mImageView.setImageBitmap(bitmap);
						}
					}
				});
		// A non-null return means the bitmap was ready now; otherwise the placeholder shows until
		// onImageLoader sets the bitmap.
		if (bitmap != null) {
			viewHolder.mImageView.setImageBitmap(bitmap);
		} else {
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		return convertView;
	}

	/**
	 * Picked positions in the order they were picked.
	 */
	public List<Integer> getSelectItems() {
		return new ArrayList<Integer>(mSelectMap.keySet());
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
	}
}
