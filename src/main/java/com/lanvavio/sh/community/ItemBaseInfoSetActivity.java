/*
 * Edits the basic details of a community item (new or used, original price, condition percentage,
 * trade reason and recommendation) by reading and writing the shared
 * AppConst.communityItemEditState. onCreate fills the inputs from that state and builds two
 * handlers, and one click listener routes every tap to back, save, price-unit, category or
 * price-delete actions. Price units and categories are fetched on worker threads (pullUnits,
 * pullCats), which wrap the service response into a Message and post it to the matching handler,
 * where the UI is updated. Saving runs the field steps in a fixed order and opens AddItemActivity
 * and finishes only when every step returns true.
 */
package com.lanvavio.sh.community;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.ListPriceUnitsWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.state.CommunityItemEditState;

public class ItemBaseInfoSetActivity extends ActivityBase
{
    private final Context context = this;

    /**
     * The same object held in AppConst.communityItemEditState, so every setter called here changes
     * that shared state directly rather than a local copy.
     */
    private CommunityItemEditState proEditState = AppConst.communityItemEditState;

    /**
     * Receives the price-unit list posted by pullUnits and opens the unit picker from it.
     */
    private Handler unitsHandler;

    private Handler catsHandler; // 获取类目

    /**
     * catsHandler dismisses it only when it is non-null and showing, so a null value is tolerated.
     */
    public Dialog loadingDialog;

    private ImageView backBtnView;

    private TextView saveBtnView;

    private RadioButton itemNew0View;

    private RadioButton itemNew1View;

    private Button addPriceView;

    private LinearLayout pricesWrapView;

    private EditText priceOriInpView;

    private EditText newPercentageInpView;

    private EditText tradeReasonDescInpView;

    private EditText recommendDescInpView;

    /**
     * A new dialog is built on each popupUnitPickerDialog call; the close button cancels whichever
     * instance this field holds at that moment.
     */
    private CommonDialog unitPickerDialogView;

    /**
     * 初始化页面
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_item_base_info_set);

        // 后退
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        // 保存
        saveBtnView = (TextView) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        itemNew0View = (RadioButton) findViewById(R.id.itemNew0);
        // Each radio button's tag holds an itemNew code, so the button whose tag equals the stored
        // value starts checked; if neither tag matches, both stay unchecked.
        if (Utils.toIntValue(itemNew0View.getTag()) == proEditState.getItemNew())
        {
            itemNew0View.setChecked(true);
        }

        itemNew1View = (RadioButton) findViewById(R.id.itemNew1);
        if (Utils.toIntValue(itemNew1View.getTag()) == proEditState.getItemNew())
        {
            itemNew1View.setChecked(true);
        }

        addPriceView = (Button) findViewById(R.id.addPrice);
        addPriceView.setOnClickListener(activityListener);

        pricesWrapView = (LinearLayout) findViewById(R.id.pricesWrap);

        priceOriInpView = (EditText) findViewById(R.id.priceOriInp);
        String priceOri = proEditState.getPriceOri();
        // An empty stored price leaves the field as inflated from the layout.
        if (!Utils.isNullOrEmpty(priceOri))
        {
            priceOriInpView.setText(priceOri);
        }

        newPercentageInpView = (EditText) findViewById(R.id.newPercentageInp);
        // 全新宝贝直接置为10
        if (proEditState.getItemNew() == 1)
        {
            // For a brand-new item (itemNew 1) the percentage is written as 10 into the shared
            // state at once, before any save, and the input is locked so it cannot be changed
            // here.
            proEditState.setNewPercentage("10");
            newPercentageInpView.setEnabled(false);
        }
        String newPercentage = proEditState.getNewPercentage();
        if (!Utils.isNullOrEmpty(newPercentage))
        {
            newPercentageInpView.setText(newPercentage);
        }

        tradeReasonDescInpView = (EditText) findViewById(R.id.tradeReasonDescInp);
        String tradeReasonDesc = proEditState.getTradeReasonDesc();
        // Set without an empty check, unlike the price fields; TextView.setText accepts null and
        // shows an empty field.
        tradeReasonDescInpView.setText(tradeReasonDesc);

        recommendDescInpView = (EditText) findViewById(R.id.recommendDescInp);
        String recommendDesc = proEditState.getRecommendDesc();
        recommendDescInpView.setText(recommendDesc);

        // 获取价格单位
        unitsHandler = new MessageHandler()
        {
            // Only a YES result with a non-empty list opens the picker; any other result shows the
            // connection toast, and an exception while building the picker, such as a malformed
            // unit record, falls to the DATA_UNLOADED toast.
            public void handleMessage(Message msg)
            {
                try
                {
                    int result = msg.what;
                    Bundle bundle = msg.getData();
                    if (result == LesConst.YES)
                    {
                        String unitsData = bundle.getString(AppConst.RESULT_LIST);
                        if (!Utils.isNullOrEmpty(unitsData))
                        {
                            // 显示模态窗口供用户选择
                            popupUnitPickerDialog(unitsData);
                        }
                    }
                    else
                    {
                        Toast.makeText(ItemBaseInfoSetActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(ItemBaseInfoSetActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 获取类目
        catsHandler = new MessageHandler()
        {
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
                        // Caching the category text lets a later catInp tap reuse it through
                        // parseCatsData instead of pulling it again.
                        catInfoSet = bundle.getString(LesConst.ALL_CATEGORIES);
                        parseCatsData(catInfoSet, catId);
                    }
                    // 失败
                    else
                    {
                        Toast.makeText(ItemBaseInfoSetActivity.this, getResources().getString(R.string.DATA_UNLOADED),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(ItemBaseInfoSetActivity.this, getResources().getString(R.string.DATA_UNLOADED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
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
            // 保存
            else if (R.id.saveBtn == viewId)
            {
                // Steps run in order and stop at the first false; values written by earlier steps
                // stay in proEditState even when a later check fails and the screen stays open.
                boolean flag = saveItemNew();
                if (!flag)
                {
                    return;
                }
                flag = savePriceOri();
                if (!flag)
                {
                    return;
                }
                flag = saveNewPercentage();
                if (!flag)
                {
                    return;
                }

                // Each free-text field is checked before it is saved, so an over-long text is
                // never written to the state.
                flag = isTradeReasonValid();
                if (flag)
                {
                    flag = saveTradeReason();
                }
                else
                {
                    return;
                }
                flag = isRecommendValid();
                if (flag)
                {
                    flag = saveRecommend();
                }
                else
                {
                    return;
                }
                // Here flag is the result of saveRecommend, since every earlier failure has
                // already returned.
                if (flag)
                {
                    Intent screenIntent = new Intent(ItemBaseInfoSetActivity.this, AddItemActivity.class);
                    startActivity(screenIntent);
                    finish();
                }
            }
            else if (R.id.catInp == viewId)
            {
                // The first tap fetches categories over the network; later taps reuse the text
                // cached in catInfoSet.
                if (Utils.isNullOrEmpty(catInfoSet))
                {
                    pullCats();
                }
                else
                {
                    parseCatsData(catInfoSet, catId);
                }
            }
            else if (R.id.priceInpUnitPickerWrap == viewId)
            {
                // Every tap fetches the unit list again; the list is not cached between taps.
                pullUnits();
            }
            else if (R.id.closePopupInnerWrapper == viewId)
            {
                // 关闭模态窗口
                unitPickerDialogView.cancel();
            }
            // 删除指定的价格
            else if (R.id.priceDel == viewId)
            {
                // The delete button's tag carries the price entry to remove, compared against
                // whole entries of prices.
                String removeUnit = v.getTag().toString();
                String prices = proEditState.getPrices();
                if (!Utils.isNullOrEmpty(prices))
                {
                    // Both split and the later replaceFirst treat LesConst.VALUE_SP as a regular
                    // expression. With separator SP, prices a SP b SP c and tag b build SP a SP c,
                    // then the leading separator is stripped to leave a SP c. Every entry equal to
                    // the tag is dropped, so duplicates all go, and removing the only entry leaves
                    // an empty string.
                    String[] priceArray = prices.split(LesConst.VALUE_SP);
                    // 重新组织价格列表
                    StringBuffer buffer = new StringBuffer();
                    for (String unit : priceArray)
                    {
                        if (unit.equals(removeUnit))
                        {
                            continue;
                        }
                        buffer.append(LesConst.VALUE_SP).append(unit);
                    }
                    // 移除前缀
                    if (buffer.length() > 0)
                    {
                        StringBuffer tempBuffer = new StringBuffer();
                        tempBuffer.append(buffer.toString().replaceFirst(LesConst.VALUE_SP, ""));
                        buffer = tempBuffer;
                    }
                    // 删除显示价格元素
                    proEditState.setPrices(buffer.toString());
                    // The delete button sits two levels inside its price row, so its grandparent
                    // is the row removed from pricesWrapView; when prices is empty neither the
                    // state nor the row changes.
                    LinearLayout row = (LinearLayout) v.getParent().getParent();
                    pricesWrapView.removeView(row);
                }
            }
        };
    };

    /**
     * 获取类目
     */
    private void pullCats()
    {
        // The network call runs off the main thread, and only catsHandler, not the worker, touches
        // views with the result.
        new Thread()
        {
            public void run()
            {
                String resp = new ShowCategoryNavWS().request(context);

                // 处理响应信息
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);

                // 发送消息
                catsHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 获取价格单位
     */
    private void pullUnits()
    {
        new Thread()
        {
            public void run()
            {
                String resp = new ListPriceUnitsWS().request(context, 0, LesConst.TOP_100);

                // 处理响应信息
                Message msg = new Message();
                MsgWrapper.wrap(resp, msg);

                // 发送消息
                unitsHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 显示价格单位列表
     */
    private void popupUnitPickerDialog(String unitsData)
    {
        // 创建模态窗口
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupDialogLayout = inflater.inflate(R.layout.rows_popup_box, null);
        unitPickerDialogView = new CommonDialog(context, popupDialogLayout);

        // 窗口标题
        TextView titleView = (TextView) unitPickerDialogView.findViewById(R.id.popupTitle);
        titleView.setText("选择价格单位");

        // 关闭窗口按钮
        LinearLayout closePopupInnerWrapperView = (LinearLayout) unitPickerDialogView
                .findViewById(R.id.closePopupInnerWrapper);
        closePopupInnerWrapperView.setOnClickListener(activityListener);

        // 列出价格单位
        if (!Utils.isNullOrEmpty(unitsData))
        {
            // 移除可能存在的菜项
            LinearLayout unitsBoxView = (LinearLayout) unitPickerDialogView.findViewById(R.id.rowsBox);
            unitsBoxView.removeAllViews();

            // Records are split on OBJECT_SP and fields on VALUE_SP; the second field, UTF-8
            // decoded, is the unit name used as both the option's text and its tag. A record with
            // fewer than two fields throws, which unitsHandler turns into the DATA_UNLOADED toast.
            String[] units = unitsData.split(LesConst.OBJECT_SP);
            for (int i = 0; i < units.length; i++)
            {
                String unitStr = Utils.decodeUTF8(units[i].split(LesConst.VALUE_SP)[1]);

                LinearLayout optView = (LinearLayout) inflater.inflate(R.layout.opts_item, null);
                optView.setOnClickListener(activityListener);
                optView.setTag(unitStr);
                TextView optTxtView = (TextView) optView.findViewById(R.id.optTxt);
                optTxtView.setText(unitStr);
                // Adding at index i keeps the options in the order the service returned them.
                unitsBoxView.addView(optView, i);
            }
        }

        // 显示窗口
        unitPickerDialogView.show();
    }

    /**
     * ***********************************************************************************
     * ********* 数据操作
     * ***********************************************************************************
     */
    /**
     * 验证并保存新旧程度
     */
    private boolean saveItemNew()
    {
        // 默认为非全新宝贝
        int itemNew = 0;
        // If neither button is checked, itemNew stays 0 and is saved as such.
        if (itemNew0View.isChecked())
        {
            itemNew = Utils.toIntValue(itemNew0View.getTag());
        }
        else if (itemNew1View.isChecked())
        {
            itemNew = Utils.toIntValue(itemNew1View.getTag());
        }

        // 暂存数据
        proEditState.setItemNew(itemNew);

        return true;
    }

    /**
     * 验证和保存原价
     */
    private boolean savePriceOri()
    {
        // Stored as trimmed text with no numeric check, so an empty input replaces any earlier
        // price with an empty string.
        String priceOri = priceOriInpView.getText().toString().trim();

        // 暂存数据
        proEditState.setPriceOri(priceOri);

        return true;
    }

    /**
     * 验证并保存新旧成色值
     */
    private boolean saveNewPercentage()
    {
        // Also stored as trimmed text without number or range checks, so a locked value of 10 is
        // saved back unchanged.
        String newPercentage = newPercentageInpView.getText().toString().trim();

        // 暂存数据
        proEditState.setNewPercentage(newPercentage);

        return true;
    }

    /**
     * 验证交易原因描述是否有效
     */
    private boolean isTradeReasonValid()
    {
        String tradeReasonDesc = tradeReasonDescInpView.getText().toString().trim();
        // The limit counts chars of the trimmed text: 500 passes, 501 shows the toast and returns
        // false.
        if (tradeReasonDesc.length() > 500)
        {
            Toast.makeText(ItemBaseInfoSetActivity.this,
                    "发起交易原因最多500字符",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 保存交易原因描述
     */
    private boolean saveTradeReason()
    {
        // Reads the field again instead of reusing the checked value; both reads give the same
        // trimmed text because nothing runs between them.
        String tradeReasonDesc = tradeReasonDescInpView.getText().toString().trim();

        // 暂存数据
        proEditState.setTradeReasonDesc(tradeReasonDesc);

        return true;
    }

    /**
     * 验证推荐理由是否有效
     */
    private boolean isRecommendValid()
    {
        String recommendDesc = recommendDescInpView.getText().toString().trim();
        if (recommendDesc.length() > 500)
        {
            Toast.makeText(ItemBaseInfoSetActivity.this,
                    "推荐理由最多500字符",
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 保存推荐理由
     */
    private boolean saveRecommend()
    {
        String recommendDesc = recommendDescInpView.getText().toString().trim();

        // 暂存数据
        proEditState.setRecommendDesc(recommendDesc);

        return true;
    }

}
