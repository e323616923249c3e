/*
 * Turns a JSON array of post objects into a list of inflated list_item_1_photo rows, one per
 * object that parses, and returns them from getViews. Each row shows a video or photo thumbnail,
 * contact and shop badges, title, price, a type or stock label, the poster's avatar and name,
 * favourite state and post time. Every clickable view gets the same activity listener, and each
 * view is tagged with the item id or poster id it refers to. getView returns null, so rows are
 * obtained through getViews, not through the usual adapter path.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * V6头条Adapter
 */
public class V6ProductListItemAdapter extends ImageLoader 
{
	/**
	 * 应用程序运行上下文
	 */
    private Context context;

    /**
     * 侦听器
     */
    private View.OnClickListener activityListener;

    /**
     * 帖子列表JSON数据
     */
    private JSONArray respItemObjList;


    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON object at that position.
        return position;
    }
    @Override
    public long getItemId(int position) {          
        return position;
    }

    public int getCount() 
    {
    	// Counts array entries, so it can be larger than the list from getViews when some entries
    	// fail to parse.
    	return respItemObjList != null ? respItemObjList.length() : 0;
    }

    /**
     * 判断是不是个people case,假如是用户在看自己的相关首页,此值就为true.
     */
    private boolean editable = false;
    
    /**
     * Adapter构造函数
     * @param _context 应用程序运行上下文
     * @param _activityListener 侦听器
     * @param _respItemObjList 帖子列表JSON数据
     */
    public V6ProductListItemAdapter(Context _context, View.OnClickListener _activityListener, JSONArray _respItemObjList, boolean _editable)
    {
        context = _context;
        activityListener = _activityListener;
        respItemObjList = _respItemObjList;
        editable = _editable;
    }

	public ArrayList<View> getViews() {
        // A null or empty array yields null rather than an empty list, so callers must check for
        // null.
        if (respItemObjList != null && respItemObjList.length() > 0) {
            ArrayList<View> resultViewArr = new ArrayList<View>();
            for (int i = 0; i < respItemObjList.length(); i++) {
                View itemview = null;
                try {
                    // A non-object element throws ClassCastException here; the catch below logs it
                    // and skips only this row.
                    JSONObject item = (JSONObject) respItemObjList.get(i);
                    String itemId = item.getString("id");
                    String posterId = item.getString("adder_id");
                    String posterName = item.getString("adder_name");
                    String posterPhoto = item.getString("adder_photo");
                    String postTime = item.getString("add_time");
                    JSONArray jphotoArr = (JSONArray) item.get("photos");
                    String title = item.getString("title");
                    String price = item.getString("price");
                    item.getString("city");
                    Utils.toIntValue(item.getString("is_top"), 0);
                    Utils.toIntValue(item.getString("is_hot"), 0);
                    // The shop badge at the shop check needs isShop exactly 1 and isShopExpired
                    // exactly 0.
                    int isShop = Utils.toIntValue(item.getString("isShop"), 0);
                    int isShopExpired = Utils.toIntValue(item.getString("isShopExpired"), 0);
                    
                    String userWeixin = item.getString("weixin");
                    String userPhone = item.getString("phone");
                    
                    String favsStatus = item.getString("favs_count");
                    boolean faved = Utils.toBooleanValue(item.getString("faved"));
                    // The trim means a URL made only of spaces counts as empty in the video check
                    // below.
                    String videoUrl = item.getString("video_url").trim();
                    int stockNum = Utils.toIntValue(item.getString("inventory"), 0);
                    String itemType = item.getString("item_type").trim();
                    
                    // Inflated with no parent, so the caller is responsible for attaching the row.
                    itemview = (View) View.inflate(context, R.layout.list_item_1_photo, null);
                    // The row's tag is the item id, which is what the activity listener receives
                    // when the whole row is clicked.
                    itemview.setTag(itemId);
                    itemview.setOnClickListener(activityListener);

                    // 缩略图
                    ImageView postPhotoV = (ImageView) itemview.findViewById(R.id.postPhoto);
                    ImageView proContactsTagV = (ImageView) itemview.findViewById(R.id.proContactsTag);
                    // The contacts badge is set visible when either WeChat id or phone is
                    // non-empty; nothing here ever hides it.
                    if (!Utils.isNullOrEmpty(userWeixin) || !Utils.isNullOrEmpty(userPhone)) {
                    	proContactsTagV.setVisibility(View.VISIBLE);
                    }
                    ImageView proShopTagV = (ImageView) itemview.findViewById(R.id.proShopTag);
                    if (isShop == 1 && isShopExpired == 0) {
                        proShopTagV.setVisibility(View.VISIBLE);
                    }
                    
                    FrameLayout videoItemBox = (FrameLayout) itemview.findViewById(R.id.videoItemBox);
                    ImageView videoItem = (ImageView) itemview.findViewById(R.id.videoItem);
                    // A video URL takes precedence: Glide loads it into the video box and the
                    // photo view is not made visible or filled.
                    if (!Utils.isNullOrEmpty(videoUrl)) {
                    	Glide.with(context).load(videoUrl).into(videoItem);
                    	videoItemBox.setVisibility(View.VISIBLE);
                    } else {
                      // With no photos the default picture is shown; otherwise only the first
                      // photo's "url" is loaded, and any others are ignored.
                      if (jphotoArr.length() == 0) {
                          postPhotoV.setImageResource(R.drawable.def_pic);
                      } else {
                          JSONObject jphoto = (JSONObject) jphotoArr.get(0);
                          loadImage(postPhotoV, jphoto.getString("url"));
                      }
                      postPhotoV.setVisibility(View.VISIBLE);
                    }
                    
                    TextView itemTitleV = (TextView) itemview.findViewById(R.id.itemTitle);
                    TextView itemPriceV = (TextView) itemview.findViewById(R.id.itemPrice);
                    TextView itemFreeV = (TextView) itemview.findViewById(R.id.itemFree);
                    TextView itemAuctionV = (TextView) itemview.findViewById(R.id.itemAuction);
                    TextView itemBuyV = (TextView) itemview.findViewById(R.id.itemBuy);
                    TextView itemInventoryV = (TextView) itemview.findViewById(R.id.itemInventory);
                    
                    TextView posterNameV;

					// 用户头像
                    ImageCircleView posterPhotoV = (ImageCircleView) itemview.findViewById(R.id.adderPhoto);
                    // The avatar goes through the inherited loadImage and is tagged with the
                    // poster id, but this method attaches no click listener to it.
                    loadImage(posterPhotoV, posterPhoto);
                    posterPhotoV.setTag(posterId);

                    // 用户名称
                    posterNameV = (TextView) itemview.findViewById(R.id.posterName);
                 // 喜欢图标
	                ImageView favsIconV = (ImageView) itemview.findViewById(R.id.favsIcon);
	                TextView favsCountV = (TextView) itemview.findViewById(R.id.favsCount);
	                // The favourite count is shown as the raw server string and tagged with the
	                // item id.
	                favsCountV.setText(favsStatus);
	                favsCountV.setTag(itemId);
	                // The icon tag joins state and id, e.g. item "42" gives "on42" when faved and
	                // "off42" otherwise; only the faved branch changes the icon image.
	                if (faved) {
	                    favsIconV.setImageResource(R.drawable.ilove_on);
	                    favsIconV.setTag("on" + itemId);
	                    favsCountV.setTextColor(context.getResources().getColor(R.color.red_letter));
	                } else {
	                    favsIconV.setTag("off" + itemId);
	                    favsCountV.setTextColor(context.getResources().getColor(R.color.middle_grey));
	                }
                    
                    // 发布时间
                    TextView adderTimeV = (TextView) itemview.findViewById(R.id.postTime);

                    // 自己个人页的操作按钮
                    View exposedMeProfile = itemview.findViewById(R.id.profileBtns);
                    TextView topPpBtn = (TextView) itemview.findViewById(R.id.topBtn);
                    TextView delPpBtn = (TextView) itemview.findViewById(R.id.delBtn);
                    TextView modPpBtn = (TextView) itemview.findViewById(R.id.modBtn);

                    StringBuffer titleSb = new StringBuffer(title);

                    // The price view is made visible only for a non-empty price string and is
                    // shown without formatting.
                    if (!Utils.isNullOrEmpty(price)) {
                        itemPriceV.setText(price);
                        itemPriceV.setVisibility(View.VISIBLE);
                    }
                    
                    // free, auction and buy types each get their own label; any other type falls
                    // through to a stock tier. Examples: 0 or less gives inventory_tag0, 1 gives
                    // tag1, 2 to 50 gives tag2 (so item_type "sell" with inventory 30 gets tag2),
                    // and above 50 gives tag3. The final test is always true once reached.
                    if ("free".equals(itemType)) {
                      itemFreeV.setVisibility(View.VISIBLE);
                    } else if ("auction".equals(itemType)) {
                      itemAuctionV.setVisibility(View.VISIBLE);
                    } else if ("buy".equals(itemType)) {
                      itemBuyV.setVisibility(View.VISIBLE);
                    } else if (stockNum <= 0) {
                      itemInventoryV.setText(context.getResources().getString(R.string.inventory_tag0));
                      itemInventoryV.setVisibility(View.VISIBLE);
                    } else if (stockNum == 1) {
                      itemInventoryV.setText(context.getResources().getString(R.string.inventory_tag1));
                      itemInventoryV.setVisibility(View.VISIBLE);
                    } else if (1 < stockNum && stockNum <= 50) {
                      itemInventoryV.setText(context.getResources().getString(R.string.inventory_tag2));
                      itemInventoryV.setVisibility(View.VISIBLE);
                    } else if (50 < stockNum) {
                      itemInventoryV.setText(context.getResources().getString(R.string.inventory_tag3));
                      itemInventoryV.setVisibility(View.VISIBLE);
                    }                
                    
                    itemTitleV.setText(titleSb);

                    // 用户名
                    posterNameV.setText(posterName);
                    posterNameV.setTag(posterId);

                    // 假如是用户自己浏览自己,不显示用户名,替代为顶贴,删除,修改按钮
                    if (editable && posterId.equals("" + AppConst.userState.getUserId())) {
                        posterNameV.setVisibility(View.GONE);
                        exposedMeProfile.setVisibility(View.VISIBLE);
                        topPpBtn.setTag(itemId);
                        topPpBtn.setOnClickListener(activityListener);
                        delPpBtn.setTag(itemId);
                        delPpBtn.setOnClickListener(activityListener);

                        modPpBtn.setTag(itemId);
                        modPpBtn.setOnClickListener(activityListener);
                    }

                    // 发布时间
                    adderTimeV.setText(postTime);
                    // A row is added only when every field above was read without an exception.
                    resultViewArr.add(itemview);
                } catch (Exception e) {
                    // On any failure the row is dropped and the loop moves on to the next element.
                    e.printStackTrace();
                }
            }
            return resultViewArr;
        } else
            return null;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Always returns null; this class only builds views through getViews.
		return null;
	}
}
