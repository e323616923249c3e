/*
 * Holds a list of prebuilt row views made by V8ProductListItemAdapter from post strings and hands
 * them out by position in getView. Callers append batches with addViews, remove a row by item id
 * with delView, or drop everything with removeAllViews. The view list is null until addViews runs
 * with a non-empty array, so it must run before getView or delView. getCount reports 0 while the
 * list is null.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavio.adapter.holder.ProductItemListHolder;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

/**
 * V8热点Adapter
 */
public class V8ProductListAdapter extends ImageLoader
{
	/**
	 * 应用程序运行上下文
	 */
    private Context context;

    /**
     * 侦听器
     */
    private View.OnClickListener activityListener;

    private View.OnClickListener rootActivityListener;

    /**
     * 帖子数据List
     */
    private String[] proArr;

    @Override
    public Object getItem(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {          
        return position;
    }

    public int getCount() 
    {
    	// Counts cached views, not entries in proArr.
    	return items != null ? items.size() : 0;
    }

    /**
     * 判断是不是个people case,假如是用户在看自己的相关首页,此值就为true.
     */
    private boolean editable = false;

    
    /**
     * Adapter构造函数
     * @param _context 应用程序运行上下文
     * @param _activityListener 侦听器
     * @param _proArr 帖子列表数据
     */
    public V8ProductListAdapter(Context _context, View.OnClickListener _activityListener, View.OnClickListener _rootActivityListener, String[] _proArr, boolean _editable) {
        context = _context;
        activityListener = _activityListener;
        rootActivityListener = _rootActivityListener;
        editable = _editable;
        proArr = _proArr;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        ProductItemListHolder viewHolder = null;
        // When a view is needed, the cached view for this position is taken from items instead of
        // being inflated, and it is wrapped in a fresh holder whose avatar, poster name and
        // favourites box send clicks to the activity listener.
        if (convertView == null || ((ProductItemListHolder) convertView.getTag()).pos != position) {
            viewHolder = new ProductItemListHolder();
            convertView = items.get(position);

            viewHolder.adderPhotoView = (ImageView) convertView.findViewById(R.id.adderPhoto);
            viewHolder.adderPhotoView.setOnClickListener(activityListener);

            viewHolder.posterNameView = (TextView) convertView.findViewById(R.id.posterName);
            viewHolder.posterNameView.setOnClickListener(activityListener);
            viewHolder.favsBoxView = (LinearLayout) convertView.findViewById(R.id.favsBox);
            viewHolder.favsBoxView.setOnClickListener(activityListener);
            
            // If the tag is already a holder, its itemId is kept; otherwise the tag itself is used
            // as the item id string.
            viewHolder.itemId = (convertView.getTag() instanceof ProductItemListHolder) ? ((ProductItemListHolder)convertView.getTag()).itemId : (String)convertView.getTag();

            // From here on the row's tag is the holder, not a plain id.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProductItemListHolder) convertView.getTag();
        }
        return convertView;
    }

     /**
     * 删除控件缓存ArrayList中指定的帖子
     * @param _id 帖子id
     */
    public void delView(String _id)
    {
    		int pos = -1;
    		// Linear scan comparing each view's tag string with the id; the last match wins, and
    		// no match leaves the list unchanged.
    		for (int i=0; i < items.size(); i++ ) 
    		{
    			if (items.get(i).getTag().toString().equals(_id)) 
    			{
					pos =i;
				}
    		}
    		if (pos > -1) {
				items.remove(pos);	
			}
    }

    /**
     * 控件缓存ArrayList
     */
    private List<View> items ;

    /**
     * 获取放有控件缓存ArrayList
     * @return 控件缓存ArrayList
     */
    public List<View> getItems() {
        return items;
    }

    /**
     * 添加控件缓存ArrayList
     */
    public void addViews(){
    		// Re-adds the constructor's array; each call appends another batch, so a second call
    		// duplicates rows.
    		if (proArr != null && proArr.length > 0) {
			addViews(proArr);
		}	
    }
    
    /**
     * 添加控件缓存ArrayList
     * @param _proArr
     */
    public void addViews(String[] _proArr){
		if (_proArr != null && _proArr.length > 0) {
    			// The list is created on first use and then appended to, so batches accumulate in
    			// order.
    			items = items != null ? items : new ArrayList<View>();
    			List<View> tmp = new V8ProductListItemAdapter(context, activityListener, rootActivityListener, _proArr, editable).getViews();
    			items.addAll(tmp);
		}	
    }
    
    
    /**
     * 删除控件缓存ArrayList
     */
    public void removeAllViews() {
        // Sets the list to null rather than clearing it, so getItems returns null until the next
        // addViews.
        items = null;
    }

}
