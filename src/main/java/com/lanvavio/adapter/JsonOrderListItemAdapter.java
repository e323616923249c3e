/*
 * Turns the order JSON stored in a Bundle into inflated order views, one per order, with that
 * order's goods nested inside. getViews parses the array under AppConst.RESULT_LIST and fills each
 * order layout with its number, amount, status and time. It tags each action button with the order
 * id and wires it to the activity's shared listener. It then makes visible only the buttons that
 * suit the order type (bought or sold) and the status. JsonOrderListAdapter calls getViews and
 * keeps the resulting views itself.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonOrderListItemAdapter extends ImageLoader {

	private Context context;
	private OnClickListener activityListener;

	private String orderType;
	private boolean editable = false;

	private List<View> items;

	public JsonOrderListItemAdapter(Context context, OnClickListener activityListener, boolean editable, String orderType) {
		this.context = context;
		this.activityListener = activityListener;
		this.editable = editable;
		this.orderType = orderType;
	}

	@Override
	public int getCount() {
		if (items != null)
			return items.size();
		else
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
	public View getView(int position, View convertView, ViewGroup parent) {

		return items.get(position);
	}
	
	public List<View> getItems(){
		return items;
	}

	public ArrayList<View> getViews(Bundle resultsBudle) {

		// A string that does not parse as an array ends in the outer catch, and the method then
		// returns null.
		String results = resultsBudle.getString(AppConst.RESULT_LIST);

		JSONArray resultsArrayList;
		try {
			resultsArrayList = new JSONArray(results);
			// An empty array also returns null, not an empty list.
			if (resultsArrayList.length() > 0) {
				ArrayList<View> newItems = new ArrayList<View>();
				JSONObject jw;
				String orderId = "";
				String sIItemId = "";
				JSONArray iJsonArray;
				for (int i = 0; i < resultsArrayList.length(); i++) {
					// Each order is parsed in its own try, so an order missing a required field is
					// logged and skipped while the rest are still built.
					try {
						jw = (JSONObject) resultsArrayList.get(i);
						orderId = jw.get("id") + "";
						
						String orderNo;
						String orderStatus;
						String orderStatusText;
						String addTime;
						String totalAmount;
						
						// Reset for each order so an initial pay id from an earlier order never
						// carries over.
						sIItemId = "";
						if(jw.has("initial_pay_id"))
							sIItemId = jw.get("initial_pay_id")+"";
						
						View order = View.inflate(context, R.layout.v2order_result_details, null);
						order.setTag(orderId);
						
						orderNo = jw.getString("order_no");
						TextView orderNoView =  (TextView) order.findViewById(R.id.orderNo); 
						orderNoView.setText(orderNo);
						
						totalAmount = jw.getString("total_amount");
						TextView totalAmountView =  (TextView) order.findViewById(R.id.totalAmount);
						// Appends the amount after whatever text the layout already holds, keeping
						// that text as a label.
						totalAmountView.setText(totalAmountView.getText()+totalAmount);
						
						orderStatus = jw.getString("status");
						orderStatusText = jw.getString("status_text");
						TextView orderStatusTV =  (TextView) order.findViewById(R.id.orderStatus); 
						orderStatusTV.setText(orderStatusText);
						// The raw status code goes into the tag while the readable text is
						// displayed; the checks below compare the raw code.
						orderStatusTV.setTag(orderStatus);
						
						addTime = jw.getString("add_time");
						TextView addTimeView =  (TextView) order.findViewById(R.id.orderTime); 
						addTimeView.setText(addTime);
						
						//pay
						TextView payTV = (TextView) order.findViewById(R.id.orderPayBtn);
						// The pay tag packs both ids as orderId#initialPayId, using 0 when there
						// is none: order 15 without initial_pay_id gives 15#0.
						payTV.setTag(orderId + "#" + (Utils.isNullOrEmpty(sIItemId)?"0":sIItemId));
						payTV.setOnClickListener(activityListener);
						// Every button gets its tag and listener whatever its visibility, and this
						// code only ever makes buttons visible. Pay shows for bought orders that
						// are still unpaid. Status constants are turned into strings with +"" so
						// they compare against the JSON status string.
						if(LesConst.ORDER_BOUGHT.equals(orderType) && (LesConst.ORDER_UNPAY+"").equals(orderStatus)){
							payTV.setVisibility(View.VISIBLE);
						}
						
						//set delivered
						TextView deliveredTV = (TextView) order.findViewById(R.id.orderDeliveredBtn);
						deliveredTV.setTag(orderId);
						deliveredTV.setOnClickListener(activityListener);
						// Delivered shows for sold orders and received (below) for bought ones, in
						// both cases only while the order is not finished, canceled, refunded or
						// unpaid.
						if(LesConst.ORDER_SOLD.equals(orderType) && !(LesConst.ORDER_FINISHED+"").equals(orderStatus) && !(LesConst.ORDER_CANCELED+"").equals(orderStatus) && !(LesConst.ORDER_REFUND+"").equals(orderStatus) && !(LesConst.ORDER_UNPAY+"").equals(orderStatus)){
							deliveredTV.setVisibility(View.VISIBLE);
						}
						
						//set received
						TextView receivedTV = (TextView) order.findViewById(R.id.orderReceivedBtn);
						receivedTV.setTag(orderId);
						receivedTV.setOnClickListener(activityListener);
						if(LesConst.ORDER_BOUGHT.equals(orderType) && !(LesConst.ORDER_FINISHED+"").equals(orderStatus) && !(LesConst.ORDER_CANCELED+"").equals(orderStatus) && !(LesConst.ORDER_REFUND+"").equals(orderStatus) && !(LesConst.ORDER_UNPAY+"").equals(orderStatus)){
							receivedTV.setVisibility(View.VISIBLE);
						}
						
						//cancel event
						TextView cancelBtnTV = (TextView) order.findViewById(R.id.cancelOrderBtn);
						cancelBtnTV.setTag(orderId);
						cancelBtnTV.setOnClickListener(activityListener);
						// Cancel ignores orderType and shows unless the order is finished,
						// canceled or refunded, so unpaid orders can be canceled.
						if(!(LesConst.ORDER_FINISHED+"").equals(orderStatus) && !(LesConst.ORDER_CANCELED+"").equals(orderStatus) && !(LesConst.ORDER_REFUND+"").equals(orderStatus)){
							cancelBtnTV.setVisibility(View.VISIBLE);
						}
						
						//set deliverTo
						TextView orderDeliverBtnTV = (TextView) order.findViewById(R.id.addDeliveryBtn);
						orderDeliverBtnTV.setTag(orderId);
						orderDeliverBtnTV.setOnClickListener(activityListener);
						// Add-delivery shows for sold orders unless they are canceled or refunded,
						// so finished orders show it too.
						if(LesConst.ORDER_SOLD.equals(orderType) && !(LesConst.ORDER_CANCELED+"").equals(orderStatus) && !(LesConst.ORDER_REFUND+"").equals(orderStatus)){
							orderDeliverBtnTV.setVisibility(View.VISIBLE);
						}
						
						LinearLayout detailItemsListBox = (LinearLayout) order.findViewById(R.id.detailItemsListBox);
						JSONObject goodJSONObject;
						// getJSONArray throws when goods_list is missing, which drops the whole
						// order through the per-order catch.
						iJsonArray = jw.getJSONArray("goods_list");
						if (iJsonArray != null && iJsonArray.length() > 0) {
							
							for (int gi = 0; gi < iJsonArray.length(); gi++) {
								
								goodJSONObject = (JSONObject) iJsonArray.get(gi);
								View goodItem = View.inflate(context, R.layout.order_result_details_item, null);
								//order photo
								String itemPhotoUrl = goodJSONObject.getString("item_photo");
								ImageView itemPhoto = (ImageView) goodItem.findViewById(R.id.itemPhoto);
								
								FrameLayout videoItemBoxLayout = (FrameLayout) goodItem.findViewById(R.id.videoItemBox);
								ImageView videoItemView = (ImageView) goodItem.findViewById(R.id.videoItem);
								String itemVideoUrl = "";
								// item_video is optional; when it is absent or empty, the photo is
								// loaded instead.
								if(goodJSONObject.has("item_video")){
									itemVideoUrl = goodJSONObject.getString("item_video");
								}
								if(Utils.isNullOrEmpty(itemVideoUrl)){
									loadImage(itemPhoto, itemPhotoUrl);
								}else{
									// A video hides the photo, loads the video URL with Glide into
									// the image inside videoItemBox, and then shows that box.
									itemPhoto.setVisibility(View.GONE);
									Glide.with(context).load(itemVideoUrl).into(videoItemView);
									videoItemBoxLayout.setVisibility(View.VISIBLE);
								}
								
								
								//order item name
								String itemName = goodJSONObject.getString("item_name");
								TextView itemNameTV = (TextView) goodItem.findViewById(R.id.itemName);
								itemNameTV.setText(itemName);
								// The tag joins the item id and name with LesConst.OBJECT_SP so a
								// click handler can recover both.
								itemNameTV.setTag(goodJSONObject.getString("item_id") + LesConst.OBJECT_SP + itemName);
								itemNameTV.setOnClickListener(activityListener);

								//order price
								String amount = goodJSONObject.getString("price");
								TextView AmountTV = (TextView) goodItem.findViewById(R.id.itemPrice);
								AmountTV.setText(AmountTV.getText() + amount);
								
								//order quantity
								String quantity = Utils.toStringValue(goodJSONObject.get("quantity"), "");
								TextView quantityTV = (TextView) goodItem.findViewById(R.id.itemQuantity);
								// A quantity of 2 shows as ×2.
								quantityTV.setText("×" + quantity);
								
								//order subtotal
								String subtotal = goodJSONObject.getString("subtotal");
								TextView subtotalTV = (TextView) goodItem.findViewById(R.id.itemSubtotal);
								subtotalTV.setText(subtotalTV.getText() + subtotal);
								
								
								// Goods rows are added under the order's list box in the order
								// they appear in the JSON.
								detailItemsListBox.addView(goodItem);
								
							}
							

						}
						newItems.add(order);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				
				// Holds only the orders that parsed fully, so it can be shorter than the JSON
				// array or even empty.
				return newItems;
			}
		} catch (Exception e1) {
			
		}
		
		// Reached for an empty array or for one that did not parse.
		return null;
	}
}
