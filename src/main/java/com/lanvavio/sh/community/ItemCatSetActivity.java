/*
 * Lets the user pick a category for the item held in AppConst.communityItemEditState. onCreate
 * shows the stored category name, starts PullThread to fetch the category list and shows a loading
 * dialog; respHandler dismisses that dialog, caches the list in catInfoSet and passes it with
 * catId to parseCatsData. Tapping the field or the picker icon shows the choice again from the
 * cache. Saving, by the button or through setCatsData, requires a non-null catId, then writes it
 * with catName to the state, opens AddItemActivity and finishes.
 */
package com.lanvavio.sh.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.state.CommunityItemEditState;

public class ItemCatSetActivity extends ActivityBase
{
    private final Context context = this;

    private CommunityItemEditState proEditState = AppConst.communityItemEditState;

    private Handler respHandler;

    public Dialog loadingDialog;

    private ImageView backBtnView;

    private TextView saveBtnView;

    private EditText catInpView;

    private ImageView catInpPickerView;

    /**
     * 初始化页面
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_item_cat_set);

        // 后退
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        // 保存
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        catInpView = (EditText) findViewById(R.id.catInp);
        // Making the field unfocusable keeps the keyboard away, so a tap reaches the click
        // listener and opens the category choice instead of editing text.
        catInpView.setFocusable(false);
        catInpView.setFocusableInTouchMode(false);
        catInpView.setOnClickListener(activityListener);
        catInpPickerView = (ImageView) findViewById(R.id.catInpPicker);
        catInpPickerView.setOnClickListener(activityListener);
        // 获取分类id
        catId = proEditState.getCats();
        // 获取分类名字
        catName = proEditState.getCatsName();
        // catId and catName are seeded from the state, so saving without a new choice keeps the
        // stored category.
        if (!Utils.isNullOrEmpty(catName))
        {
            catInpView.setText(catName);
        }

        // 获取分类列表
        respHandler = new MessageHandler()
        {
            // The loading dialog is dismissed first, so it closes whatever the result or exception
            // turns out to be.
            public void handleMessage(Message msg)
            {
                try
                {
                    // 关闭数据获取进度框
                    if (loadingDialog != null && loadingDialog.isShowing())
                    {
                        loadingDialog.dismiss();
                    }

                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    // 成功
                    if (result == LesConst.YES)
                    {
                        // catInfoSet is the cache the click branch checks; until this succeeds it
                        // stays empty and taps only show the retry toast.
                        catInfoSet = bundle.getString(LesConst.ALL_CATEGORIES);

                        parseCatsData(catInfoSet, catId);
                    }
                    // 失败
                    else
                    {
                        Toast.makeText(ItemCatSetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(ItemCatSetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };

        // respHandler dismisses the loading dialog only when it exists and is showing.
        PullThread pullThread = new PullThread();
        pullThread.start();

        // 显示数据获取进度
        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.data_loading));
        loadingDialog.show();
    }

    /**
     * ***********************************************************************************
     * ********* 页面行为(behavior)
     * ***********************************************************************************
     */
    /**
     * 活动监听器, 指定如何处理各种事件
     */
    View.OnClickListener activityListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int viewId = v.getId();

            // 后退
            if (R.id.backBtn == viewId)
            {
                back();
            }
            // 选择分类
            else if (R.id.catInpPicker == viewId || R.id.catInp == viewId)
            {
                if (Utils.isNullOrEmpty(catInfoSet))
                {
                    Toast.makeText(ItemCatSetActivity.this, "没有可选择的分类，请稍后重试", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 显示分类选择
                parseCatsData(catInfoSet, catId);
            }
            // 保存
            else if (R.id.saveBtn == viewId)
            {
                boolean flag = saveCat();
                if (flag)
                {
                    Intent screenIntent = new Intent(ItemCatSetActivity.this, AddItemActivity.class);
                    startActivity(screenIntent);
                    finish();
                }
            }
        };
    };

    class PullThread extends Thread
    {
        public void run()
        {
            Message msg = new Message();
            // pullData fills msg in place; if the request or wrapping throws, the trace is printed
            // and the message is sent as it stands.
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    private void pullData(Message msg)
    {
        try
        {
            // 获取分类
            String resp = new ShowCategoryNavWS().request(context);

            // 处理响应信息
            MsgWrapper.wrap(resp, msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * ***********************************************************************************
     * ********* 数据操作
     * ***********************************************************************************
     */
    /**
     * 验证并保存选中的分类
     */
    private boolean saveCat()
    {
        // Only a null catId blocks saving; catName is stored as it is, even when empty.
        if (catId == null)
        {
            Toast.makeText(ItemCatSetActivity.this, "请选择分类", Toast.LENGTH_SHORT).show();
            catInpView.requestFocus();
            return false;
        }

        // 暂存数据
        proEditState.setCats(catId);
        proEditState.setCatsName(catName);

        return true;
    }

    /**
     * 选中分类后显示并保存, 然后返回编辑页面
     */
    @Override
    protected void setCatsData()
    {
        // Overrides the base-class hook; it shows catName, then saves and navigates exactly like
        // the save button, so a pick needs no extra tap.
        catInpView.setText(catName);

        boolean flag = saveCat();
        if (flag)
        {
            Intent screenIntent = new Intent(ItemCatSetActivity.this, AddItemActivity.class);
            startActivity(screenIntent);
            finish();
        }
    }
}
