/*
 * Keeps a product row's poster, photo, favourites and replies views with its item id.
 */
package com.lanvavio.adapter.holder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProductItemListHolder {
	public TextView posterNameView;
	public String itemId;
	public ImageView adderPhotoView;
	public LinearLayout favsBoxView;
	public LinearLayout repliesBoxView;
	
	/**
	 * Stays -1 until a caller sets a position.
	 */
	public int pos = -1;

	public int getPos() {
		return pos;
	}

}
