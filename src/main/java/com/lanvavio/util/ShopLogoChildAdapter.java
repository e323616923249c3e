/*
 * Backs a grid of local image paths in which the user can mark up to MAX_PHOTO_COUNT images. Each
 * cell loads its image through NativeImageLoader at the size last reported by a cell's
 * MyImageView, and shows a toggle pair: the unpicked view selects and the picked view deselects.
 * Selection lives in mSelectMap keyed by list position. Each change rewrites a count label in the
 * hosting activity through changeSelectItems.
 */
package com.lanvavio.util;

import android.app.Activity;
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

import com.lanvavio.sh.R;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopLogoChildAdapter extends BaseAdapter {

	private Context context = null;
	private List<String> list;
	protected LayoutInflater mInflater;
	private GridView mGridView;

	/**
	 * The cap is checked before each pick. With 1, a second pick is refused with a toast until the
	 * first is cleared.
	 */
	private static int MAX_PHOTO_COUNT = 1;// 设置最多选择的图片数

	/**
	 * Every cell shares this point, and each measure callback overwrites it, so loads use the
	 * latest measured size; it stays 0 by 0 until the first measure.
	 */
	private Point mPoint = new Point(0, 0);// 用来封装ImageView的宽和高的对象

	// 用来存储图片的选中情况
	private HashMap<Integer, Boolean> mSelectMap = new LinkedHashMap<Integer, Boolean>();

	public ShopLogoChildAdapter(Context context, List<String> list,
			GridView mGridView) {
		super();
		this.context = context;
		this.list = list;
		this.mGridView = mGridView;
		mInflater = LayoutInflater.from(context);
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

		// A new cell is inflated and its holder cached in the tag. A recycled cell reuses the
		// holder and is reset to the placeholder, so the old image does not show while the new one
		// loads.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (MyImageView) convertView
					.findViewById(R.id.child_image);
			viewHolder.unpickedBtnView = (TextView) convertView
					.findViewById(R.id.unpickedBtn);
			viewHolder.pickedBtnView = (TextView) convertView
					.findViewById(R.id.pickedBtn);
			
			viewHolder.mImageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {

				public void onMeasureSize(int width, int height) {
					mPoint.set(width, height);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}

		// 利用setTag()方法，防止图片错位
		viewHolder.mImageView.setTag(path);

		// Recycled views keep the previous position's toggle state, so both views are reset from
		// mSelectMap; a missing entry counts as unpicked.
		boolean picked = Boolean.TRUE.equals(mSelectMap.get(position));
		viewHolder.unpickedBtnView.setVisibility(picked ? View.GONE : View.VISIBLE);
		viewHolder.pickedBtnView.setVisibility(picked ? View.VISIBLE : View.GONE);
		viewHolder.pickedBtnView.setText(picked ? "✓" : "");

		viewHolder.unpickedBtnView
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Counting current picks before adding keeps the total within the cap.
						// These listeners capture this position, and rebinding the cell replaces
						// them.
						if (getSelectItems().size() >= MAX_PHOTO_COUNT) {
							Toast.makeText(
									context,
									"最多只能上传" + MAX_PHOTO_COUNT + "张图",
									Toast.LENGTH_SHORT).show();
						} else {
							mSelectMap.put(position, true);
							viewHolder.unpickedBtnView.setVisibility(View.GONE);
							viewHolder.pickedBtnView.setVisibility(View.VISIBLE);
							viewHolder.pickedBtnView.setText("✓");
							changeSelectItems();
						}
					}
				});

		viewHolder.pickedBtnView
				.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						viewHolder.unpickedBtnView.setVisibility(View.VISIBLE);
						viewHolder.pickedBtnView.setText("");
						viewHolder.pickedBtnView.setVisibility(View.GONE);
						// The entry is removed rather than set to false, so the map holds only
						// picked positions.
						mSelectMap.remove(position);
						changeSelectItems();
					}
				});

		// 利用NativeImageLoader类加载本地图片
		Bitmap bitmap = NativeImageLoader.getInstance().loadNativeImage(path,
				mPoint, new NativeImageLoader.NativeImageCallBack() {

					// The cell is found by its path tag because it may have been recycled for
					// another path by the time loading ends. When no view matches, the bitmap is
					// not shown.
					public void onImageLoader(Bitmap bitmap, String path) {
						ImageView mImageView = (ImageView) mGridView
								.findViewWithTag(path);
						if (bitmap != null && mImageView != null) {

							mImageView.setImageBitmap(bitmap);
						}
					}
				});

		// A bitmap returned at once is shown directly; otherwise the placeholder is shown, and the
		// callback may set the image later.
		if (bitmap != null) {
			viewHolder.mImageView.setImageBitmap(bitmap);
		} else {
			viewHolder.mImageView.setImageResource(R.drawable.friends_sends_pictures_no);
		}

		return convertView;
	}

	/**
	 * Scales the view on both axes through the listed factors, peaking at 1.3, over 150 ms.
	 */
	private void addAnimation(View view) {
		float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
				1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
				ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(150);
		set.start();
	}

	/**
	 * Positions come back in pick order, since the map is a LinkedHashMap, and only entries set to
	 * true are kept.
	 */
	public List<Integer> getSelectItems() {
		List<Integer> list = new ArrayList<Integer>();
		for (Iterator<Map.Entry<Integer, Boolean>> it = mSelectMap.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry<Integer, Boolean> entry = it.next();
			if (entry.getValue()) {
				list.add(entry.getKey());
			}
		}
		return list;
	}

	private void changeSelectItems() {
		// context must be an Activity (a LogoUploadDirPhotosActivity), otherwise the cast throws
		// ClassCastException.
		TextView photoTipView = (TextView) ((Activity) context)
				.findViewById(R.id.photoTip);
		// Shows the pick count over the cap, for example 1/1.
		photoTipView.setText(getSelectItems().size() + "/" + MAX_PHOTO_COUNT);
	}

	public static class ViewHolder {
		public MyImageView mImageView;
		public TextView unpickedBtnView;
		public TextView pickedBtnView;
	}
}
