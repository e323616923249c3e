/*
 * Turns order records into rows. addViews(String[]) is public, so a caller or OrderListAdapterV2
 * can add another batch, which startItems appends to the rows already held. removeAllViews drops
 * the list, so the next batch starts fresh.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;

/** Order rows from the VALUE_SP order records that MyOrderActivity reads, tagged with the order id. */
public class OrderListAdapter extends RowViewsAdapter {
	private String[] orderArr;

	public OrderListAdapter(Context context, String[] orderArr) {
		super(context, null);
		this.orderArr = orderArr;
	}

	public void addViews() {
		addViews(orderArr);
	}

	public void addViews(String[] arr) {
		if (arr == null || arr.length <= 0) {
			return;
		}
		startItems();
		for (int i = 0; i < arr.length; i++) {
			try {
				// Field 0 tags the row, 1 is the order number, 3 is the encoded status text, 4 is
				// the time and 5 is the total. Field 2 is not read.
				String[] fields = arr[i].split(LesConst.VALUE_SP);
				View order = View.inflate(context, R.layout.order_list_item, null);
				order.setTag(fields[0]);
				((TextView) order.findViewById(R.id.orderNo)).setText(fields[1]);
				((TextView) order.findViewById(R.id.orderStatus)).setText(Utils.decodeUTF8(fields[3]));
				((TextView) order.findViewById(R.id.orderTime)).setText(fields[4]);
				TextView totalAmount = order.findViewById(R.id.totalAmount);
				// The total is appended to the text the layout already holds, such as a label
				// followed by 99.00. The view is newly inflated, so the label is never doubled.
				totalAmount.setText(totalAmount.getText() + fields[5]);
				items.add(order);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void removeAllViews() {
		// Setting the list to null, rather than clearing it, makes getCount return 0 and lets
		// startItems create a new list on the next addViews.
		items = null;
	}
}
