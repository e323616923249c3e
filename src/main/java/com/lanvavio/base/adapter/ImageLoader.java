package com.lanvavio.base.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanvavio.util.AsyncImageLoader;
import com.lanvavio.util.ImageUtil;

/**
 * Base of the list adapters: loads a row's picture from its address in the background, as
 * ActivityBase.loadImage and loadZoomedImage do for the screens. Helpers that only fill views
 * (ListHelper) use it without rows of their own.
 */
public class ImageLoader extends BaseAdapter {
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	public int getCount() {
		return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return convertView;
	}

	public void loadImage(final ImageView imageView, final String picUrl) {
		Drawable cachedImage = asyncImageLoader.loadDrawable(picUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				imageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(ImageUtil.drawableToBitmap(imageDrawable), 0.0f));
			}
		});
		if (cachedImage != null) {
			imageView.setImageDrawable(cachedImage);
		}
	}

	public void loadZoomedImage(final ImageView imageView, final String picUrl, final int w, final int h) {
		Drawable cachedImage = asyncImageLoader.loadDrawable(picUrl, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				Bitmap zbitmap = ImageUtil.zoomBitmap(ImageUtil.drawableToBitmap(imageDrawable), w, h);
				imageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(zbitmap, 0.0f));
			}
		});
		if (cachedImage != null) {
			imageView.setImageDrawable(cachedImage);
		}
	}
}
