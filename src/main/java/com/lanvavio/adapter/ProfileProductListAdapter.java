/*
 * Keeps a growing list of product row views and serves them as list rows. The rows are built by
 * ProfileProductListItemAdapter from delimited product strings. addViews() builds from the array
 * given to the constructor, addViews(String[]) appends further pages, and delView removes a row by
 * its id tag. The list is null until the first addViews with data, so getCount reports zero and
 * getView must not be called before then.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ProfileProductListAdapter extends ImageLoader {
    private boolean editable = false;
    private Context                           context;
    private View.OnClickListener        activityListener;
    private View.OnClickListener        rootActivityListener;
    private String[]                          proArr;
    private List<View>                        items;

    public ProfileProductListAdapter(Context context, View.OnClickListener activityListener, View.OnClickListener rootActivityListener, String[] proArr, boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.rootActivityListener = rootActivityListener;
        this.editable = editable;
        this.proArr = proArr;
    }

    @Override
    public int getCount() {
        // Counts the views actually built, not the length of proArr.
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
        // Returns the stored view and ignores convertView, so each row keeps its own view
        // instance.
        return items.get(position);
    }

    /**
     * Must be called after addViews has created the list. Each row's tag holds its item id; if the
     * same id appears twice, the last match is removed.
     */
    public void delView(String itemId) {
        int totalViews = items.size();
        int foundIndex = -1;
        for (int i = 0; i < totalViews; i++) {
            final View item = items.get(i);
            String viewId = item.getTag().toString();
            if (viewId.equals(itemId)) {
                foundIndex = i;
            }
        }

        if (foundIndex > -1) {
            // Removes by index, so only one row is removed.
            items.remove(foundIndex);
        }
    }

    public void addViews() {
        if (proArr != null && proArr.length > 0) {
            addViews(proArr);
        }
    }

    public void addViews(String[] proArr) {
        if (proArr != null && proArr.length > 0) {
            // Created lazily and kept afterwards, so each later call appends to the rows already
            // present.
            if (items == null) {
                items = new ArrayList<View>();
            }
            ProfileProductListItemAdapter proItemAdapter = new ProfileProductListItemAdapter(context, activityListener, rootActivityListener, proArr, editable);
            // The guard above ensures the array is non-empty, so getViews returns a list rather
            // than null, which addAll requires.
            ArrayList<View> proViews = proItemAdapter.getViews();
            items.addAll(proViews);
        }
    }

    /**
     * Returns the live list, so changes made through it change the rows shown.
     */
    public List<View> getItems() {
        return items;
    }

}
