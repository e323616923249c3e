/*
 * Keeps a growing list of work-sheet row views that are built in batches by
 * JsonWorkSheetListItemAdapter. addViews() builds from the constructor array and
 * addViews(JSONArray) appends further pages. delView removes a row by its id tag, and
 * removeAllViews drops the whole list. items stays null until the first non-empty batch, so
 * getCount returns 0 until then.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lanvavio.base.adapter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class JsonWorkSheetListAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    private JSONArray proArr;
    private boolean editable = false;

    private List<View> items;

    public JsonWorkSheetListAdapter(Context context,
            View.OnClickListener activityListener, JSONArray proArr, boolean editable) {
        this.context = context;
        this.activityListener = activityListener;
        this.editable = editable;
        this.proArr = proArr;
    }

    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the stored row whatever convertView holds, so rows are never recycled.
        return items.get(position);
    }

    public void delView(String proId) {
        int proPos = -1;

        // Needs items to be built first. With duplicate tags, the last matching row is removed.
        for (int i = 0; i < items.size(); i++) {
            String tag = items.get(i).getTag().toString();

            if (tag.equals(proId)) {
                proPos = i;
            }
        }

        if (proPos > -1) {
            items.remove(proPos);
        }
    }

    public void addViews() {
        if (proArr != null && proArr.length() > 0) {
            addViews(proArr);
        }
    }

    public void addViews(JSONArray proArr) {
        if (proArr != null && proArr.length() > 0) {
            if (items == null) {
                items = new ArrayList<View>();
            }

            JsonWorkSheetListItemAdapter adapter = new JsonWorkSheetListItemAdapter(
                    context, activityListener, proArr, editable);
            // views is non-null here because proArr is non-empty, but it can be empty if every row
            // failed.
            List<View> views = adapter.getViews();
            items.addAll(views);
        }
    }

    public List<View> getItems() {
        return items;
    }

    public void removeAllViews() {
        items = null;
    }
}
