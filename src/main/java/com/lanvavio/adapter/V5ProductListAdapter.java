/*
 * Holds a growing list of prebuilt product rows and serves them by position. addViews decodes
 * string records through V5ProductListItemAdapter and appends the results. delView drops one row
 * by id, and removeAllViews clears the list so getCount returns 0 until the next addViews. getView
 * returns the stored view; when it wires a row, it attaches activityListener to the avatar, name
 * and favourites box and replaces the view's id tag with a holder.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

public class V5ProductListAdapter extends ImageLoader {

	private boolean editable=false;
	private List<View> items;
	private Context context;
	private OnClickListener activityListener;
	private OnClickListener rootActivityListener;
	private String[] proArr;
	public V5ProductListAdapter(Context context,OnClickListener activityListener,OnClickListener rootActivityListener,String[] proArr,boolean editable){
		this.context=context;
		this.activityListener=activityListener;
		this.rootActivityListener=rootActivityListener;
		this.editable=editable;
		this.proArr=proArr;
	}
	
	@Override
	public int getCount() {
		if(items!=null){
			return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// A stored view is wired again when no view is passed in or when the passed view's holder
		// belongs to another position.
		if(convertView==null || ((ProductItemListHolder)convertView.getTag()).pos!=pos){
			ProductItemListHolder holder=new ProductItemListHolder();
			
			convertView=items.get(pos);
			//person icon
			holder.adderPhotoView=(ImageView)convertView.findViewById(R.id.adderPhoto);
			holder.adderPhotoView.setOnClickListener(activityListener);
			//user name
			holder.posterNameView=(TextView)convertView.findViewById(R.id.posterName);
			holder.posterNameView.setOnClickListener(activityListener);
			//favs box
			holder.favsBoxView=(LinearLayout)convertView.findViewById(R.id.favsBox);
			holder.favsBoxView.setOnClickListener(activityListener);
			
	    	// On first wiring the tag is still the id string set by the item builder. On later
	    	// passes it is already a holder, so its itemId is carried over.
	    	holder.itemId=convertView.getTag() instanceof ProductItemListHolder?((ProductItemListHolder)convertView.getTag()).itemId:(String)convertView.getTag();
	    	convertView.setTag(holder);
		}else{
			ProductItemListHolder holder=(ProductItemListHolder)convertView.getTag();
		}
		
        return convertView;
	}
	/**
	 * Matches rows by the string form of their tag. If several match, only the last one is
	 * removed.
	 */
	public void delView(String itemId){
		int at=-1;
		for(int i=0;i<items.size();i++){
			if(items.get(i).getTag().toString().equals(itemId)){
				at=i;
			}
		}
		if(at>-1){
			items.remove(at);
		}
	}
	public void addViews(){
		if(proArr!=null && proArr.length>0){
			addViews(proArr);
		}
	}
	/**
	 * Creates the list on first use and then appends, so repeated calls add pages rather than
	 * replace them.
	 */
	public void addViews(String[] proArr){
		if(proArr!=null && proArr.length>0){
			if(items==null){
				items=new ArrayList<View>();
			}		
			ArrayList<View> views=new V5ProductListItemAdapter(context,activityListener,rootActivityListener,proArr,editable).getViews();
			items.addAll(views);
		}
	}
	public List<View> getItems(){
		return items;
	}
	public void removeAllViews(){
		items=null;
	}
}
