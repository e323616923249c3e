/*
 * Collects the fields, photos and video of a community item, posts the item to the server and then
 * uploads its media in a fixed order. Form input is mirrored in a shared CommunityItemEditState
 * object that onCreate restores from, so the draft survives trips to other screens and reloads.
 * onCreate also starts PullThread, whose EditItemWS reply can fill the form through respHandler.
 * Saving runs validatePro, then SubmitItemWS on a worker thread. postHandler takes the new id and
 * chains PhotoUploadTask, UpdateItemWS and uploadPhotosHandler, then VideoUploadTask,
 * UpdateItemVideoWS and uploadVideoHandler, ending in goToAddedPage.
 */
package com.lanvavio.sh.community;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.profile.OpenMembershipActivity;
import com.lanvavio.sh.webservice.endpoint.UploadProgressWS;
import com.lanvavio.sh.webservice.endpoint.community.SubmitItemWS;
import com.lanvavio.sh.webservice.endpoint.community.UpdateItemVideoWS;
import com.lanvavio.sh.webservice.endpoint.community.UpdateItemWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.sh.webservice.endpoint.profile.community.EditItemWS;
import com.lanvavio.state.CommunityItemEditState;
import com.lanvavio.util.MessageHelper;
import com.lanvavio.util.MyVideoBean;
import com.lanvavio.util.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below mostly hold views looked up once in onCreate. Draft data lives in proEditState
 * rather than in fields. catId, catName, catInfoSet and communityItemEditStateSaved are not
 * declared here and are inherited.
 */
public class AddItemActivity extends ActivityBase {
    private LinearLayout titleBoxWrapperView;
    private TextView priceInpHeaderView;
    private EditText titleInpView;
    private EditText tagInpView;
    private EditText shInpView;
    private EditText catInpView;
    private EditText priceInpView;
    private LinearLayout auctionInpWrapView;
    private EditText auctionStepPriceInpView;
    private DatePicker auctionBeginsDateInpPickerView;
    private TimePicker auctionBeginsTimeInpPickerView;
    private DatePicker auctionEndsDateInpPickerView;
    private TimePicker auctionEndsTimeInpPickerView;
    private EditText deliveryInpView;
    private EditText inventoryInpView;
    private LinearLayout itemNewBoxView;
    private ImageView itemNewIconView;
    private RadioGroup itemTypeBoxView;
    private RadioButton itemTypeSellView;
    private RadioButton itemTypeAuctionView;
    private RadioButton itemTypeFreeView;
    private RadioButton itemTypeBuyView;
    private CommonDialog catsBoxDialogView;
    private LinearLayout auctionStepPriceInpBoxView;
    private LinearLayout inventoryInpBoxView;
    private TextView priceUnitView;
    private RelativeLayout photoInsertsBoxView;
    private RelativeLayout videoInsertsBoxView;
    private LinearLayout photosInsertedBoxView;
    private FrameLayout videosInsertedBoxView;
    private ImageView videoItemView;
    private RelativeLayout locBoxView;
    private TextView locSetView;
    private ImageView locChkView;
    private RelativeLayout baseInfoBoxView;
    private ImageView baseInfoChkView;
    private CommonDialog addTipDialogView;
    private TextView saveBtnView;
    private ImageView backBtnView;
    private ImageView reloadBtnView;
    /**
     * Same object as this. It is kept as a field so anonymous listeners and worker threads can
     * pass the activity as a Context to dialogs and web-service calls.
     */
    private final Context context = this;
    /**
     * Refers to the application-wide AppConst.communityItemEditState instance itself. Values
     * written here are therefore still present when this activity is recreated, or when other code
     * reads that constant.
     */
    private CommunityItemEditState proEditState = AppConst.communityItemEditState;
    private String bizId = null;
    /**
     * Id of an existing item. The shared state's value wins over the intent extra, and this is the
     * id that pullData sends to EditItemWS.
     */
    private String proId = null;
    private String itemType = null;
    private int isNew = 0;
    /**
     * Value of the add_tip extra. The add-item notice is shown only when this is 1 and the marker
     * file is still empty.
     */
    private int addTip = 0;
    /**
     * Static, so the screen width is measured once per process and reused by later instances. A
     * value of 0 means it has not been measured yet.
     */
    private static int windowWidth;
    private CommonDialog insertPhotoDialogView;
    private CommonDialog insertVideoDialogView;
    private RelativeLayout icatsBoxView;
    private TextView icatsChkView;
    private Handler respHandler;
    private Handler catsHandler;
    private Handler postHandler;
    private String circleId = null;
    private String circleName = null;
    private Handler uploadPhotosHandler;
    private Handler uploadVideoHandler;
    private Handler uploadProgressHandler;
    /**
     * JPEG bytes of the last camera bitmap; onActivityResult writes them to currentPhotoPath.
     */
    private byte[] mContent;
    private CommonDialog photoComfirmDialogView;
    private CommonDialog memnerComfirmDialogView;
    private Bitmap myBitmap;
    /**
     * Absolute path that createImageFile chooses for the next camera photo. onActivityResult
     * writes to it on success and deletes it on cancel.
     */
    private String currentPhotoPath;
    private String currentVideoPath;
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int TAKE_PHOTO_REQUEST = 1;
    private static final int TAKE_VIDEO_REQUEST = 2;
    /**
     * These flags are copied from the submit reply in postHandler. goToAddedPage forwards them
     * unchanged to ItemAddedActivity.
     */
    private String isAdderBizMember;
    private String isAdderBizMembershipExpired;
    private String isShop;
    private String isShopExpired;
    /**
     * Each step assigns a new dialog to this one field. A cancel call therefore closes only the
     * instance created most recently.
     */
    public Dialog loadingDialog;
    /**
     * Id returned by SubmitItemWS; goToAddedPage passes it on as pro_id.
     */
    private String proIdNew;
    /**
     * Executor that schedule() creates to poll upload progress.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Copies the text inputs, the chosen category and the new-item flag into the shared state.
     * Most branches of activityListener call this before leaving, so the next screen or a reloaded
     * instance starts from what was typed. Price, location, delivery fee and the other values are
     * not read from views here; they live only in the state.
     */
    private void saveItemEditState() {
        proEditState.setBizId(bizId);
        proEditState.setProId(proId);
        String title = titleInpView.getText().toString();
        proEditState.setTitle(title);
        String tags = tagInpView.getText().toString();
        proEditState.setTags(tags);
        String detail = shInpView.getText().toString();
        proEditState.setDetail(detail);
        proEditState.setCats(catId);
        proEditState.setCatsName(catName);
        // The click listener keeps this tag at "1" when the new-item option is ticked and at "0"
        // when it is unticked.
        int itemNew = Utils.toIntValue(itemNewBoxView.getTag());
        proEditState.setItemNew(itemNew);
    }

    /**
     * Builds the notice dialog on first use only. Its confirm button writes the YES value to
     * add_item_notice.sh.ini. onCreate checks that file, so the notice stops appearing once it has
     * been acknowledged.
     */
    private void popupAddTipDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vw = inflater.inflate(R.layout.add_product_notice_dialog, null);
        if (null == addTipDialogView) {
            addTipDialogView = new CommonDialog(context, vw);
            TextView noteDialog = vw.findViewById(R.id.confirmDialogBtn);
            noteDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addTipDialogView.dismiss();
                    Utils.saveFile("add_item_notice.sh.ini", LesConst.YES + "");
                }
            });
        }
        addTipDialogView.show();
    }

    /**
     * Reads the item type from the tag of the checked radio button. The layout's tag values are
     * therefore the strings stored in the state and compared again in onCreate.
     */
    private void selectRadioBtn() {
        RadioButton radioButton = findViewById(itemTypeBoxView.getCheckedRadioButtonId());
        String itemTypeNew = (String) radioButton.getTag();
        proEditState.setItemType(itemTypeNew);
    }

    /**
     * Restores the form from the shared state, wires the listeners and creates the handlers that
     * receive worker-thread results, then starts loading any existing item. submitPro, pullCats
     * and the upload methods post to these handlers, so they rely on onCreate having run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_community_item);
        Intent intent = getIntent();
        // For bizId and proId the shared state wins, and the extras only fill a null. item_type,
        // circle_id and circle_name overwrite the state whenever the extra is non-empty.
        if (intent != null) {
            String addTipRaw = intent.getStringExtra("add_tip");
            addTip = Utils.toIntValue(addTipRaw);
            bizId = proEditState.getBizId();
            if (null == bizId) {
                bizId = intent.getStringExtra("biz_id");
            }
            proId = proEditState.getProId();
            if (null == proId) {
                proId = intent.getStringExtra("pro_id");
            }
            itemType = intent.getStringExtra("item_type");
            if (!Utils.isNullOrEmpty(itemType)) {
                proEditState.setItemType(itemType);
            }
            isNew = intent.getIntExtra("is_new", 0);
            // is_new=1 clears the id in the shared state and in the proId field.
            if (isNew == 1) {
                proEditState.setProId(null);
                proId = null;
            }
            circleId = intent.getStringExtra("circle_id");
            if (!Utils.isNullOrEmpty(circleId)) {
                proEditState.setCircleId(circleId);
            }
            circleName = intent.getStringExtra("circle_name");
            if (!Utils.isNullOrEmpty(circleName)) {
                proEditState.setCircleName(circleName);
            }
        }
        if (0 == windowWidth) {
            windowWidth = Utils.getWindowWidth(this);
        }
        // The notice shows only when the caller asked for it with add_tip=1 and the marker file
        // written by popupAddTipDialog is still empty.
        String isShow = Utils.readTxtFile("add_item_notice.sh.ini");
        if (1 == addTip && Utils.isNullOrEmpty(isShow)) {
            popupAddTipDialog();
        }
        this.backBtnView = findViewById(R.id.backBtn);
        this.backBtnView.setOnClickListener(activityListener);
        this.reloadBtnView = findViewById(R.id.reloadBtn);
        this.reloadBtnView.setOnClickListener(activityListener);
        this.saveBtnView = findViewById(R.id.saveBtn);
        this.saveBtnView.setOnClickListener(activityListener);
        // These banner fields and rootActivityListener are inherited. The close button is routed
        // to that listener rather than to activityListener.
        this.bannerContainerBoxView = findViewById(R.id.bannerContainerBox);
        this.bannerContainerView = findViewById(R.id.bannerContainer);
        this.shutAdsBtnView = findViewById(R.id.shutAdsBtn);
        this.shutAdsBtnView.setOnClickListener(rootActivityListener);
        this.titleBoxWrapperView = findViewById(R.id.titleBoxWrapper);
        this.titleBoxWrapperView.setOnClickListener(activityListener);
        this.titleInpView = findViewById(R.id.titleInp);
        this.titleInpView.setText(proEditState.getTitle());
        this.tagInpView = findViewById(R.id.tagInp);
        this.tagInpView.setText(proEditState.getTags());
        this.shInpView = findViewById(R.id.shInp);
        this.shInpView.setText(proEditState.getDetail());
        this.catInpView = findViewById(R.id.catInp);
        // The input is not focusable, so a tap opens the category chooser through activityListener
        // instead of the soft keyboard.
        catInpView.setFocusable(false);
        catInpView.setFocusableInTouchMode(false);
        this.catInpView.setOnClickListener(activityListener);
        // The category id and name are kept in inherited fields as well as in the state;
        // saveItemEditState writes these fields back into the state.
        this.catId = proEditState.getCats();
        this.catName = proEditState.getCatsName();
        if (!Utils.isNullOrEmpty(catName)) {
        	this.catInpView.setText(catName);
        }
        this.priceInpHeaderView = findViewById(R.id.priceInpHeader);
        this.priceInpView = findViewById(R.id.priceInp);
        this.auctionInpWrapView = findViewById(R.id.auctionInpWrap);
        this.auctionStepPriceInpBoxView = findViewById(R.id.auctionStepPriceInpBox);
        this.auctionStepPriceInpView = findViewById(R.id.auctionStepPriceInp);
        this.auctionBeginsDateInpPickerView = findViewById(R.id.auctionBeginsDateInpPicker);
        // Both auction times are reset to the current time on every onCreate, overwriting any time
        // already stored in the state. This seed is not zero-padded: 9 hours 5 minutes becomes
        // "9:5", while the listeners below store "09:05".
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String time = hour + ":" + minute;
        proEditState.setAuctionBeginsTime(time);
        proEditState.setAuctionEndsTime(time);
        this.auctionBeginsTimeInpPickerView = findViewById(R.id.auctionBeginsTimeInpPicker);
        // 24-hour mode keeps hourOfDay in 0..23, matching the HH:mm text that is stored.
        this.auctionBeginsTimeInpPickerView.setIs24HourView(true);
        this.auctionBeginsTimeInpPickerView.setCurrentHour(hour);
        this.auctionBeginsTimeInpPickerView.setCurrentMinute(minute);
        this.auctionBeginsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                // Pads each part to two digits. For example, hour 7 and minute 3 give "07:03", and
                // hour 14 and minute 30 give "14:30".
                String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                proEditState.setAuctionBeginsTime(time);
            }
        });
        this.auctionEndsDateInpPickerView = findViewById(R.id.auctionEndsDateInpPicker);
        this.auctionEndsTimeInpPickerView = findViewById(R.id.auctionEndsTimeInpPicker);
        this.auctionEndsTimeInpPickerView.setIs24HourView(true);
        this.auctionEndsTimeInpPickerView.setCurrentHour(hour);
        this.auctionEndsTimeInpPickerView.setCurrentMinute(minute);
        this.auctionEndsTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                // Same padding as the begin time, written to the end-time slot of the state.
                String time = (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute);
                proEditState.setAuctionEndsTime(time);
            }
        });
        this.inventoryInpBoxView = findViewById(R.id.inventoryInpBox);
        this.deliveryInpView = findViewById(R.id.deliveryInp);
        // Delivery fee and inventory are only prefilled here from the state; saveItemEditState
        // does not read them back from these inputs.
        String deliveryFee = proEditState.getDeliveryFee();
        if (!Utils.isNullOrEmpty(deliveryFee)) {
        	this.deliveryInpView.setText(deliveryFee);
        }
        this.inventoryInpView = findViewById(R.id.inventoryInp);
        String inventory = proEditState.getInventory();
        if (!Utils.isNullOrEmpty(inventory)) {
        	this.inventoryInpView.setText(inventory);
        }
        this.priceUnitView = findViewById(R.id.priceUnit);
        this.photoInsertsBoxView = findViewById(R.id.photoInsertsBox);
        this.photoInsertsBoxView.setOnClickListener(activityListener);
        this.videoInsertsBoxView = findViewById(R.id.videoInsertsBox);
        this.videoInsertsBoxView.setOnClickListener(activityListener);
        this.photosInsertedBoxView = findViewById(R.id.photosInsertedBox);
        this.videosInsertedBoxView = findViewById(R.id.videosInsertedBox);
        this.videoItemView = findViewById(R.id.videoItem);
        this.videoItemView.setOnClickListener(activityListener);
        this.baseInfoBoxView = findViewById(R.id.baseInfoBox);
        this.baseInfoBoxView.setOnClickListener(activityListener);
        this.baseInfoChkView = findViewById(R.id.baseInfoChk);
        this.locBoxView = findViewById(R.id.locBox);
        this.locBoxView.setOnClickListener(activityListener);
        this.locSetView = findViewById(R.id.locSet);
        this.locChkView = findViewById(R.id.locChk);
        // A non-empty province id is taken as the sign that a location was chosen. The text and
        // the tick then show it as picked.
        String provinceId = proEditState.getProvinceId();
        if (!Utils.isNullOrEmpty(provinceId)) {
            locSetView.setText(getResources().getString(R.string.community_loc_info_picked));
            locChkView.setImageResource(R.drawable.chk);
        }
        this.itemNewBoxView = findViewById(R.id.itemNewBox);
        this.itemNewIconView = findViewById(R.id.itemNewIcon);
        // The tag mirrors the state only when the state is non-zero. When the state is 0, the tag
        // keeps whatever the layout set.
        if (proEditState.getItemNew() == 0) {
            itemNewIconView.setImageResource(R.drawable.border_unpicked);
        } else {
            itemNewIconView.setImageResource(R.drawable.border_picked);
            itemNewBoxView.setTag("1");
        }
        this.itemNewBoxView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles between ticked and unticked, keeping icon, state and tag in step. The
                // default argument 0 is used when the tag gives no value.
                int itemNew = Utils.toIntValue(view.getTag(), 0);
                if (0 == itemNew)
                {
                    itemNewIconView.setImageResource(R.drawable.border_picked);
                    proEditState.setItemNew(1);
                    view.setTag("1");
                } else
                {
                    itemNewIconView.setImageResource(R.drawable.border_unpicked);
                    proEditState.setItemNew(0);
                    view.setTag("0");
                }
            }
        });
        // Each type button is checked when its tag equals the stored item type. This runs before
        // the change listener is attached, so restoring the selection does not call
        // selectRadioBtn.
        this.itemTypeBoxView = findViewById(R.id.itemTypeBox);
        this.itemTypeSellView = findViewById(R.id.itemTypeSell);
        itemTypeSellView.setButtonDrawable(R.drawable.radio_item);
        String itemType = Utils.toStringValue(this.itemTypeSellView.getTag());
        if (itemType.equals(proEditState.getItemType())) {
        	this.itemTypeSellView.setChecked(true);
        }
        this.itemTypeAuctionView = findViewById(R.id.itemTypeAuction);
        this.itemTypeAuctionView.setButtonDrawable(R.drawable.radio_item);
        itemType = Utils.toStringValue(this.itemTypeAuctionView.getTag());
        if (itemType.equals(proEditState.getItemType())) {
        	this.itemTypeAuctionView.setChecked(true);
        }
        this.itemTypeFreeView = findViewById(R.id.itemTypeFree);
        this.itemTypeFreeView.setButtonDrawable(R.drawable.radio_item);
        itemType = Utils.toStringValue(this.itemTypeFreeView.getTag());
        if (itemType.equals(proEditState.getItemType())) {
        	this.itemTypeFreeView.setChecked(true);
        }
        this.itemTypeBuyView = findViewById(R.id.itemTypeBuy);
        this.itemTypeBuyView.setButtonDrawable(R.drawable.radio_item);
        itemType = Utils.toStringValue(this.itemTypeBuyView.getTag());
        if (itemType.equals(proEditState.getItemType())) {
        	this.itemTypeBuyView.setChecked(true);
        }
        // From here on, every change of the item type goes straight into the state through
        // selectRadioBtn.
        this.itemTypeBoxView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup vradioGroup, int vi)
            {
                selectRadioBtn();
            }
        });
        this.icatsBoxView = findViewById(R.id.icatsBox);
        this.icatsBoxView.setOnClickListener(activityListener);
        this.icatsChkView = findViewById(R.id.icatsChk);
        // The category summary is shown only when the state already holds a category id.
        if (!Utils.isNullOrEmpty(proEditState.getCats())) {
            icatsChkView.setVisibility(View.VISIBLE);
            icatsChkView.setText(proEditState.getCatsName());
        }
        // Local photos are drawn first, after clearing the box. The uploaded ones are then added
        // without clearing. Because listPhotos inserts rows at indexes 0 to rowCnt, the uploaded
        // rows end up above the local ones.
        listPhotos(proEditState.getTotalPhotos(), true);
        listPhotos(proEditState.getProPhotosUploaded(), false);
        // A chosen local video shows its frame as a thumbnail, loaded by Glide from the file path,
        // and its box is made visible.
        MyVideoBean video = proEditState.getVideo();
        if (null != video) {
            String videoPath = null;
            if (null != video) {
                videoPath = video.getPath();
            }
            if (!Utils.isNullOrEmpty(videoPath)) {
                Glide.with(this).load(videoPath).into(videoItemView);
                videosInsertedBoxView.setVisibility(View.VISIBLE);
            }
        }
        // Receives the EditItemWS result that PullThread posts, and fills the form on success.
        // Otherwise it checks, in order: a login flag (opens LoginActivity with a fixed tip), a
        // 404 text, then a 500 text. It returns after the first match and falls back to a
        // connection message. Any exception thrown here ends in the data-not-loaded toast.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.dismiss();
                    int resultCode = msg.what;
                    Bundle data = msg.getData();
                    if (LesConst.YES == resultCode) {
                        displayBizInfo(data);
                        displayProductInfo(data);
                    } else {
                        String strLoggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(strLoggedIn)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("tip", "\u8bf7\u5148\u767b\u5f55\u4f60\u7684\u5e10\u6237");
                            Intent intent = new Intent(AddItemActivity.this, LoginActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            return;
                        }
                        String error404 = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(error404)) {
                            Toast.makeText(AddItemActivity.this, error404, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String error500 = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(error500)) {
                            Toast.makeText(AddItemActivity.this, error500, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(AddItemActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The item loads in the background while the loading dialog below covers the form;
        // respHandler dismisses that dialog.
        new PullThread().start();
        loadingDialog = createLoadingDialog(context,
        		getResources().getString(R.string.data_loading));
        loadingDialog.show();
        // Handles the SubmitItemWS reply. The save button is re-enabled first, so a failed post
        // can be retried. On success the returned id is required, and an empty id counts as a
        // failure.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
            	try {
	                if (null != loadingDialog) {
	                    loadingDialog.cancel();
	                }
	                saveBtnView.setEnabled(true);
	                int resultCode = msg.what;
	                Bundle data = msg.getData();
                    if (LesConst.YES == resultCode) {
                        proIdNew = data.getString(LesConst.DATA_INSERTED);
                        isAdderBizMember = data.getString("isAdderBizMember");
                        isAdderBizMembershipExpired = data.getString("isAdderBizMembershipExpired");
                        isShop = data.getString("isShop");
                        isShopExpired = data.getString("isShopExpired");
                        if (Utils.isNullOrEmpty(proIdNew)) {
                        	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        } else {
                            // The shared state is marked as posted and is now also referenced as
                            // communityItemEditStateSaved. The upload steps and goToAddedPage read
                            // that reference and finally clear it.
                            proEditState.setProId(proIdNew);
                            proEditState.setAddPro(LesConst.YES);
                            communityItemEditStateSaved = proEditState;
                            Toast.makeText(AddItemActivity.this, getResources().getString(R.string.BASE_INFO_POSTED), Toast.LENGTH_SHORT).show();
                            int photoCount = proEditState.getTotalPhotos().size();
                            MyVideoBean video = proEditState.getVideo();
                            // With neither photos nor video, the flow ends at once. With photos,
                            // the photo upload runs first and uploadPhotosHandler starts the video
                            // afterwards. With only a video, the video upload starts here.
                            if ((photoCount == 0 && video == null)) {
                                goToAddedPage();
                            } else {
                                if (communityItemEditStateSaved.getPhotoCount() > 0) {
                                    uploadPhotos();
                                } else if (null != communityItemEditStateSaved.getVideo()) {
                                    uploadVideoRunnable();
                                }
                            }
                        }
                    } else {
                        // A login flag means the session is no longer valid. In that case the
                        // inherited popupLoginWindow is used instead of the plain failure toast.
                        String strLoggedIn = data.getString(LesConst.LOGGED_IN);
                        if (!Utils.isNullOrEmpty(strLoggedIn)) {
                            popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
                            return;
                        } else {
                        	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        }
                    }
            	} catch (Exception e) {
            		Toast.makeText(AddItemActivity.this, getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
            	}
            }
        };
        // Receives the category tree from pullCats. The raw JSON is kept in catInfoSet, so later
        // taps on the category input reuse it instead of calling the server again.
        catsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
            	try {
	                if (null != loadingDialog && loadingDialog.isShowing()) {
	                    loadingDialog.dismiss();
	                }
	                int resultCode = msg.what;
	                Bundle data = msg.getData();
	                if (LesConst.YES == resultCode) {
	                    catInfoSet = data.getString(LesConst.ALL_CATEGORIES);
	                    parseCatsData(catInfoSet, catId);
	                } else {
	                	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
	                }
            	} catch (Exception e) {
            		Toast.makeText(AddItemActivity.this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
            	}
            }
        };
        // Receives the UpdateItemWS reply for the photo batch. uploadingCount counts batches in
        // flight; uploadPhotos sets it to 1, so one success brings it to 0. At 0 the flow moves on
        // to the video if one is attached, otherwise to the added page. On success the count is
        // floored at 0.
        uploadPhotosHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (null != loadingDialog) {
                        loadingDialog.cancel();
                    }
                    int resultCode = msg.what;
                    if (LesConst.YES == resultCode) {
                        int uploadingCount = communityItemEditStateSaved.getUploadingCount() - 1;
                        if (uploadingCount < 0) {
                            uploadingCount = 0;
                        }
                        communityItemEditStateSaved.setUploadingCount(uploadingCount);
                        if (0 >= uploadingCount) {
                            Toast.makeText(AddItemActivity.this, getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();
                            if (null != communityItemEditStateSaved.getVideo()) {
                                uploadVideoRunnable();
                            } else {
                                goToAddedPage();
                            }
                        }
                    } else {
                    	// On failure the count is decremented without the floor. Neither the video
                    	// upload nor goToAddedPage is started from this branch.
                    	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                        int uploadingCount = communityItemEditStateSaved.getUploadingCount() - 1;
                        communityItemEditStateSaved.setUploadingCount(uploadingCount);
                        if (0 >= uploadingCount) {
                            if (null != loadingDialog) {
                                loadingDialog.cancel();
                            }
                        }
                    }
                } catch (Exception e) {
                	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    int uploadingCount = communityItemEditStateSaved.getUploadingCount() - 1;
                    communityItemEditStateSaved.setUploadingCount(uploadingCount);
                    if (0 >= uploadingCount) {
                        if (null != loadingDialog) {
                            loadingDialog.cancel();
                        }
                    }
                }
            }
        };
        // The item itself is already saved when the video step runs. Success, failure and
        // exceptions therefore all end on the added page; only the toast differs.
        uploadVideoHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int resultCode = msg.what;
                    if (LesConst.YES == resultCode) {
                        Toast.makeText(AddItemActivity.this, getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT).show();
                        goToAddedPage();
                    } else {
                        Toast.makeText(AddItemActivity.this, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                        goToAddedPage();
                    }
                } catch (Exception e) {
                    Toast.makeText(AddItemActivity.this, getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    goToAddedPage();
                }
            }
        };
        // Receives the progress replies that uploadProgress sends; schedule() is what polls for
        // them. The JSON is parsed only while a loading dialog exists and a progress_obj string is
        // present.
        uploadProgressHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int resultCode = msg.what;
                    if (LesConst.YES == resultCode) {
                        Bundle data = msg.getData();
                        String rspObj = data.getString("progress_obj");
                        JSONObject jsonObj = null;
                        if (null != loadingDialog) {
                            if (null != rspObj) {
                                jsonObj = new JSONObject(rspObj);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Starts the photo step only when no upload is in flight (count 0) and the item was posted
     * (addPro is YES). This prevents a second batch for the same submit. All photos go in one
     * request, so the in-flight count becomes 1. With no photos, the saved state is cleared
     * instead.
     */
    private void uploadPhotos() {
        if (null != communityItemEditStateSaved && 0 == communityItemEditStateSaved.getUploadingCount()) {
            if (LesConst.YES == communityItemEditStateSaved.getAddPro()) {
                int uploadingCount = 0;
                if (communityItemEditStateSaved.getPhotoCount() > 0) {
                    uploadPhotosRunnable(communityItemEditStateSaved.getProId(), communityItemEditStateSaved.getDetail());
                    uploadingCount = 1;
                    // The uploading dialog is skipped when the state records that it was already
                    // shown.
                    if (!communityItemEditStateSaved.isPicUploadingDialogShowed()) {
                        loadingDialog = createLoadingDialog(context, getResources().getString(R.string.PIC_UPLOADING));
                        loadingDialog.show();
                    }
                } else {
                    communityItemEditStateSaved.clear();
                }
                communityItemEditStateSaved.setUploadingCount(uploadingCount);
            }
        }
    }

    /**
     * Runs the upload on a new thread with its own Looper, because uploadPhotos may show a Toast,
     * which needs a Looper on the calling thread. On its normal path, uploadPhotos requests
     * quitSafely so that loop() can return.
     */
    protected void uploadPhotosRunnable(String shId, String detail) {
        try {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    uploadPhotos(shId, detail);
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes every queued photo path to one PhotoUploadTask, followed by a trailing "0" that
     * doInBackground skips as a non-path argument. Only counts from 1 to 9 start a task. For
     * example, 4 photos call execute(p0, p1, p2, p3, "0"), while 0 or 10 photos start nothing.
     */
    private void uploadPhotos(String proId, String detail) {
        try {
            PhotoUploadTask photoUploadTask = new PhotoUploadTask();
            photoUploadTask.setProId(proId);
            photoUploadTask.setDetail(detail);
            final int photoCount = AddItemActivity.communityItemEditStateSaved.getTotalPhotos().size();
            if (1 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0), "0");
            } else if (2 == photoCount) {
                photoUploadTask.execute(
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1), "0");
            } else if (3 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(2), "0");
            } else if (4 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(2),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(3), "0");
            } else if (5 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(2),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(3),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(4), "0");
            } else if (6 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(2),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(3),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(4),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(5), "0");
            } else if (7 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(2),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(3),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(4),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(5),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(6), "0");
            } else if (8 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(2),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(3),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(4),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(5),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(6),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(7), "0");
            } else if (9 == photoCount) {
                photoUploadTask.execute(AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(0),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(1),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(2),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(3),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(4),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(5),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(6),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(7),
                        AddItemActivity.communityItemEditStateSaved.getTotalPhotos().get(8), "0");
            }
            // Lets the Looper.loop in uploadPhotosRunnable return once the messages already queued
            // on this thread have run.
            Looper.myLooper().quitSafely();
        } catch (Exception e) {
            // A failure to start the task counts as one finished batch. When the in-flight count
            // reaches 0 and a loading dialog exists, the dialog closes and the saved draft state
            // is cleared.
            Toast.makeText(AddItemActivity.this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
            int uploadingCount = AddItemActivity.communityItemEditStateSaved.getUploadingCount() - 1;
            AddItemActivity.communityItemEditStateSaved.setUploadingCount(uploadingCount);
            if (0 >= uploadingCount) {
                if (null != AddItemActivity.this.loadingDialog) {
                    AddItemActivity.this.loadingDialog.cancel();
                    AddItemActivity.communityItemEditStateSaved.clear();
                }
            }
        }
    }

    /**
     * Uploads the photo files in the background and, on success, hands the returned photo ids to
     * updateProPhotos. shId and detail are set before execute, so that follow-up call knows which
     * item to update.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet = new ArrayList<>();
        private String shId = null;
        private String detail = null;

        public void setProId(String proId) {
            this.shId = proId;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        @Override
        protected void onPreExecute() {
            return;
        }

        @Override
        protected String doInBackground(String... params) {
            // Each argument except the last is treated as a path. Any path that is not an existing
            // regular file is dropped without notice, so the request can carry fewer files than
            // were queued.
            List<File> files = new ArrayList<>();
            // the last parameter is not a file path
            for (int j = 0; j < params.length - 1; j++) {
                String fileTmp = params[j];
                File tmpFile = new File(fileTmp);
                if (tmpFile.isFile()) {
                    files.add(tmpFile);
                }
            }
            // The item id and the logged-in user go as form fields. MessageHelper fills resultSet
            // with values from the reply and returns a status string.
            Map<String, String> getParams = new HashMap<>();
            getParams.put("pro_id", shId);
            addLoggedUser(getParams);
            MessageHelper conn = new MessageHelper(AddItemActivity.this);
            String rspStr = conn.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/community/uploaditemphotos", files, getParams, resultSet);
            return rspStr;
        }

        @Override
        protected void onPostExecute(String rspStr) {
            // "0" is the success status. The first result entry, or null when there is none, is
            // sent to updateProPhotos as the photo ids. Any other status counts down the batch; at
            // 0, with a dialog present, it closes the dialog and clears the saved draft.
            if ("0".equals(rspStr)) {
                String url = null;
                if (resultSet.size() > 0) {
                    url = resultSet.get(0);
                }
                updateProPhotos(shId, detail, url);
            } else {
                Toast.makeText(AddItemActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                int uploadingCount = communityItemEditStateSaved.getUploadingCount() - 1;
                communityItemEditStateSaved.setUploadingCount(uploadingCount);
                if (0 >= uploadingCount) {
                    if (null != loadingDialog) {
                        loadingDialog.cancel();
                        communityItemEditStateSaved.clear();
                    }
                }
            }
        }
    }

    /**
     * Attaches the uploaded photos and the detail text to the item through UpdateItemWS on a
     * worker thread. It then posts the wrapped reply to uploadPhotosHandler, which runs the next
     * step.
     */
    private void updateProPhotos(final String proId, final String detail, final String proPhotoIds) {
        try {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    UpdateItemWS updateItemWS = new UpdateItemWS();
                    String rspData = updateItemWS.request(context, proId, detail, proPhotoIds);
                    Message msg = new Message();
                    MsgWrapper.wrap(rspData, msg);
                    uploadPhotosHandler.sendMessage(msg);
                    // quitSafely is requested before loop(), so loop() handles only what is
                    // already queued and then returns, letting the thread end.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayBizInfo(Bundle data) {
        String isShopRaw = null;
        String isShopExpiredRaw = null;
        String userNameVerifiedRaw = null;
        String prosCountRaw = data.getString("prosCount");
        int prosCount = Utils.toIntValue(prosCountRaw);
        String prosFreeCountRaw = data.getString("prosFreeCount");
        int prosFreeCount = Utils.toIntValue(prosFreeCountRaw);
        isShopRaw = data.getString("isShop");
        int isShop = Utils.toIntValue(isShopRaw);
        isShopExpiredRaw = data.getString("isShopExpired");
        int isShopExpired = Utils.toIntValue(isShopExpiredRaw);
        userNameVerifiedRaw = data.getString("userNameVerified");
        int userNameVerified = Utils.toIntValue(userNameVerifiedRaw);
    }

    /**
     * Fills the form from the server copy only when the shared state has no item id yet, so a
     * draft already in progress is not overwritten. org.json getString throws on a missing key, so
     * one absent field skips every later field of pro_info. The photos block has its own try and
     * still runs.
     */
    private void displayProductInfo(Bundle data) {
        if (!Utils.isNullOrEmpty(proEditState.getProId())) {
            return;
        }
        String proInfo = data.getString("pro_info");
        if (!Utils.isNullOrEmpty(proInfo)) {
            try {
                JSONObject infoObj = new JSONObject(proInfo);
                // The id is stored first, so a later load into the same state returns at the check
                // above.
                String id = infoObj.getString("id");
                proEditState.setProId(id);
                String title = infoObj.getString("name");
                proEditState.setTitle(title);
                titleInpView.setText(title);
                String detail = infoObj.getString("desc");
                proEditState.setDetail(detail);
                shInpView.setText(detail);
                String tags = infoObj.getString("tags");
                proEditState.setTags(tags);
                tagInpView.setText(tags);
                String itemType = infoObj.getString("item_type");
                proEditState.setItemType(itemType);
                String catId = infoObj.getString("cat_id");
                String countryId = infoObj.getString("country_id");
                String provinceId = infoObj.getString("prov_id");
                String cityId = infoObj.getString("city_id");
                String countyId = infoObj.getString("county_id");
                String address = infoObj.getString("address1");
                String neighborhoodIds = infoObj.getString("neighborhood_ids");
                String cat = infoObj.getString("cat");
                String videoUrl = infoObj.getString("video_url");
                // The category is applied only when cat_id is non-empty. The summary, the input,
                // the state and the inherited fields all receive the name.
                if (!Utils.isNullOrEmpty(catId)) {
                    icatsChkView.setVisibility(View.VISIBLE);
                    icatsChkView.setText(cat);
                    this.catInpView.setText(cat);
                    proEditState.setCats(catId);
                    proEditState.setCatsName(cat);
                    this.catId = catId;
                    this.catName = cat;
                }
                // Location fields are stored only when prov_id is non-empty, matching the check
                // onCreate uses to show the location as picked.
                if (!Utils.isNullOrEmpty(provinceId)) {
                    locSetView.setText(getResources().getString(R.string.community_loc_info_picked));
                    locChkView.setImageResource(R.drawable.chk);
                    proEditState.setCountryId(countryId);
                    proEditState.setProvinceId(provinceId);
                    proEditState.setCityId(cityId);
                    proEditState.setCountyId(countyId);
                    proEditState.setAddress(address);
                    proEditState.setNeighbor(neighborhoodIds);
                }
                // A stored video URL shows its thumbnail through Glide. The local video object in
                // the state is left untouched.
                if (!Utils.isNullOrEmpty(videoUrl)) {
                    proEditState.setVideoUrl(videoUrl);
                    Glide.with(this).load(videoUrl).into(videoItemView);
                    videosInsertedBoxView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
        // Each photo URL is prefixed with WEBSITE_ROOT, and the list replaces the uploaded-photo
        // list in the state. It is drawn with clear set to true, which removes the rows drawn in
        // onCreate.
        String proPhotos = data.getString("pro_photos");
        if (!Utils.isNullOrEmpty(proPhotos)) {
            try {
                JSONArray photosArr = new JSONArray(proPhotos);
                List<String> photos = new ArrayList<>();
                for (int i = 0, n = photosArr.length(); i < n; i++) {
                    JSONObject photoObj = photosArr.getJSONObject(i);
                    String url = photoObj.getString("url");
                    url = LesConst.WEBSITE_ROOT + url;
                    photos.add(url);
                }
                proEditState.setProPhotosUploaded(photos);
                listPhotos(photos, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asks the user to open a membership. Cancel closes this screen; confirm opens
     * OpenMembershipActivity and also closes this one. The dialog is built once, but its text and
     * listeners are set again on each call. The newly inflated view is used only the first time.
     */
    private void popupMemberComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vw = inflater.inflate(R.layout.confirm_dialog_cc, null);
        if (null == memnerComfirmDialogView) {
            memnerComfirmDialogView = new CommonDialog(context, vw);
        }
        TextView tipText = memnerComfirmDialogView.findViewById(R.id.tipText);
        String msg = getResources().getString(R.string.biz_size_tip);
        tipText.setText(msg);
        TextView actCancel = memnerComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                memnerComfirmDialogView.cancel();
                AddItemActivity.this.finish();
            }
        });
        TextView actConfirm = memnerComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                memnerComfirmDialogView.cancel();
                Intent intent = new Intent(AddItemActivity.this, OpenMembershipActivity.class);
                startActivity(intent);
                finish();
            }
        });
        memnerComfirmDialogView.show();
    }

    /**
     * Draws photos in rows of three. For 7 photos, rowCnt is 2 and remainder is 1, giving two
     * three-square rows and one single-square row; 5 photos give one full row and one two-square
     * row. Each square's tag is "url,index" for http paths and the Integer index for local files.
     * The gallery screen receives that tag as picTag.
     */
    private void listPhotos(List<String> photos, boolean clear) {
        if (clear) {
            photosInsertedBoxView.removeAllViews();
        }
        if (null != photos && photos.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            int rowCnt = photos.size() / 3;
            int remainder = photos.size() % 3;
            for (int i = 0; i < rowCnt; i++) {
                View vw = inflater.inflate(R.layout.row_3squares_box, null);
                ImageView itemPhotoView = null;
                // j walks the three indexes of row i, and j % 3 picks the slot. For example,
                // indexes 3, 4 and 5 land in squares 1, 2 and 3 of the second row.
                for (int j = i * 3; j < (i + 1) * 3 && j < photos.size(); j++) {
                    if (j % 3 == 0) {
                        itemPhotoView = vw.findViewById(R.id.itemPhoto1);
                    } else if (j % 3 == 1) {
                        itemPhotoView = vw.findViewById(R.id.itemPhoto2);
                    } else if (j % 3 == 2) {
                        itemPhotoView = vw.findViewById(R.id.itemPhoto3);
                    }
                    String photoPath = photos.get(j);
                    // Remote images are loaded through the inherited loadImage; local ones are
                    // decoded from disk with Utils.decodeFile.
                    if (photoPath.startsWith("http")) {
                        loadImage(itemPhotoView, photoPath);
                        itemPhotoView.setTag(photoPath + "," + j);
                    } else {
                        itemPhotoView.setImageBitmap(Utils.decodeFile(photoPath));
                        itemPhotoView.setTag(j);
                    }
                    itemPhotoView.setOnClickListener(activityListener);
                }
                // Rows are inserted at index i rather than appended, so with clear set to false
                // they go in front of the rows already present.
                photosInsertedBoxView.addView(vw, i);
            }
            View vw = null;
            // The leftover row is inserted right after this call's full rows, at index rowCnt.
            if (1 == remainder) {
                vw = inflater.inflate(R.layout.row_1squares_box, null);
                ImageView itemPhotoView = vw.findViewById(R.id.itemPhoto1);
                int index = photos.size() - 1;
                String photoPath = photos.get(index);
                if (photoPath.startsWith("http")) {
                    loadImage(itemPhotoView, photoPath);
                    itemPhotoView.setTag(photoPath + "," + index);
                } else {
                    itemPhotoView.setImageBitmap(Utils.decodeFile(photoPath));
                    itemPhotoView.setTag(index);
                }
                itemPhotoView.setOnClickListener(activityListener);
                photosInsertedBoxView.addView(vw, rowCnt);
            } else if (2 == remainder) {
                vw = inflater.inflate(R.layout.row_2squares_box, null);
                {
                    // The last two photos go in order: index size - 2 in the first square and size
                    // - 1 in the second.
                    int index = photos.size() - 2;
                    String photoPath = photos.get(index);
                    ImageView itemPhotoView = vw.findViewById(R.id.itemPhoto1);
                    if (photoPath.startsWith("http")) {
                        loadImage(itemPhotoView, photoPath);
                        itemPhotoView.setTag(photoPath + "," + index);
                    } else {
                        itemPhotoView.setImageBitmap(Utils.decodeFile(photoPath));
                        itemPhotoView.setTag(index);
                    }
                    itemPhotoView.setOnClickListener(activityListener);
                }
                {
                    int index = photos.size() - 1;
                    String photoPath = photos.get(index);
                    ImageView itemPhotoView = vw.findViewById(R.id.itemPhoto2);
                    if (photoPath.startsWith("http")) {
                        loadImage(itemPhotoView, photoPath);
                        itemPhotoView.setTag(photoPath + "," + index);
                    } else {
                        itemPhotoView.setImageBitmap(Utils.decodeFile(photoPath));
                        itemPhotoView.setTag(index);
                    }
                    itemPhotoView.setOnClickListener(activityListener);
                }
                photosInsertedBoxView.addView(vw, rowCnt);
            }
        }
    }

    /**
     * Writes the chosen category name into the input only when saveCat accepted a non-empty id.
     */
    @Override
    protected void setCatsData() {
        if (saveCat()) {
            catInpView.setText(catName);
        }
    }

    /**
     * Returns false and shows a prompt when no category id is set. Otherwise it copies the id and
     * name into the shared state.
     */
    private boolean saveCat() {
        if (Utils.isNullOrEmpty(catId)) {
            Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            catInpView.requestFocus();
            return false;
        }
        proEditState.setCats(catId);
        proEditState.setCatsName(catName);
        return true;
    }

    /**
     * One listener serves the form and its dialogs, dispatched by view id. Branches that open
     * another screen first call saveItemEditState. The shared state therefore holds the typed text
     * when that screen, or a new instance of this one, reads it.
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                saveItemEditState();
                back();
            } else if (R.id.reloadBtn == view.getId()) {
                saveItemEditState();
                reloadPage();
            } else if (R.id.catInp == view.getId()) {
                // The category list is fetched once. After catsHandler has cached it, taps only
                // rebuild the chooser from catInfoSet.
                if (Utils.isNullOrEmpty(catInfoSet)) {
                    pullCats();
                } else {
                    parseCatsData(catInfoSet, catId);
                }
            } else if (R.id.closePopupInnerWrapper == view.getId()) {
                catsBoxDialogView.cancel();
            } else if (R.id.photoInsertsBox == view.getId()) {
                popupInsertPicDialog();
            } else if (R.id.pic == view.getId()) {
                insertPhotoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(AddItemActivity.this, PhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.camera == view.getId()) {
                insertPhotoDialogView.cancel();
                saveItemEditState();
                // The limit counts both photos queued locally and photos already on the server. At
                // the maximum the camera is not opened.
                int photoCnt = proEditState.getPhotoCount() + proEditState.getProPhotosUploaded().size();
                if (photoCnt < CommunityItemEditState.MAX_PHOTO_COUNT) {
                    takePhoto();
                } else {
                	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.itemPhoto1 == view.getId() || R.id.itemPhoto2 == view.getId() ||
                    R.id.itemPhoto3 == view.getId()) {
                saveItemEditState();
                // listPhotos set this tag, either "url,index" or an index. It is passed together
                // with the item id to the gallery editor.
                String picTag = view.getTag().toString();
                Bundle bundle = new Bundle();
                bundle.putString("picTag", picTag);
                bundle.putString("proId", proId);
                Intent intent = new Intent(AddItemActivity.this, EditItemPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.videoInsertsBox == view.getId()) {
                popupInsertVideoDialog();
            } else if (R.id.albumVideo == view.getId()) {
                insertVideoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(AddItemActivity.this, VideoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.cameraVideo == view.getId()) {
                insertVideoDialogView.cancel();
                saveItemEditState();
                // Only one video is allowed; a camera recording is refused while the state already
                // holds a video.
                MyVideoBean video = proEditState.getVideo();
                if (null == video) {
                    takeVideo();
                } else {
                	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
                }
            } else if (R.id.linkVideo == view.getId()) {
                insertVideoDialogView.cancel();
                saveItemEditState();
                Intent intent = new Intent(AddItemActivity.this, PhotoUploadDirsActivity.class);
                startActivity(intent);
            } else if (R.id.videoItem == view.getId()) {
                saveItemEditState();
                Intent intent = new Intent(AddItemActivity.this, EditItemVideoGalleryActivity.class);
                startActivity(intent);
            } else if (R.id.saveBtn == view.getId()) {
                saveItemEditState();
                // Submission runs only after every check in validatePro passes. validatePro may
                // itself open the category screen or the photo prompt instead.
                if (validatePro()) {
                    submitPro();
                }
            } else if (R.id.baseInfoBox == view.getId()) {
                saveItemEditState();
                Intent intent = new Intent(AddItemActivity.this, ItemBaseInfoSetActivity.class);
                startActivity(intent);
            } else if (R.id.icatsBox == view.getId()) {
                saveItemEditState();
                Intent intent = new Intent(AddItemActivity.this, ItemCatSetActivity.class);
                startActivity(intent);
            } else if (R.id.locBox == view.getId()) {
                saveItemEditState();
                Intent intent = new Intent(AddItemActivity.this, ItemLocSetActivity.class);
                startActivity(intent);
            } else if (R.id.actCancel == view.getId()) {
                submitPro();
                photoComfirmDialogView.cancel();
            } else if (R.id.actConfirm == view.getId()) {
                photoComfirmDialogView.cancel();
                popupInsertPicDialog();
            }
        }
    };

    /**
     * Fetches the category tree on a plain thread and posts the wrapped reply to catsHandler,
     * which updates the views.
     */
    private void pullCats() {
        new Thread() {
            public void run() {
                ShowCategoryNavWS showCategoryNavWS = new ShowCategoryNavWS();
                String rspData = showCategoryNavWS.request(context);
                Message msg = new Message();
                MsgWrapper.wrap(rspData, msg);
                catsHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Builds the picture-source dialog once and reuses it. Its album and camera buttons go through
     * activityListener, and the close area dismisses it directly. A fresh view is inflated on each
     * call, but only the first one is used.
     */
    private void popupInsertPicDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vw = inflater.inflate(R.layout.photo_inserts_box, null);
        if (null == insertPhotoDialogView) {
            insertPhotoDialogView = new CommonDialog(context, vw);
            TextView dialogBtnView = vw.findViewById(R.id.pic);
            dialogBtnView.setOnClickListener(activityListener);
            dialogBtnView = vw.findViewById(R.id.camera);
            dialogBtnView.setOnClickListener(activityListener);
            LinearLayout dialogCloseBtnView = vw.findViewById(R.id.closePopupInnerWrapper);
            dialogCloseBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    insertPhotoDialogView.dismiss();
                }
            });
        }
        insertPhotoDialogView.show();
    }

    /**
     * Same pattern as the picture dialog, with album, camera and link buttons for video.
     */
    private void popupInsertVideoDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vw = inflater.inflate(R.layout.video_inserts_box, null);
        if (null == insertVideoDialogView) {
            insertVideoDialogView = new CommonDialog(context, vw);
            TextView dialogBtnView = vw.findViewById(R.id.albumVideo);
            dialogBtnView.setOnClickListener(activityListener);
            dialogBtnView = vw.findViewById(R.id.cameraVideo);
            dialogBtnView.setOnClickListener(activityListener);
            dialogBtnView = vw.findViewById(R.id.linkVideo);
            dialogBtnView.setOnClickListener(activityListener);
            LinearLayout dialogCloseBtnView = vw.findViewById(R.id.closePopupInnerWrapper);
            dialogCloseBtnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    insertVideoDialogView.dismiss();
                }
            });
        }
        insertVideoDialogView.show();
    }

    /**
     * Handles only the camera photo request. The camera's bitmap from the "data" extra is
     * compressed to JPEG at quality 100 and written to currentPhotoPath. The path is then queued
     * in proPhotos and all photos are redrawn. A cancelled capture deletes that file path instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_REQUEST) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle extras = data.getExtras();
                    myBitmap = (Bitmap) extras.get("data");
                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOS);
                    mContent = byteArrayOS.toByteArray();
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
                    try {
                        out.write(mContent);
                    } finally {
                        out.close();
                    }
                    proEditState.getProPhotos().add(currentPhotoPath);
                    listPhotos(proEditState.getTotalPhotos(), true);
                    listPhotos(proEditState.getProPhotosUploaded(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                PictureUtil.deleteTempFile(currentPhotoPath);
            }
        }
    }


    /**
     * Opens the system camera only when the camera and storage-write permissions are both granted.
     * Otherwise it requests them with code 0 and no capture starts, so the user has to tap again.
     * createImageFile runs after either branch, so the target path is set before any result
     * arrives.
     */
    private void takePhoto() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        try {
            createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected File createImageFile() throws IOException {
        // The file name comes from a timestamp to the second, so two captures within the same
        // second get the same path.
        String imageFileName = "photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File image = new File(PictureUtil.getAlbumDir(), imageFileName);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Recording uses VideoCameraActivity and additionally needs read-storage permission. As in
     * takePhoto, a missing permission only triggers the request.
     */
    private void takeVideo() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(AddItemActivity.this, VideoCameraActivity.class);
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Warns that the item has no photos or video. Both buttons go to activityListener: the cancel
     * id submits anyway, and the confirm id opens the picture dialog.
     */
    private void popupPhotoComfirmDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vw = inflater.inflate(R.layout.confirm_dialog_cc, null);
        if (null == photoComfirmDialogView) {
            photoComfirmDialogView = new CommonDialog(context, vw);
        }
        TextView tipText = photoComfirmDialogView.findViewById(R.id.tipText);
        tipText.setText(R.string.community_photos_empty_tip);
        TextView actCancel = photoComfirmDialogView.findViewById(R.id.actCancel);
        actCancel.setText(R.string.continue_submit);
        actCancel.setOnClickListener(activityListener);
        TextView actConfirm = photoComfirmDialogView.findViewById(R.id.actConfirm);
        actConfirm.setText(R.string.add_item_photos);
        actConfirm.setOnClickListener(activityListener);
        photoComfirmDialogView.show();
    }

    /**
     * Checks run in this order and stop at the first failure: title present and at most 200
     * characters; at most 3 tags and 30 characters; detail at most 2000 characters; a category; at
     * least one photo or a video. A failed check shows a toast and focuses the field. The category
     * check instead opens ItemCatSetActivity, and the media check shows a prompt that can still
     * submit.
     */
    private boolean validatePro() {
        String title = titleInpView.getText().toString().trim();
        if (Utils.isNullOrEmpty(title)) {
        	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
            titleInpView.requestFocus();
            return false;
        } else {
            if (title.length() > 200) {
            	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.V000013) +
                        200 + getResources().getString(R.string.V000014), Toast.LENGTH_SHORT).show();
                titleInpView.requestFocus();
                return false;
            }
        }
        String tags = tagInpView.getText().toString().trim();
        // Full-width and ASCII commas become spaces before splitting on single spaces, so empty
        // pieces count. "a, b" becomes "a  b" and splits into 3 pieces; "a, b, c" gives 5 pieces
        // and is rejected. An empty field splits into one empty piece and passes.
        String[] tagArray = (tags.replace("\uff0c", " ")).replace(",", " ").split(" ");
        if (tagArray.length > 3) {
        	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.V000015) +
                    3 + getResources().getString(R.string.V000016), Toast.LENGTH_SHORT).show();
            tagInpView.requestFocus();
            return false;
        } else {
            if (tags.length() > 30) {
            	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.V000017), Toast.LENGTH_SHORT).show();
                tagInpView.requestFocus();
                return false;
            }
        }
        String sh = this.shInpView.getText().toString().trim();
        if (sh.length() > 2000) {
        	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.V000018) +
                    2000 + getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
            this.shInpView.requestFocus();
            return false;
        }
        String cityId = proEditState.getCityId();
        String catId = proEditState.getCats();
        if (Utils.isNullOrEmpty(catId)) {
        	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            saveItemEditState();
            startActivity(new Intent(this, ItemCatSetActivity.class));
            return false;
        }
        // Photos queued locally and photos already uploaded both count toward the media check.
        int photoCnt = proEditState.getTotalPhotos().size() + proEditState.getProPhotosUploaded().size();
        String itemType = proEditState.getItemType();
        if (0 == photoCnt && null == proEditState.getVideo()) {
            popupPhotoComfirmDialog();
            return false;
        }
        return true;
    }

    /**
     * Disables save until postHandler re-enables it, and reads all values on the main thread into
     * locals that the worker thread captures. The SubmitItemWS reply is posted to postHandler.
     * Title, detail and tags come straight from the inputs. Every other field, including the
     * auction times set by the pickers, comes from the shared state.
     */
    private void submitPro() {
        saveBtnView.setEnabled(false);
        String bizId = proEditState.getBizId();
        String proId = proEditState.getProId();
        String cat = proEditState.getCats();
        String title = titleInpView.getText().toString().trim();
        String sh = shInpView.getText().toString().trim();
        String tags = tagInpView.getText().toString().trim();
        String price = proEditState.getPrices();
        String auctionStepPrice = proEditState.getAuctionStepPrice();
        String auctionBeginsDate = proEditState.getAuctionBeginsDate();
        String auctionBeginsTime = proEditState.getAuctionBeginsTime();
        String auctionEndsDate = proEditState.getAuctionEndsDate();
        String auctionEndsTime = proEditState.getAuctionEndsTime();
        String countryId = proEditState.getCountryId();
        String provinceId = proEditState.getProvinceId();
        String cityId = proEditState.getCityId();
        String countyId = proEditState.getCountyId();
        String address = proEditState.getAddress();
        String neighborhoodIds = proEditState.getNeighbor();
        String exchangeCat = proEditState.getExchangeCat();
        String exchangeDesc = proEditState.getExchangeDesc();
        String tradeReasonDesc = proEditState.getTradeReasonDesc();
        String recommendDesc = proEditState.getRecommendDesc();
        String deliveryFee = proEditState.getDeliveryFee();
        String inventory = proEditState.getInventory();
        String itemType = proEditState.getItemType();
        int itemNew = proEditState.getItemNew();
        String circleId = proEditState.getCircleId();
        String initialPrice = proEditState.getPriceOri();
        String newPercentage = proEditState.getNewPercentage();
        try {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    SubmitItemWS submitItemWS = new SubmitItemWS();
                    String rspData = submitItemWS.request(context, bizId, circleId, proId, cat, title, sh, tags, price,
                            initialPrice, newPercentage, countryId, provinceId, cityId, countyId, address, neighborhoodIds,
                            exchangeCat, exchangeDesc, tradeReasonDesc, recommendDesc, deliveryFee, inventory, itemType, itemNew,
                            auctionStepPrice, auctionBeginsDate, auctionBeginsTime, auctionEndsDate, auctionEndsTime);
                    Message msg = new Message();
                    MsgWrapper.wrap(rspData, msg);
                    postHandler.sendMessage(msg);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loading dialog is shown after the thread starts; postHandler cancels it at the start
        // of its handling.
        loadingDialog = createLoadingDialog(context,
                getResources().getString(R.string.BASE_DATA_SAVING));
        loadingDialog.show();
    }

    /**
     * Runs on PullThread. The reply for the current proId is wrapped into msg; if the request
     * throws, msg is sent as it was constructed.
     */
    private void pullData(Message msg) {
        EditItemWS editItemWS = null;
        try {
            editItemWS = new EditItemWS();
            String rspData = editItemWS.request(context, proId);
            MsgWrapper.wrap(rspData, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new instance of this activity without extras and without finishing this one. The
     * new instance rebuilds itself from the shared state, which the reload branch saves just
     * before this call.
     */
    @Override
    protected void reloadPage() {
        Intent intent = new Intent(this, AddItemActivity.class);
        startActivity(intent);
    }

    /**
     * Final step of every completed save. It closes the dialog, clears the saved draft state, and
     * opens ItemAddedActivity with the new id and the account flags from the submit reply.
     */
    private void goToAddedPage() {
        if (null != loadingDialog) {
            loadingDialog.cancel();
        }
        communityItemEditStateSaved.clear();
        Bundle bundle = new Bundle();
        bundle.putString("pro_id", proIdNew);
        bundle.putString("isAdderBizMember", isAdderBizMember);
        bundle.putString("isAdderBizMembershipExpired", isAdderBizMembershipExpired);
        bundle.putString("isShop", isShop);
        bundle.putString("isShopExpired", isShopExpired);
        Intent intent = new Intent(this, ItemAddedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Called after the video file upload succeeds. It closes the dialog, then records the returned
     * URL on the item.
     */
    private void uploaded(String url) {
        try {
            loadingDialog.cancel();
            updateProVideo(url);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.saving_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the video URL for the posted item's id through UpdateItemVideoWS. The reply goes to
     * uploadVideoHandler, which ends on the added page.
     */
    private void updateProVideo(final String videoUrl) {
        try {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    UpdateItemVideoWS updateItemVideoWS = new UpdateItemVideoWS();
                    String rspData = updateItemVideoWS.request(context, proEditState.getProId(), videoUrl);
                    Message msg = new Message();
                    MsgWrapper.wrap(rspData, msg);
                    uploadVideoHandler.sendMessage(msg);
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses a video whose duration exceeds 30000; for example, 45000 shows the too-long toast
     * and returns without uploading or leaving the screen. Otherwise uploadVideo runs on a new
     * thread with its own Looper, which it needs because it creates a dialog and may show a toast
     * there.
     */
    protected void uploadVideoRunnable() {
        MyVideoBean video = proEditState.getVideo();
        int duration = 30000;
        long length = video.getDuration();
        if (duration < length) {
            Toast.makeText(this, getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    uploadVideo();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the video-uploading dialog and starts VideoUploadTask with the video path plus a
     * trailing "0" that the task skips. Without a video in the state, no task starts.
     */
    private void uploadVideo() {
        try {
            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.VIDEO_UPLOADING));
            loadingDialog.show();
            VideoUploadTask task = new VideoUploadTask();
            MyVideoBean video = proEditState.getVideo();
            if (null != video) {
                task.execute(video.getPath(), "0");
            }
        } catch (Exception e) {
            Toast.makeText(AddItemActivity.this, getResources().getString(R.string.UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
            loadingDialog.cancel();
        }
    }

    /**
     * Uploads the video file and, on success, passes the decoded URL to uploaded.
     */
    private class VideoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet = new ArrayList<>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            List<File> files = new ArrayList<>();
            for (int j = 0; j < params.length - 1; j++) {
                String sourceFile = params[j];
                File tmpFile = new File(sourceFile);
                if (tmpFile.isFile()) {
                    files.add(tmpFile);
                }
            }
            Map<String, String> getParams = new HashMap<>();
            // The session id is created once and kept in the state, so uploadProgress asks about
            // the same upload. It is sent both in the URL and as a form field.
            String sessionId = proEditState.getSessionId();
            if (Utils.isNullOrEmpty(sessionId)) {
                sessionId = Utils.getSessionId();
                proEditState.setSessionId(sessionId);
            }
            getParams.put("session_id", sessionId);
            addLoggedUser(getParams);
            MessageHelper conn = new MessageHelper(AddItemActivity.this);
            String rspStr = conn.sendParamsPosts(LesConst.WEB_SERVICE_ROOT +
                    "/ws/vvcommunity_upl_video?session_id=" + sessionId, files, getParams, resultSet);
            return rspStr;
        }

        @Override
        protected void onPostExecute(String rspStr) {
            // "0" means success. The first result is UTF-8 decoded and stored in both state
            // references before the item is updated. On failure only the dialog is closed, so the
            // flow stops without reaching the added page.
            if ("0".equals(rspStr)) {
                String url = null;
                if (resultSet.size() > 0) {
                    url = resultSet.get(0);
                    url = Utils.decodeUTF8(url, "");
                }
                communityItemEditStateSaved.setVideoUrl(url);
                proEditState.setVideoUrl(url);
                uploaded(url);
            } else {
            	Toast.makeText(AddItemActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Asks the server for the progress of the upload tied to the state's session id, and posts the
     * reply to uploadProgressHandler.
     */
    private void uploadProgress() {
        try {
            String sessionId = proEditState.getSessionId();
            UploadProgressWS progressWS = new UploadProgressWS();
            String rspData = progressWS.request(this, sessionId);
            Message msg = new Message();
            MsgWrapper.wrap(rspData, msg);
            uploadProgressHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls uploadProgress on a single background thread, immediately and then every 2000 ms.
     * Exceptions are swallowed inside run because a scheduled task that throws is not run again.
     */
    public void schedule() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadProgress();
                } catch (Exception e) {
                }
            }
        }, 0, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Loads the existing item off the main thread and hands the result to respHandler.
     */
    class PullThread extends Thread {
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * At 100 it empties the second child of the WebView's parent FrameLayout. Progress is
     * multiplied by 100 because Activity.setProgress takes 0 to 10000, so 45 becomes 4500.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                FrameLayout parent = (FrameLayout) view.getParent();
                FrameLayout frameLayout = (FrameLayout) parent.getChildAt(1);
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                }
            }
            AddItemActivity.this.setProgress(newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }
    }
}
