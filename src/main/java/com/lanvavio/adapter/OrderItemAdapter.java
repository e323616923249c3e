/*
 * Builds one row per order item record, showing the photo, name, unit price, quantity and subtotal
 * as the record holds them, with no arithmetic done here. The row is tagged with the item id, and
 * its inner box carries the product id and name joined by OBJECT_SP for the listener. A remove
 * control appears only when the adapter is editable and the order status is ORDER_UNACCEPTED.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;

/** Order item rows from VALUE_SP records: item id, product id, name, photo path, price, quantity, subtotal. */
public class OrderItemAdapter extends RowViewsAdapter {
	private String[] orderItemArr;
	private int status;
	private boolean editable = false;

	public OrderItemAdapter(Context context, View.OnClickListener activityListener, String[] orderItemArr,
			int status, boolean editable) {
		super(context, activityListener);
		this.orderItemArr = orderItemArr;
		this.status = status;
		this.editable = editable;
	}

	public void addViews() {
		if (orderItemArr == null || orderItemArr.length <= 0) {
			return;
		}
		startItems();
		for (int i = 0; i < orderItemArr.length; i++) {
			try {
				// A record with fewer than seven fields throws on an index and is skipped. This
				// includes a record whose trailing fields are empty, since split drops those.
				String[] vals = orderItemArr[i].split(LesConst.VALUE_SP);
				String itemName = Utils.decodeUTF8(vals[2]);

				View orderItem = View.inflate(context, R.layout.order_item, null);
				orderItem.setTag(vals[0]);

				View itemBox = orderItem.findViewById(R.id.listOrderItemItem);
				// For example, product 8 gives "8~o~" followed by the name. The name goes in
				// decoded here, unlike the encoded names that FanListAdapter and AllCatsAdapter
				// put in tags.
				itemBox.setTag(vals[1] + LesConst.OBJECT_SP + itemName);
				itemBox.setOnClickListener(activityListener);

				loadImage((ImageView) orderItem.findViewById(R.id.itemPhoto), LesConst.WEBSITE_ROOT + vals[3]);
				((TextView) orderItem.findViewById(R.id.itemName)).setText(itemName);
				TextView itemPrice = orderItem.findViewById(R.id.itemPrice);
				// Price and subtotal are shown as the record's own text after the money_rmb
				// string. For example, "12.50" shows as that prefix followed by 12.50.
				itemPrice.setText(context.getResources().getString(R.string.money_rmb) + vals[4]);
				((TextView) orderItem.findViewById(R.id.itemQuantity)).setText("×" + vals[5]);
				TextView itemSubtotal = orderItem.findViewById(R.id.itemSubtotal);
				itemSubtotal.setText(context.getResources().getString(R.string.money_rmb) + vals[6]);

				// status is read when the rows are built. ORDER_UNACCEPTED is 1, so the rows of an
				// editable order with status 1 get a remove control tagged with the item id.
				if (editable && status == LesConst.ORDER_UNACCEPTED) {
					TextView removeItem = orderItem.findViewById(R.id.removeItem);
					removeItem.setTag(vals[0]);
					removeItem.setOnClickListener(activityListener);
					removeItem.setVisibility(View.VISIBLE);
				}
				items.add(orderItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
