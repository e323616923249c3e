/*
 * Turns a JSON array of work-sheet records into inflated work_sheet_list_item views for
 * JsonWorkSheetListAdapter to collect. Each view shows the record id as its title, plus detail,
 * type text, status text and add time. Each view carries the id as its tag, and clicks go to
 * activityListener only when editable is set.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWorkSheetListItemAdapter extends ImageLoader {
    private Context context;
    private View.OnClickListener activityListener;
    private JSONArray resultArr;
    private boolean editable = false;

    public JsonWorkSheetListItemAdapter(Context context,
            View.OnClickListener activityListener, JSONArray resultArr,
            boolean editable) {
        super();
        this.context = context;
        this.activityListener = activityListener;
        this.resultArr = resultArr;
        this.editable = editable;
    }

    /**
     * Reflects the array length, not the number of views built by getViews.
     */
    public int getCount() {
        if (resultArr != null) {
            return resultArr.length();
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
        return null;
    }

    /**
     * Returns null for a null or empty array. A row with a missing key is dropped,
     * and the exception is printed. The list can then be shorter than the array.
     */
    public ArrayList<View> getViews() {
        ArrayList<View> result = null;
        if (resultArr != null && resultArr.length() > 0) {
            result = new ArrayList<View>();

            for (int i = 0; i < resultArr.length(); i++) {
                try {
                    JSONObject rowObj = resultArr.getJSONObject(i);

                    View itemParentView = null;

                    // id is read with get().toString(), so either a numeric or a string value is
                    // accepted. A missing key throws, and the row is dropped.
                    String id = rowObj.get("id").toString();
                    String detail = rowObj.getString("detail");
                    String item_type_text = rowObj
                            .getString("item_type_text");
                    String status_text = rowObj.getString("status_text");
                    String add_time = rowObj.getString("add_time");

                    itemParentView = View.inflate(context,
                            R.layout.work_sheet_list_item, null);

                    // The id tag lets JsonWorkSheetListAdapter.delView and activityListener
                    // identify the row.
                    itemParentView.setTag(id);

                    TextView itemTitleView = (TextView) itemParentView
                            .findViewById(R.id.itemTitle);
                    TextView itemDescView = (TextView) itemParentView
                            .findViewById(R.id.itemDesc);
                    TextView itemTypeView = (TextView) itemParentView
                            .findViewById(R.id.itemType);
                    TextView itemStatusView = (TextView) itemParentView
                            .findViewById(R.id.itemStatus);
                    TextView addTimeView = (TextView) itemParentView
                            .findViewById(R.id.addTime);

                    // The title slot shows the record id, not a separate title field.
                    itemTitleView.setText(id);
                    itemDescView.setText(detail);
                    itemTypeView.setText(item_type_text);
                    itemStatusView.setText(status_text);
                    addTimeView.setText(add_time);

                    // Without editable, the row gets no click listener at all.
                    if (editable) {
                        itemParentView.setOnClickListener(activityListener);
                    }

                    result.add(itemParentView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
