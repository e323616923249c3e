/*
 * Holds a growing list of business row views for a ListView and returns them unchanged from
 * getView. Rows are built in batches by JsonBizListItemAdapter.getViews, either from the array
 * given at construction or from later arrays. The list stays null until the first non-empty batch,
 * so getCount returns 0 until then.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonBizListAdapter extends ImageLoader
{
	private List<View> items;
	private View.OnClickListener activityListener;
	private Context context;
	private JSONArray proArr;
	private boolean editable = false;
	
	public JsonBizListAdapter(Context context, View.OnClickListener activityListener, JSONArray proArr, boolean editable)
	{
		this.context = context;
		this.activityListener = activityListener;
		this.editable = editable;
		this.proArr = proArr;
	}
	
	@Override
	public int getCount()
	{
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		
		return count;
	}
	
	@Override
	public Object getItem(int position)
	{
		return position;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return items.get(position);
	}
	
	/**
	 * The item adapter tags each row with its business id. If several rows match, only the last
	 * match is removed.
	 */
	public void delView(String tag)
	{
		int findIdx = -1;
		
		for (int i = 0; i < items.size(); i++) {
			View v = items.get(i);
			if (v.getTag().toString().equals(tag)) {
				findIdx = i;
			}
		}
		
		if (findIdx > -1) {
			items.remove(findIdx);
		}
	}
	
	public void addViews()
	{
		if (proArr != null && proArr.length() > 0) {
			addViews(proArr);
		}
	}
	
	public void addViews(JSONArray resultArr)
	{
		if (resultArr != null && resultArr.length() > 0) {
			if (items == null) {
				items = new ArrayList<View>();
			}
			
			JsonBizListItemAdapter ad = new JsonBizListItemAdapter(context, activityListener, resultArr, editable);
			ArrayList<View> itemsTmp = ad.getViews();
			
			items.addAll(itemsTmp);
		}
	}
	
	public List<View> getItems()
	{
		return items;
	}
	
	public void removeAllViews()
	{
		items = null;
	}
}
