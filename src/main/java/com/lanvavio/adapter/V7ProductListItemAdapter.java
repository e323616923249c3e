/*
 * Splits each post string on LesConst.VALUE_SP into positional fields and inflates one
 * list_col_item row per post. Each row gets a thumbnail, contact, shop and hot badges, title,
 * formatted price, city, the poster's avatar and name, favourite state and post time, and the list
 * of rows is returned. There is no exception handling, so one malformed record aborts the whole
 * call. The avatar, poster name, favourite icon and owner buttons send clicks to the activity
 * listener, and each carries an id in its tag.
 */
package com.lanvavio.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.ImageCircleView;
import com.lanvavio.assistant.Utils;
import com.lanvavio.base.adapter.ImageLoader;
import com.lanvavio.sh.R;
import com.lanvavio.sh.product.ProductActivity;
import com.lanvavio.sh.user.UserHomeActivity;

import java.util.ArrayList;

/**
 * V7头条Adapter
 */
public class V7ProductListItemAdapter extends ImageLoader 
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
     * 帖子列表
     */
    private String[] resultArr;

    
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
    	// Counts raw post strings.
    	return resultArr != null ? resultArr.length : 0;
    }

    /**
     * 判断是不是个people case,假如是用户在看自己的相关首页,此值就为true.
     */
    private boolean editable = false;

    
    /**
     * Adapter构造函数
     * @param _context 应用程序运行上下文
     * @param _activityListener 侦听器
     * @param _resultArr 帖子列表
     * @param _editable 判断是不是个people case,假如是用户在看自己的相关首页,此值就为true.
     */
    public V7ProductListItemAdapter(Context _context, View.OnClickListener _activityListener, View.OnClickListener _rootActivityListener, String[] _resultArr, boolean _editable) {
        context = _context;
        activityListener = _activityListener;
        rootActivityListener = _rootActivityListener;
        resultArr = _resultArr;
        editable = _editable;
    }

    
    /**
     * A null or empty array yields null instead of an empty list.
     */
    public ArrayList<View> getViews(){
        if (resultArr != null && resultArr.length > 0) 
        {
            ArrayList<View> resultViewArr = new ArrayList<View>();
            for (int i=0; i<resultArr.length; i++) { 
                	// 每条帖子是以分隔符拼接的字段
                	String[] proArr = resultArr[i].split(LesConst.VALUE_SP);
                 
                	// Fields used: 0 id, 1 title, 3 photos, 4 time, 6 favourite count, 9 city, 10
                	// price, 11 poster id, 12 name, 13 avatar, 20 faved, 21 shop, 22 shop expired,
                	// 23 WeChat, 24 phone, 25 hot.
                	String  id 			= proArr[0];
					String  add_id 		= proArr[11];
					// Name, title, photos, price, city, WeChat and phone pass through
					// Utils.decodeUTF8; id, poster id, avatar and time are used raw.
					String  add_name 	= Utils.decodeUTF8(proArr[12]);
					String  add_photo 	= proArr[13];
					String  add_time 	= proArr[4];
					String  photos 		= Utils.decodeUTF8(proArr[3]).trim();
					String  title 		= Utils.decodeUTF8(proArr[1]).trim();
					String  price 		= Utils.decodeUTF8(proArr[10]).trim();
				 	String  city 		= Utils.decodeUTF8(proArr[9]).trim();
					Utils.toIntValue(proArr[15]);
					int 	is_hot 	= Utils.toIntValue(proArr[25]);
					int 	isShop 	= Utils.toIntValue(proArr[21]);
					int 	isShopExpired 	= Utils.toIntValue(proArr[22]);
					String 	weixin 	= Utils.decodeUTF8(proArr[23]).trim();
					String 	phone 	= Utils.decodeUTF8(proArr[24]).trim();
						
							// Photos are joined by OBJECT_SP; only the first path is used,
							// prefixed with WEBSITE_ROOT, while the avatar URL at 535 is used as
							// given.
							String[] imgArr = photos.split(LesConst.OBJECT_SP);
						
							View itemview=(View)View.inflate(context, R.layout.list_col_item, null);
                	itemview.setTag(id);

                    //缩略图
                    ImageView postPhotoV = (ImageView) itemview.findViewById(R.id.postPhoto);
						// The empty check runs on the decoded, trimmed photo string, so an empty
						// list shows the default picture.
						if (Utils.isNullOrEmpty(photos)) {
                	postPhotoV.setImageResource(R.drawable.def_pic);
                } else {
                	loadImage(postPhotoV, LesConst.WEBSITE_ROOT + imgArr[0]);
	                }
                    ImageView proContactsTagV = (ImageView) itemview.findViewById(R.id.proContactsTag);
                    if (!Utils.isNullOrEmpty(weixin) || !Utils.isNullOrEmpty(phone)) {
                    	proContactsTagV.setVisibility(View.VISIBLE);
                    }
                    ImageView proShopTagV = (ImageView) itemview.findViewById(R.id.proShopTag);
                    if (isShop == 1 && isShopExpired == 0) {
                        proShopTagV.setVisibility(View.VISIBLE);
                    }
                    ImageView proHotTagV = (ImageView) itemview.findViewById(R.id.proHotTag);
                    // The hot badge is shown only when field 25 parses to 1.
                    if (is_hot == 1) {
                        proHotTagV.setVisibility(View.VISIBLE);
                    }
                    
                    TextView itemTitleV = (TextView) itemview.findViewById(R.id.itemTitle);
                    TextView itemPriceV = (TextView) itemview.findViewById(R.id.itemPrice);
                    TextView cityV = (TextView) itemview.findViewById(R.id.itemCity);
                    
                    TextView posterNameV;

					//用户头像
                    ImageCircleView posterPhotoV = (ImageCircleView) itemview.findViewById(R.id.adderPhoto);
                    loadImage(posterPhotoV, add_photo);
                    posterPhotoV.setTag(add_id);
                    posterPhotoV.setOnClickListener(activityListener);
					
                    //用户名称
                    posterNameV = (TextView) itemview.findViewById(R.id.posterName);
                    String  faved 	= proArr[20];
                    String  favs_count 	= proArr[6];
					// 喜欢图标
                    ImageView favsIconV = (ImageView) itemview.findViewById(R.id.favsIcon);
                    // The favourite icon itself is clickable here and is tagged "on" or "off" plus
                    // the id below.
                    favsIconV.setOnClickListener(activityListener);
                    TextView favsCountV = (TextView) itemview.findViewById(R.id.favsCount);
                    	favsCountV.setText(favs_count);
                    	favsCountV.setTag(id);
        						// faved comes from field 20; when true the icon turns on and the
        						// count turns red, otherwise the count is grey.
        						boolean _faved = Utils.toBooleanValue(faved);
		                if (_faved) {
		                    favsIconV.setImageResource(R.drawable.ilove_on);
		                    favsIconV.setTag("on" + id);
		                    favsCountV.setTextColor(context.getResources().getColor(R.color.red_letter));
		                } else {
		                    favsIconV.setTag("off" + id);
		                    favsCountV.setTextColor(context.getResources().getColor(R.color.middle_grey));
		                }
                    
                    //发布时间
                    TextView adderTimeV = (TextView) itemview.findViewById(R.id.postTime);

                    //自己个人页的操作按钮
                    View exposedMeProfile = (View) itemview.findViewById(R.id.profileBtns);
                    TextView topPpBtn = (TextView) itemview.findViewById(R.id.topBtn);
                    TextView delPpBtn = (TextView) itemview.findViewById(R.id.delBtn);
                    TextView modPpBtn = (TextView) itemview.findViewById(R.id.modBtn);

                    StringBuffer titleSb = new StringBuffer(title);

                    if (!Utils.isNullOrEmpty(price)) {
                    		// The price is shown through Utils.parsePrices rather than as the raw
                    		// string.
                    		itemPriceV.setText(Utils.parsePrices(price));
                    		itemPriceV.setVisibility(View.VISIBLE);
                    }    
                    if (!Utils.isNullOrEmpty(city)) {
                    		// Every occurrence of the city suffix 市 is removed, e.g. "上海市" is
                    		// shown as "上海".
                    		cityV.setText(city.replace("市", ""));
                    		cityV.setVisibility(View.VISIBLE);
                    }    

                    itemTitleV.setText(titleSb);

									// 用户名
                    posterNameV.setText(add_name);
                    posterNameV.setTag(add_id);
                    posterNameV.setOnClickListener(activityListener);
                    
                    // 假如是用户自己浏览自己,不显示用户名,替代为顶贴,删除,修改按钮
                    if (editable && add_id.equals("" + AppConst.userState.getUserId())) {
                        posterNameV.setVisibility(View.GONE);
                        exposedMeProfile.setVisibility(View.VISIBLE);
                        topPpBtn.setTag(id);
                        topPpBtn.setOnClickListener(activityListener);
                        delPpBtn.setTag(id);
                        delPpBtn.setOnClickListener(activityListener);

                        modPpBtn.setTag(id);
                        modPpBtn.setOnClickListener(activityListener);
                    }

													// 发布时间
                    adderTimeV.setText(add_time);
                    resultViewArr.add(itemview);
            }
            // Rows come back in the same order as the input strings.
            return resultViewArr;
        }
        else
            return null;
    }
    /**
     * 查看用户资料
     * @param _tag 用户id
     */
    private void viewUserItem(String _tag) {
        Bundle bunde = new Bundle();
        bunde.putString("user_id", _tag);
        Intent intent = new Intent(context, UserHomeActivity.class);
        intent.putExtras(bunde);
        context.startActivity(intent);
    }


    /**
     * 查看帖子页面
     * @param _tag 帖子id
     */
    private void viewItem(String _tag) {
        Bundle bunde = new Bundle();
        bunde.putString("pro_id", _tag);
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtras(bunde);
        context.startActivity(intent);
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Always returns null; rows are produced only by getViews.
		return null;
	}

}
