/*
 * Draws each grid cell from one photo record by splitting it on VALUE_SP and loading the second
 * field under WEBSITE_ROOT. Cells are reused. The ViewHolder kept in the view's tag holds the
 * image view and the current position, which the click listener can read through getPos.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.sh.R;

import java.util.List;

/** Grid of the user's uploaded photos, records "id VALUE_SP path". */
public class AlbumPhotoChildAdapter extends GridItemsAdapter<String> {
	private View.OnClickListener onClickListener;

	public AlbumPhotoChildAdapter(Context context, List<String> list, GridView mGridView,
			View.OnClickListener onClickListener) {
		super(context, list);
		this.onClickListener = onClickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.grid_album_photo_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.itemPhoto);
			convertView.setTag(viewHolder);
			// The listener is set only when a cell is first inflated. A reused cell keeps it, and
			// the clicked record is found through the holder's pos.
			convertView.setOnClickListener(onClickListener);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// pos is rewritten on every bind, because a recycled cell may now show another position.
		viewHolder.pos = position;
		// For example, "17~v~img/a.jpg" splits to ["17", "img/a.jpg"], so photo[1] is the path. A
		// record without the separator throws ArrayIndexOutOfBoundsException here.
		String[] photo = list.get(position).split(LesConst.VALUE_SP);
		loadImage(viewHolder.mImageView, LesConst.WEBSITE_ROOT + photo[1]);
		return convertView;
	}

	public static class ViewHolder {
		public ImageView mImageView;
		private int pos = 0;

		public int getPos() {
			return pos;
		}
	}
}
