/*
 * Keeps the list of user search result rows built by SearchUserListItemAdapter and serves them as
 * list rows. Rows can be appended at the end or inserted at a given position, and a row can be
 * removed by its user id tag. The list is null until data is first added.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchUserListAdapter extends ImageLoader {

	private Context context;
	private String[] resultArr;
	private List<View> items;

	public SearchUserListAdapter(Context context, String[] resultArr) {

		this.context = context;
		this.resultArr = resultArr;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Returns the stored view and ignores convertView.
		return items.get(position);
	}
	
	/**
	 * Must be called after addViews has created the list. Rows are matched on their user id tag,
	 * and when ids repeat the last match is removed.
	 */
	public void delView(String itemId){
		int totalViews = items.size();
		int foundIndex = -1;
		for(int i = 0; i < totalViews; i++){
			final View item = items.get(i);
			String viewId = item.getTag().toString();
			if(viewId.equals(itemId)){
				foundIndex = i;
			}
		}
		
		if(foundIndex > -1){
			items.remove(foundIndex);
		}
	}
	
	public void addViews(){
		if(resultArr!=null&&resultArr.length>0){
			// Reuses the array given to the constructor, so calling this twice adds the same users
			// twice.
			addViews(resultArr);
		}
	}

	public void addViews(String[] resultArr) {
		if (resultArr != null && resultArr.length > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			SearchUserListItemAdapter userItemAdapter = new SearchUserListItemAdapter(context, resultArr);
			ArrayList<View> userViews = userItemAdapter.getViews();
			items.addAll(userViews);
		}
	}
	
	/**
	 * Inserts the new rows starting at position, shifting later rows down. Position must lie
	 * between 0 and the current size, so on a freshly created list only 0 is valid; any other
	 * value throws IndexOutOfBoundsException.
	 */
	public void addViews(String[] resultArr, int position) {
		if (resultArr != null && resultArr.length > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			SearchUserListItemAdapter userItemAdapter = new SearchUserListItemAdapter(context, resultArr);
			ArrayList<View> userViews = userItemAdapter.getViews();
			items.addAll(position, userViews);
		}
	}
	
	public List<View> getItems(){
		// Returns the live list, so edits made through it change the rows shown.
		return items;
	}
}
