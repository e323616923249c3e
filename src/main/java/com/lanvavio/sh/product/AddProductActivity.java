/*
 * Screen for creating or editing a listing: it collects title, tags, detail and category, opens
 * sub-screens for location, trade terms, category, photos and video, and keeps every edit in the
 * shared ProductEditState so those screens and a reloaded copy of this one see the same draft. On
 * open it fetches product data for proId on a background thread and, while the draft has no id
 * yet, fills the form from the reply. Saving runs validatePro, then submitPro posts the base data,
 * and postHandler starts the photo upload, then the video upload, with the chain normally ending
 * in goToAddedPage, which clears the draft. Network calls run on plain threads or AsyncTasks and
 * report back through the Handler fields, each reply carrying a state code in msg.what and values
 * in the message Bundle.
 */
package com.lanvavio.sh.product;

import android.Manifest;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.lanvavio.sh.webservice.endpoint.product.ShowCategoryNavWS;
import com.lanvavio.sh.webservice.endpoint.product.SubmitShWS;
import com.lanvavio.sh.webservice.endpoint.product.UpdateShVideoWS;
import com.lanvavio.sh.webservice.endpoint.product.UpdateShWS;
import com.lanvavio.sh.webservice.endpoint.profile.EditProductWS;
import com.lanvavio.state.ProductEditState;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds view references, the per-request Handlers and a few values from the submit reply, while
 * the draft lives in proEditState. proEditStateSaved, catId, catName, catInfoSet, the banner
 * views, rootActivityListener and MessageHandler are not declared here and come from the
 * superclass side.
 */
public class AddProductActivity extends com.lanvavio.activity.base.ActivityBase {
    /**
     * The activity itself as a Context, used for inflaters, dialogs and web-service calls,
     * including calls made from worker threads.
     */
    private final Context context					= AddProductActivity.this;

    private ImageView backBtnView;
    /**
     * One slot reused by every loading step: the initial fetch, the submit, the photo upload and
     * the video upload each put a new dialog here. Handlers cancel whatever instance the slot
     * holds at that moment, so they close the most recent step's dialog.
     */
    public Dialog loadingDialog;
    private ImageView reloadBtnView;
    private TextView saveBtnView;

    /**
     * Request code sent with the camera intent and matched in onActivityResult; results with any
     * other code are ignored there.
     */
    private static final int TAKE_PHOTO_REQUEST = 1;
    private static final int TAKE_VIDEO_REQUEST = 2;

    /**
     * Each Handler receives the reply of one kind of request, packed by MsgWrapper.wrap:
     * respHandler the initial fetch, postHandler the base submit, catsHandler the category list,
     * uploadPhotosHandler the photo update, uploadVideoHandler the video update and
     * uploadProgressHandler the progress poll.
     */
    private Handler respHandler;
    private Handler postHandler;
    private Handler catsHandler;
    private Handler uploadPhotosHandler;
    private Handler uploadVideoHandler;
    private Handler uploadProgressHandler;

    private LinearLayout 	titleBoxWrapperView;
    private EditText 	titleInpView;

    /**
     * Static, so it is measured at most once per process: onCreate fills it only while it still
     * holds 0.
     */
    private static int windowWidth;
    private EditText 	tagInpView;

    private EditText 	shInpView;
    private EditText 	catInpView;
    private ImageView   videoItemView;
    private RelativeLayout baseInfoBoxView;
    private RelativeLayout locBoxView;
    private ImageView locChkView;
    private ImageView baseInfoChkView;

    private TextView 	locSetView;
    private LinearLayout 	itemNewBoxView;
    private ImageView	itemNewIconView;
    private RelativeLayout	itradeSetBoxView;

    private TextView itradeSetEditTagView;

    private RelativeLayout	icatsBoxView;
    private TextView icatsChkView;

    /**
     * Single click listener shared by most views and by both insert dialogs; it picks its branch
     * from the clicked view's id.
     */
    private View.OnClickListener activityListener;

    private RelativeLayout photoInsertsBoxView;
    private RelativeLayout videoInsertsBoxView;

    private CommonDialog insertPhotoDialogView;
    private CommonDialog insertVideoDialogView;
    private LinearLayout photosInsertedBoxView;
    private FrameLayout videosInsertedBoxView;

    private CommonDialog catsBoxDialogView;
    /**
     * Draft shared across screens: this is the object held in AppConst.proEditState when the
     * activity is built, so any screen reading that static field works on the same draft.
     */
    private ProductEditState proEditState = AppConst.proEditState;
    private TransparentDialog addTipDialogView;
    /**
     * Resolved in onCreate, preferring ids already in the draft over intent extras; proId is the
     * id pullData fetches.
     */
    private String bizId			= null;
    private String proId			= null;
    /**
     * Id returned by a successful submit, later passed to ProductAddedActivity as pro_id.
     */
    private String proIdNew			= null;
    private String itemType			= null;
    /**
     * Intent flags: is_new 1 starts the draft without a product id, add_tip 1 asks for the notice
     * dialog.
     */
    private int isNew				= 0;
    private int addTip				= 0;
    private String circleId			= null;
    private String circleName		= null;

    /**
     * Strings copied from the submit reply in postHandler and forwarded unchanged to
     * ProductAddedActivity by goToAddedPage.
     */
    private String isAdderBizMember = null;
    private String isAdderBizMembershipExpired = null;
    private String isShop = null;
    private String isShopExpired = null;
    private String addContactPrice = null;

    private CommonDialog memnerComfirmDialogView;
    private CommonDialog photoComfirmDialogView;
    /**
     * Camera thumbnail from the last capture and its JPEG bytes, kept after onActivityResult
     * writes them to currentPhotoPath.
     */
    private Bitmap myBitmap;
    /**
     * Target file for the next capture, set by createImageFile; onActivityResult writes the photo
     * there on success or deletes it on cancel.
     */
    private String currentPhotoPath;
    private String currentVideoPath;
    private byte[] mContent;
    /**
     * Executor made by schedule for the progress poll; each call to schedule replaces this
     * reference with a new executor.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Copies the typed title, tags, detail, the current category and the new-item flag into the
     * draft. Branches that leave this screen call it first, so the next screen, and any later copy
     * of this one, read what was typed. The flag is read from itemNewBoxView's tag, which the
     * toggle in onCreate keeps at "1" or "0".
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
        int itemNew = Utils.toIntValue(itemNewBoxView.getTag());
        proEditState.setItemNew(itemNew);
    }

    /**
     * Shows the notice for adding items. The dialog and its confirm handler are built on the first
     * call only and reused after that. Confirming writes YES to add_item_notice.sh.ini, and
     * onCreate skips the dialog once that file has content.
     */
    private void popupAddTipDialog() {
        View addToolTipView = LayoutInflater.from(context).inflate(R.layout.add_product_notice_dialog, null);
        if (addTipDialogView == null) {
            addTipDialogView = new com.lanvavio.activity.base.ActivityBase.TransparentDialog(context, addToolTipView);
            TextView confirmBtn = (TextView)addToolTipView.findViewById(R.id.confirmDialogBtn);
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTipDialogView.dismiss();
                    String fileName = "add_item_notice.sh.ini";
                    Utils.saveFile(fileName, "" + LesConst.YES);
                }
            });
        }
        // The window animation is set again on every show of the reused dialog.
        addTipDialogView.getWindow().setWindowAnimations(R.style.share_animation);
        addTipDialogView.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the click router, resolves ids from the draft and intent, binds the views and
        // fills them from the draft, starts the fetch, and defines the reply handlers. respHandler
        // is assigned before the fetch starts; the other handlers serve requests that only begin
        // on later user actions.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        activityListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and reload both save the draft first, so it survives leaving the screen and
                // the new instance started by reloadPage reads it back.
                if (R.id.backBtn == v.getId()) {
                    saveItemEditState();
                    back();
                } else if (R.id.reloadBtn == v.getId()) {
                    saveItemEditState();
                    reloadPage();
                } else if (R.id.catInp == v.getId()) {
                    // The category list is fetched once; later taps reuse the cached catInfoSet
                    // and render it with the current catId as the selection.
                    if (Utils.isNullOrEmpty(catInfoSet)) {
                        pullCats();
                    } else {
                        parseCatsData(catInfoSet, catId);
                    }
                } else if (R.id.closePopupInnerWrapper == v.getId()) {
                    catsBoxDialogView.cancel();
                } else if (R.id.photoInsertsBox == v.getId()) {
                    popupInsertPicDialog();
                } else if (R.id.pic == v.getId()) {
                    insertPhotoDialogView.cancel();
                    // Saves the draft before opening the photo folder screen, so typed text is not
                    // lost while the user is away.
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, PhotoUploadDirsActivity.class);
                    startActivity(intent);
                } else if (R.id.camera == v.getId()) {
                    insertPhotoDialogView.cancel();
                    saveItemEditState();
                    // The camera is offered only while local and uploaded photos together are below
                    // MAX_PHOTO_COUNT.
                    if (proEditState.getPhotoCount() + proEditState.getProPhotosUploaded().size()
                            < ProductEditState.MAX_PHOTO_COUNT) {
                        takePhoto();
                    } else {
                        Toast.makeText(AddProductActivity.this,
                                getResources().getString(R.string.photo_max), Toast.LENGTH_SHORT).show();
                    }
                } else if (R.id.itemPhoto1 == v.getId()
                        || R.id.itemPhoto2 == v.getId()
                        || R.id.itemPhoto3 == v.getId()
                ) {
                    saveItemEditState();
                    // The tag set by listPhotos becomes picTag: "url,index" for a remote photo, or
                    // just the index, for example "3", for a local file.
                    String picTag = v.getTag().toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("picTag", picTag);
                    bundle.putString("proId", proId);
                    Intent intent = new Intent(AddProductActivity.this, EditProductPhotoGalleryActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else if (R.id.videoInsertsBox == v.getId()) {
                    popupInsertVideoDialog();
                } else if (R.id.albumVideo == v.getId()) {
                    insertVideoDialogView.cancel();
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, VideoUploadDirsActivity.class);
                    startActivity(intent);
                } else if (R.id.cameraVideo == v.getId()) {
                    insertVideoDialogView.cancel();
                    saveItemEditState();
                    // Video capture opens only while the draft holds no video, so a listing
                    // carries at most one video from this path.
                    if (null == proEditState.getVideo()) {
                        takeVideo();
                    } else {
                        Toast.makeText(AddProductActivity.this,
                                getResources().getString(R.string.video_max), Toast.LENGTH_SHORT).show();
                    }
                } else if (R.id.linkVideo == v.getId()) {
                    insertVideoDialogView.cancel();
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, PhotoUploadDirsActivity.class);
                    startActivity(intent);
                } else if (R.id.videoItem == v.getId()) {
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, EditItemVideoGalleryActivity.class);
                    startActivity(intent);
                } else if (R.id.saveBtn == v.getId()) {
                    saveItemEditState();
                    // validatePro may open a sub-screen or show a confirm dialog, and in those
                    // cases returns false, so submitPro runs only after every check passes.
                    boolean valid = validatePro();
                    if (valid) {
                        submitPro();
                    }
                } else if (R.id.baseInfoBox == v.getId()) {
                    // Each sub-screen branch saves the draft before opening its screen, so that
                    // screen and this one on return share the same values.
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, ProductBaseInfoSetActivity.class);
                    startActivity(intent);
                } else if (R.id.itradeSetBox == v.getId()) {
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, ProductTradeSetActivity.class);
                    startActivity(intent);
                } else if (R.id.icatsBox == v.getId()) {
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, ProductCatSetActivity.class);
                    startActivity(intent);
                } else if (R.id.locBox == v.getId()) {
                    saveItemEditState();
                    Intent intent = new Intent(AddProductActivity.this, ProductLocSetActivity.class);
                    startActivity(intent);
                } else if (R.id.actCancel == v.getId()) {
                    // Buttons of the no-photo confirm dialog: actCancel, relabelled to continue,
                    // submits without running validatePro again, while actConfirm reopens the
                    // photo insert dialog.
                    submitPro();
                    photoComfirmDialogView.cancel();
                } else if (R.id.actConfirm == v.getId()) {
                    photoComfirmDialogView.cancel();
                    popupInsertPicDialog();
                }
            }
        };
        // Ids already in the draft win over the extras, so returning here from a sub-screen or
        // through reloadPage, which passes no extras, keeps the product in progress.
        Intent intent = getIntent();
        if (null != intent) {
            String addTipStr = intent.getStringExtra("add_tip");
            // add_tip arrives as a string and is turned into an int here, while is_new below is
            // read as an int extra with default 0.
            addTip = Utils.toIntValue(addTipStr);
            bizId = proEditState.getBizId();
            if (bizId == null) {
                bizId = intent.getStringExtra("biz_id");
            }
            proId = proEditState.getProId();
            if (proId == null) {
                proId = intent.getStringExtra("pro_id");
            }
            // Item type, circle id and circle name are written to the draft only when non-empty,
            // so an earlier value is kept when the extra is absent.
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
        if (windowWidth == 0) {
            windowWidth = Utils.getWindowWidth(this);
        }
        String addToolTipTxt = "add_item_notice.sh.ini";
        String addToolTipTxtContent = Utils.readTxtFile(addToolTipTxt);
        // 显示小贴士
        if (addTip == 1 && Utils.isNullOrEmpty(addToolTipTxtContent)) {
            popupAddTipDialog();
        }
        backBtnView = (ImageView)findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        reloadBtnView = (ImageView)findViewById(R.id.reloadBtn);
        reloadBtnView.setOnClickListener(activityListener);
        saveBtnView = (TextView)findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);
        // The banner views are inherited fields, and the close button uses the superclass listener
        // rootActivityListener, not activityListener.
        bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
        shutAdsBtnView = (ImageView)findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        titleBoxWrapperView = (LinearLayout) findViewById(R.id.titleBoxWrapper);
        titleBoxWrapperView.setOnClickListener(activityListener);
        titleInpView = (EditText) findViewById(R.id.titleInp);
        // The form starts from the draft, so values typed before leaving this screen come back
        // when it is created again.
        titleInpView.setText(proEditState.getTitle());
        tagInpView = (EditText) findViewById(R.id.tagInp);
        tagInpView.setText(proEditState.getTags());
        shInpView = (EditText) findViewById(R.id.shInp);
        shInpView.setText(proEditState.getDetail());
        catInpView = (EditText) findViewById(R.id.catInp);
        // The category field takes no focus or typing; a tap reaches activityListener, which shows
        // the category list.
        catInpView.setFocusable(false);
        catInpView.setFocusableInTouchMode(false);
        catInpView.setOnClickListener(activityListener);
        catId = proEditState.getCats();
        catName = proEditState.getCatsName();
        if (!Utils.isNullOrEmpty(catName)) {
            catInpView.setText(catName);
        }
        photoInsertsBoxView = (RelativeLayout) findViewById(R.id.photoInsertsBox);
        photoInsertsBoxView.setOnClickListener(activityListener);
        videoInsertsBoxView = (RelativeLayout) findViewById(R.id.videoInsertsBox);
        videoInsertsBoxView.setOnClickListener(activityListener);
        photosInsertedBoxView = (LinearLayout) findViewById(R.id.photosInsertedBox);
        videosInsertedBoxView = (FrameLayout) findViewById(R.id.videosInsertedBox);
        videoItemView = (ImageView) findViewById(R.id.videoItem);
        videoItemView.setOnClickListener(activityListener);
        baseInfoBoxView = (RelativeLayout) findViewById(R.id.baseInfoBox);
        baseInfoBoxView.setOnClickListener(activityListener);
        baseInfoChkView = (ImageView) findViewById(R.id.baseInfoChk);

        locBoxView = (RelativeLayout) findViewById(R.id.locBox);
        locBoxView.setOnClickListener(activityListener);
        locSetView = (TextView) findViewById(R.id.locSet);
        locChkView = (ImageView) findViewById(R.id.locChk);
        // A province id in the draft is enough to mark the location section as picked.
        if (!Utils.isNullOrEmpty(proEditState.getProvinceId())) {
            locSetView.setText(getResources().getString(R.string.loc_info_picked));
            locChkView.setImageResource(R.drawable.chk);
        }
        itemNewBoxView = (LinearLayout) findViewById(R.id.itemNewBox);
        itemNewIconView = (ImageView)findViewById(R.id.itemNewIcon);
        // The tag is set to "1" only for a new item; the toggle below flips it between "1" and "0"
        // and writes the draft at the same time, so view and draft stay in step.
        if (proEditState.getItemNew() == 0) {
            itemNewIconView.setImageResource(R.drawable.border_unpicked);
        } else {
            itemNewIconView.setImageResource(R.drawable.border_picked);
            itemNewBoxView.setTag("1");
        }
        itemNewBoxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.toIntValue(v.getTag(), 0) == 0) {
                    itemNewIconView.setImageResource(R.drawable.border_picked);
                    proEditState.setItemNew(1);
                    v.setTag("1");
                } else {
                    itemNewIconView.setImageResource(R.drawable.border_unpicked);
                    proEditState.setItemNew(0);
                    v.setTag("0");
                }
            }
        });
        itradeSetBoxView = (RelativeLayout) findViewById(R.id.itradeSetBox);
        itradeSetBoxView.setOnClickListener(activityListener);
        itradeSetEditTagView = (TextView) findViewById(R.id.itradeSetEditTag);
        fillTradeSet();
        icatsBoxView = (RelativeLayout) findViewById(R.id.icatsBox);
        icatsBoxView.setOnClickListener(activityListener);
        icatsChkView = (TextView) findViewById(R.id.icatsChk);
        if (!Utils.isNullOrEmpty(proEditState.getCats())) {
            icatsChkView.setVisibility(View.VISIBLE);
            icatsChkView.setText(proEditState.getCatsName());
        }
        // Local photos are drawn first with reload true, which empties the grid; uploaded ones
        // follow with reload false, and since listPhotos inserts rows from position 0, they appear
        // above the local rows.
        listPhotos(proEditState.getTotalPhotos(), true);
        listPhotos(proEditState.getProPhotosUploaded(), false);

        // A draft video is previewed with Glide from its local path; the video box stays hidden
        // when the path is empty.
        MyVideoBean myVideoBean = proEditState.getVideo();
        if (null != myVideoBean) {
            String videoPath = null;
            if (null != myVideoBean) {
                videoPath = myVideoBean.getPath();
            }
            if (!Utils.isNullOrEmpty(videoPath)) {
                Glide.with(this)
                        .load(videoPath)
                        .into(videoItemView);
                videosInsertedBoxView.setVisibility(View.VISIBLE);
            }
        }
        // Handles the initial fetch. On success it fills the form; otherwise the first non-empty
        // entry among login, 404 and 500 decides the response, and with none of them a connection
        // toast shows. Any exception, for example from a short product record in
        // displayProductInfo, ends in the DATA_UNLOADED toast.
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    loadingDialog.dismiss();
                    int state = msg.what;
                    final Bundle data = msg.getData();
                    if (state == LesConst.YES) {
                        displayBizInfo(data);
                        displayProductInfo(data);
                    } else {
                        String loginTip = data.getString(LesConst.LOGGED_IN);
                        // 需要登录
                        if (!Utils.isNullOrEmpty(loginTip)) {
                            Bundle toBundle = new Bundle();
                            toBundle.putString("tip", "请先登录你的帐户");
                            Intent intent = new Intent(AddProductActivity.this, LoginActivity.class);
                            intent.putExtras(toBundle);
                            startActivity(intent);
                            return;
                        }
                        String notFound = data.getString(LesConst.ERROR_404);
                        if (!Utils.isNullOrEmpty(notFound)) {
                            Toast.makeText(AddProductActivity.this, notFound, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String serverError = data.getString(LesConst.ERROR_500);
                        if (!Utils.isNullOrEmpty(serverError)) {
                            Toast.makeText(AddProductActivity.this, serverError, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(AddProductActivity.this,
                                getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AddProductActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        new PullThread().start();
        // The loading dialog appears right after the fetch starts and is closed by respHandler
        // when the reply arrives.
        loadingDialog = createLoadingDialog(context,
                getResources().getString(R.string.data_loading));
        loadingDialog.show();

        // Handles the base submit reply. The save button disabled in submitPro is enabled again
        // whatever the outcome. A success without a new id is still reported as a failed post;
        // with an id, the draft gets that id and addPro YES, proEditStateSaved is pointed at the
        // draft, and the next step is chosen from what the draft holds.
        postHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    saveBtnView.setEnabled(true);
                    int state = msg.what;
                    final Bundle data = msg.getData();
                    if (state == LesConst.YES) {
                        proIdNew = data.getString(LesConst.DATA_INSERTED);
                        isAdderBizMember = data.getString("isAdderBizMember");
                        isAdderBizMembershipExpired = data.getString("isAdderBizMembershipExpired");
                        isShop = data.getString("isShop");
                        isShopExpired = data.getString("isShopExpired");
                        addContactPrice = data.getString("addContactPrice");
                        if (Utils.isNullOrEmpty(proIdNew)) {
                            Toast.makeText(AddProductActivity.this,
                                    getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        } else {
                            proEditState.setProId(proIdNew);
                            proEditState.setAddPro(LesConst.YES);
                            // proEditStateSaved now refers to the same object as proEditState, so
                            // later clear() calls empty the shared draft as well.
                            proEditStateSaved = proEditState;
                            Toast.makeText(AddProductActivity.this,
                                    getResources().getString(R.string.BASE_INFO_POSTED), Toast.LENGTH_SHORT).show();
                            // With no photos and no video the flow ends at once; otherwise photos
                            // go first, and the video upload starts from uploadPhotosHandler once
                            // the photo count reaches 0.
                            if (proEditStateSaved.getTotalPhotos().size() == 0 && proEditStateSaved.getVideo() == null) {
                                goToAddedPage();
                            } else {
                                if (proEditStateSaved.getPhotoCount() > 0) {
                                    uploadPhotos();
                                } else if (null != proEditStateSaved.getVideo()) {
                                    uploadVideoRunnable();
                                }
                            }
                        }
                    } else {
                        String loggedin = data.getString(LesConst.LOGGED_IN);
                        // 需要登录
                        if (!Utils.isNullOrEmpty(loggedin)) {
                            popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
                        } else {
                            Toast.makeText(AddProductActivity.this,
                                    getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(AddProductActivity.this,
                            getResources().getString(R.string.POST_FAILED), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Caches the category list in catInfoSet, so later taps skip the fetch, and renders it
        // with the current catId selected.
        catsHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    int state = msg.what;
                    final Bundle data = msg.getData();
                    if (state == LesConst.YES) {
                        catInfoSet = data.getString(LesConst.ALL_CATEGORIES);
                        parseCatsData(catInfoSet, catId);
                    } else {
                        Toast.makeText(AddProductActivity.this,
                                getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AddProductActivity.this,
                            getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Handles the UpdateShWS reply sent after a photo batch. uploadingCount counts outstanding
        // batches; uploadPhotos sets it to 1 because all photos go in one task. On success it
        // drops by one, never below 0, and at 0 the flow moves to the video upload when the draft
        // has a video, else to goToAddedPage. Example: count 1 becomes 0, so a draft with a video
        // calls uploadVideoRunnable next.
        uploadPhotosHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (null != loadingDialog) {
                        loadingDialog.cancel();
                    }
                    int state = msg.what;
                    if (state == LesConst.YES) {
                        int uploadingCount = proEditStateSaved.getUploadingCount() - 1;
                        if (uploadingCount < 0) {
                            uploadingCount = 0;
                        }
                        proEditStateSaved.setUploadingCount(uploadingCount);
                        if (uploadingCount <= 0) {
                            Toast.makeText(AddProductActivity.this,
                                    getResources().getString(R.string.ALL_PHOTOS_POSTED), Toast.LENGTH_SHORT).show();
                            if (null != proEditStateSaved.getVideo()) {
                                uploadVideoRunnable();
                            } else {
                                goToAddedPage();
                            }
                        }
                    } else {
                        Toast.makeText(AddProductActivity.this,
                                getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                        // On failure the count is lowered without the floor at 0; at 0 or below
                        // only the dialog closes, and the flow stays on this screen with the draft
                        // kept.
                        int uploadingCount = proEditStateSaved.getUploadingCount() - 1;
                        proEditStateSaved.setUploadingCount(uploadingCount);
                        if (uploadingCount <= 0) {
                            if (loadingDialog != null) {
                                loadingDialog.cancel();
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(AddProductActivity.this,
                            getResources().getString(R.string.PHOTO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    int uploadingCount = proEditStateSaved.getUploadingCount() - 1;
                    proEditStateSaved.setUploadingCount(uploadingCount);
                    if (uploadingCount <= 0) {
                        if (loadingDialog != null) {
                            loadingDialog.cancel();
                        }
                    }
                }
            }
        };

        // Both outcomes lead to goToAddedPage, because the base record was already saved; only the
        // toast tells success from failure.
        uploadVideoHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    if (state == LesConst.YES) {
                        Toast.makeText(AddProductActivity.this,
                                getResources().getString(R.string.VIDEO_POSTED), Toast.LENGTH_SHORT).show();
                        goToAddedPage();
                    } else {
                        Toast.makeText(AddProductActivity.this,
                                getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                        goToAddedPage();
                    }
                } catch (Exception e) {
                    Toast.makeText(AddProductActivity.this,
                            getResources().getString(R.string.VIDEO_UPLOADING_FAILED), Toast.LENGTH_SHORT).show();
                    goToAddedPage();
                }
            }
        };

        uploadProgressHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    int state = msg.what;
                    if (state == LesConst.YES) {
                        Bundle data = msg.getData();
                        String progressStr = data.getString("progress_obj");
                        JSONObject uploadProgressObj = null;
                        if (null != loadingDialog) {
                            if (null != progressStr) {
                                uploadProgressObj = new JSONObject(progressStr);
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
     * Starts the photo upload for one submit. It acts only when no batch is outstanding
     * (uploadingCount 0) and the draft is marked added (addPro YES, set in postHandler). With
     * photos it starts the worker and sets the count to 1; with none it clears the draft and
     * leaves the count at 0. The upload dialog is skipped when the draft says it was already
     * shown.
     */
    private void uploadPhotos() {
        if (null != proEditStateSaved) {
            int uploadingCount = proEditStateSaved.getUploadingCount();
            if (uploadingCount == 0) {
                int picturesNum = proEditStateSaved.getAddPro();
                if (LesConst.YES == picturesNum) {
                    uploadingCount = 0;
                    if (proEditStateSaved.getPhotoCount() > 0) {
                        uploadPhotosRunnable(proEditStateSaved.getProId(), proEditStateSaved.getDetail());
                        uploadingCount = 1;
                        if (!proEditStateSaved.isPicUploadingDialogShowed()) {
                            loadingDialog = createLoadingDialog(context, getResources().getString(R.string.PIC_UPLOADING));
                            loadingDialog.show();
                        }
                    } else {
                        proEditStateSaved.clear();
                    }
                    proEditStateSaved.setUploadingCount(uploadingCount);
                }
            }
        }
    }

    /**
     * Runs the task setup on a new thread that prepares a Looper first, which Toast needs for the
     * message in uploadPhotos' catch block. On the normal path uploadPhotos ends with quitSafely,
     * so Looper.loop() here returns and the thread finishes.
     */
    protected void uploadPhotosRunnable(final String shId, final String detail) {
        try {
            new Thread() {
                @Override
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
     * Hands all draft photos to one PhotoUploadTask: the paths followed by a "0" marker that
     * doInBackground skips. Counts 1 to 9 are handled; for any other count no task is started.
     * Example: 2 photos give execute(p0, p1, "0"), a three-element array of which the task reads
     * the first two.
     */
    private void uploadPhotos(String proId, String detail) {
        try {
            PhotoUploadTask photoUploadTask = new PhotoUploadTask();
            photoUploadTask.setProId(proId);
            photoUploadTask.setDetail(detail);
            int photoCount = proEditStateSaved.getTotalPhotos().size();
            if (photoCount == 1) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0), "0");
            } else if (photoCount == 2) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1), "0");
            } else if (photoCount == 3) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1),
                        proEditStateSaved.getTotalPhotos().get(2), "0");
            } else if (photoCount == 4) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1),
                        proEditStateSaved.getTotalPhotos().get(2),
                        proEditStateSaved.getTotalPhotos().get(3), "0");
            } else if (photoCount == 5) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1),
                        proEditStateSaved.getTotalPhotos().get(2),
                        proEditStateSaved.getTotalPhotos().get(3),
                        proEditStateSaved.getTotalPhotos().get(4), "0");
            } else if (photoCount == 6) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1),
                        proEditStateSaved.getTotalPhotos().get(2),
                        proEditStateSaved.getTotalPhotos().get(3),
                        proEditStateSaved.getTotalPhotos().get(4),
                        proEditStateSaved.getTotalPhotos().get(5), "0");
            } else if (photoCount == 7) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1),
                        proEditStateSaved.getTotalPhotos().get(2),
                        proEditStateSaved.getTotalPhotos().get(3),
                        proEditStateSaved.getTotalPhotos().get(4),
                        proEditStateSaved.getTotalPhotos().get(5),
                        proEditStateSaved.getTotalPhotos().get(6), "0");
            } else if (photoCount == 8) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1),
                        proEditStateSaved.getTotalPhotos().get(2),
                        proEditStateSaved.getTotalPhotos().get(3),
                        proEditStateSaved.getTotalPhotos().get(4),
                        proEditStateSaved.getTotalPhotos().get(5),
                        proEditStateSaved.getTotalPhotos().get(6),
                        proEditStateSaved.getTotalPhotos().get(7), "0");
            } else if (photoCount == 9) {
                photoUploadTask.execute(proEditStateSaved.getTotalPhotos().get(0),
                        proEditStateSaved.getTotalPhotos().get(1),
                        proEditStateSaved.getTotalPhotos().get(2),
                        proEditStateSaved.getTotalPhotos().get(3),
                        proEditStateSaved.getTotalPhotos().get(4),
                        proEditStateSaved.getTotalPhotos().get(5),
                        proEditStateSaved.getTotalPhotos().get(6),
                        proEditStateSaved.getTotalPhotos().get(7),
                        proEditStateSaved.getTotalPhotos().get(8), "0");
            }
            // Stops this thread's Looper so the loop() that follows in uploadPhotosRunnable
            // returns; quitSafely still runs messages already due.
            Looper.myLooper().quitSafely();
        } catch (Exception e) {
            // On failure the outstanding count is lowered, and at 0 or below the dialog closes and
            // the draft is cleared.
            Toast.makeText(this, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
            int uploadingCount = proEditStateSaved.getUploadingCount() - 1;
            proEditStateSaved.setUploadingCount(uploadingCount);
            if (uploadingCount <= 0) {
                if (loadingDialog != null) {
                    loadingDialog.cancel();
                    proEditStateSaved.clear();
                }
            }
        }
    }
    
    /**
     * Sends the value returned by the photo upload, with the product id and detail, to UpdateShWS
     * on a worker thread and posts the reply to uploadPhotosHandler. The Looper is quit before
     * loop() is entered, so loop() returns at once and the thread ends.
     */
    private void updateProPhotos(final String proId, final String detail, final String proPhotoIds) {
        try {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    String returnMsg = new UpdateShWS().request(context, proId, detail, proPhotoIds);
                    Message msg = new Message();
                    MsgWrapper.wrap(returnMsg, msg);
                    uploadPhotosHandler.sendMessage(msg);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayBizInfo(Bundle data) {
        int bizProCnt = Utils.toIntValue(data.getString("prosCount"));
        int bizFreeProCnt = Utils.toIntValue(data.getString("prosFreeCount"));
        int isShop = Utils.toIntValue(data.getString("isShop"));
        int isShopExpired = Utils.toIntValue(data.getString("isShopExpired"));
        int userNameVerified = Utils.toIntValue(data.getString("userNameVerified"));
    }

    /**
     * Shows the trade section's edit marker only when the draft has prices; called at start and
     * again once a fetched record sets prices.
     */
    private void fillTradeSet() {
        if (!Utils.isNullOrEmpty(proEditState.getPrices())) {
            itradeSetEditTagView.setVisibility(View.VISIBLE);
        } else {
            itradeSetEditTagView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the draft and the form from the fetched record only while the draft has no product id;
     * once an id is present, local edits take precedence and the reply is ignored. Because the id
     * is written into the draft here, later fetches in this draft return early too.
     */
    private void displayProductInfo(Bundle data) {
        if (!Utils.isNullOrEmpty(proEditState.getProId())) {
            return;
        }
        String proInfos = data.getString("pro_info");
        if (!Utils.isNullOrEmpty(proInfos)) {
            // pro_info is one record split on LesConst.VALUE_SP, used by split as a regular
            // expression. Indexes 0 to 29 are read (12 and 14 are skipped), so a record with fewer
            // than 30 parts throws, and respHandler turns that into the DATA_UNLOADED toast. Text
            // fields such as title, detail, tags, address and prices are UTF-8 decoded; ids are
            // only trimmed.
            String[] proInfoFields = proInfos.split(LesConst.VALUE_SP);
            String proId = proInfoFields[0];
            proEditState.setProId(proId);
            String shTitle = proInfoFields[1];
            shTitle = Utils.decodeUTF8(shTitle);
            proEditState.setTitle(shTitle);
            titleInpView.setText(shTitle);
            String shDetail = proInfoFields[2];
            shDetail = Utils.decodeUTF8(shDetail);
            proEditState.setDetail(shDetail);
            shInpView.setText(shDetail);
            String shTags = proInfoFields[3];
            shTags = Utils.decodeUTF8(shTags);
            shTags = shTags.trim();
            proEditState.setTags(shTags);
            tagInpView.setText(shTags);
            String itemType = proInfoFields[4];
            itemType = itemType.trim();
            proEditState.setItemType(itemType);
            String catId = proInfoFields[5];
            catId = catId.trim();
            String provinceId = proInfoFields[6];
            provinceId = provinceId.trim();
            String cityId = proInfoFields[7];
            cityId = cityId.trim();
            String countyId = proInfoFields[8];
            countyId = countyId.trim();
            String address = proInfoFields[9];
            address = address.trim();
            address = Utils.decodeUTF8(address);
            String neighbor = proInfoFields[10];
            neighbor = neighbor.trim();
            String prices = proInfoFields[11];
            prices = prices.trim();
            prices = Utils.decodeUTF8(prices);
            String exchangeDesc = proInfoFields[13];
            exchangeDesc = exchangeDesc.trim();
            exchangeDesc = Utils.decodeUTF8(exchangeDesc);
            int inventory = Utils.toIntValue(proInfoFields[15].trim());
            String deliveryFee = proInfoFields[16];
            String catName = proInfoFields[17].trim();
            catName = Utils.decodeUTF8(catName);
            int itemNew = Utils.toIntValue(proInfoFields[18].trim());
            String recommendDesc = proInfoFields[19].trim();
            String videoUrl = proInfoFields[20].trim();
            String priceOri = proInfoFields[21].trim();
            String newPercentage = proInfoFields[22].trim();

            String auctionStepPrice = proInfoFields[23].trim();
            String auctionBeginsTime = proInfoFields[24].trim();
            String auctionEndsTime = proInfoFields[25].trim();
            String auctionBeginsDate = proInfoFields[26].trim();
            String auctionEndsDate = proInfoFields[27].trim();

            String tradeReasonDesc = proInfoFields[28].trim();
            String boundaryPrices = proInfoFields[29].trim();
            boundaryPrices = Utils.decodeUTF8(boundaryPrices);

            // Only itemNew 1 changes the toggle view; the draft value is written in both cases
            // just below.
            if (itemNew == 1) {
                itemNewIconView.setImageResource(R.drawable.border_picked);
                itemNewBoxView.setTag("1");
            }
            proEditState.setItemNew(itemNew);
            // A price in the record marks the base-info section as filled.
            if (!Utils.isNullOrEmpty(prices)) {
                baseInfoChkView.setVisibility(View.VISIBLE);
            }
            // A category id is copied into the draft and into the inherited catId and catName, so
            // the category list later opens with it selected and saveCat accepts it.
            if (!Utils.isNullOrEmpty(catId)) {
                icatsChkView.setVisibility(View.VISIBLE);
                icatsChkView.setText(catName);
                catInpView.setText(catName);
                proEditState.setCats(catId);
                proEditState.setCatsName(catName);
                this.catId = catId;
                this.catName = catName;
            }
            // Location fields are stored together, keyed on the province id; an empty province
            // leaves city, county, address and neighbour unset in the draft.
            if (!Utils.isNullOrEmpty(provinceId)) {
                locSetView.setText(getResources().getString(R.string.loc_info_picked));
                locChkView.setImageResource(R.drawable.chk);
                proEditState.setProvinceId(provinceId);
                proEditState.setCityId(cityId);
                proEditState.setCountyId(countyId);
                proEditState.setAddress(address);
                proEditState.setNeighbor(neighbor);
            }
            if (!Utils.isNullOrEmpty(prices)) {
                proEditState.setPrices(prices);
                fillTradeSet();
            }
            if (!Utils.isNullOrEmpty(boundaryPrices)) {
                proEditState.setBoundaryPrices(boundaryPrices);
            }
            if (!Utils.isNullOrEmpty(exchangeDesc)) {
                proEditState.setExchangeDesc(exchangeDesc);
            }
            if (!Utils.isNullOrEmpty(recommendDesc)) {
                recommendDesc = Utils.decodeUTF8(recommendDesc);
                proEditState.setRecommendDesc(recommendDesc);
            }
            if (!Utils.isNullOrEmpty(tradeReasonDesc)) {
                tradeReasonDesc = Utils.decodeUTF8(tradeReasonDesc);
                proEditState.setTradeReasonDesc(tradeReasonDesc);
            }
            // A stored video is previewed from its URL; videoUrl is kept apart from the draft's
            // local video, which is the one uploadVideo sends.
            if (!Utils.isNullOrEmpty(videoUrl)) {
                proEditState.setVideoUrl(videoUrl);
                Glide.with(this)
                        .load(videoUrl)
                        .into(videoItemView);
                videosInsertedBoxView.setVisibility(View.VISIBLE);
            }
            // Inventory of 0 or less is left unset in the draft.
            if (inventory > 0) {
                proEditState.setInventory("" + inventory);
            }
            if (!Utils.isNullOrEmpty(deliveryFee)) {
                proEditState.setDeliveryFee(deliveryFee);
            }
            if (!Utils.isNullOrEmpty(priceOri)) {
                proEditState.setPriceOri(priceOri);
            }
            if (!Utils.isNullOrEmpty(newPercentage)) {
                proEditState.setNewPercentage(newPercentage);
            }
            // Auction fields are copied only for the auction item type, and then even when they
            // are empty.
            if ("auction".equals(itemType)) {
                proEditState.setAuctionStepPrice(auctionStepPrice);
                proEditState.setAuctionBeginsDate(auctionBeginsDate);
                proEditState.setAuctionBeginsTime(auctionBeginsTime);
                proEditState.setAuctionEndsDate(auctionEndsDate);
                proEditState.setAuctionEndsTime(auctionEndsTime);
            }
        }
        // Uploaded photos are split on LesConst.OBJECT_SP, prefixed with LesConst.WEBSITE_ROOT,
        // stored as the uploaded list and drawn with reload true, which replaces the whole grid
        // from onCreate, local photos included.
        String photos = data.getString("pro_photos");
        if (!Utils.isNullOrEmpty(photos)) {
            String[] proPhotoFields = photos.split(LesConst.OBJECT_SP);
            List<String> photoList = new ArrayList<String>();
            for (String photo : proPhotoFields) {
                photoList.add(LesConst.WEBSITE_ROOT + photo);
            }
            proEditState.setProPhotosUploaded(photoList);
            listPhotos(photoList, true);
        }
    }

    /**
     * Asks about membership; either button closes this screen, the confirm one after opening
     * OpenMembershipActivity. The dialog is built once, while the tip text and both listeners are
     * set again on each call.
     */
    private void popupMemberComfirmDialog() {
        View memberLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (memnerComfirmDialogView == null) {
            memnerComfirmDialogView = new CommonDialog(context, memberLayout);
        }
        TextView tipView = (TextView) memnerComfirmDialogView.findViewById(R.id.tipText);
        tipView.setText(getResources().getString(R.string.biz_size_tip));
        TextView cancelBtn = (TextView) memnerComfirmDialogView.findViewById(R.id.actCancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memnerComfirmDialogView.cancel();
                finish();
            }
        });
        TextView confirmBtn = (TextView) memnerComfirmDialogView.findViewById(R.id.actConfirm);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memnerComfirmDialogView.cancel();
                Intent intent = new Intent(AddProductActivity.this, OpenMembershipActivity.class);
                startActivity(intent);
                finish();
            }
        });
        memnerComfirmDialogView.show();
    }

    /**
     * Draws photos in rows of three. size / 3 full rows use row_3squares_box, and the size % 3
     * photos left over get a one- or two-square row after them. Example: 7 photos give rowCount 2
     * and lastItemNum 1, so photos 0 to 5 fill rows at positions 0 and 1 and photo 6 sits alone in
     * a row at position 2.
     */
    private void listPhotos(List<String> photos, boolean reload) {
        if (reload) {
            photosInsertedBoxView.removeAllViews();
        }
        int rowCount = 0;
        if (null != photos && photos.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowCount = photos.size() / 3;
            int lastItemNum = photos.size() % 3;

            for (int i = 0; i < rowCount; i++) {
                View itemPhotoRowView = inflater.inflate(R.layout.row_3squares_box, null);
                for (int j=3 * i; j < 3*(i+1) && j < photos.size(); j++) {
                    ImageView itemPhoto = null;
                    int v = j % 3;
                    if (0 == v) {
                        itemPhoto = (ImageView)itemPhotoRowView.findViewById(R.id.itemPhoto1);
                    } else if (1 == v) {
                        itemPhoto = (ImageView)itemPhotoRowView.findViewById(R.id.itemPhoto2);
                    } else if (2 == v) {
                        itemPhoto = (ImageView)itemPhotoRowView.findViewById(R.id.itemPhoto3);
                    }
                    String photoPath = photos.get(j);
                    // Paths starting with "http" load as remote images and are tagged
                    // "path,index"; others are decoded from local files and tagged with the bare
                    // index, so the tag alone tells the two kinds apart.
                    if (photoPath.startsWith("http")) {
                    	loadImage(itemPhoto, photoPath);
                    	itemPhoto.setTag(photoPath + "," + j);
                    } else {
                        itemPhoto.setImageBitmap(Utils.decodeFile(photoPath));
                        itemPhoto.setTag(j);
                    }
                    itemPhoto.setOnClickListener(activityListener);
                }
                // Row i is inserted at position i, so with reload false these rows go ahead of the
                // rows already in the box.
                photosInsertedBoxView.addView(itemPhotoRowView, i);
            }
            if (1 == lastItemNum) {
                View itemPhotoRowView = inflater.inflate(R.layout.row_1squares_box, null);
                ImageView itemPhoto = (ImageView)itemPhotoRowView.findViewById(R.id.itemPhoto1);
                int index = photos.size() - 1;
                String photoPath = photos.get(index);
                if (photoPath.startsWith("http")) {
                	loadImage(itemPhoto, photoPath);
                	itemPhoto.setTag(photoPath + "," + index);
                } else {
                    itemPhoto.setImageBitmap(Utils.decodeFile(photoPath));
                    itemPhoto.setTag(index);
                }
                itemPhoto.setOnClickListener(activityListener);
                photosInsertedBoxView.addView(itemPhotoRowView, rowCount);
            } else if (2 == lastItemNum) {
                View itemPhotoRowView = inflater.inflate(R.layout.row_2squares_box, null);
                // In a two-square row the first square shows photo size-2 and the second size-1;
                // for 5 photos these are indexes 3 and 4.
                int index = photos.size() - 2;
                String photoPath = photos.get(index);
                ImageView itemPhoto = (ImageView)itemPhotoRowView.findViewById(R.id.itemPhoto1);
                if (photoPath.startsWith("http")) {
                	loadImage(itemPhoto, photoPath);
                	itemPhoto.setTag(photoPath + "," + index);
                } else {
                    itemPhoto.setImageBitmap(Utils.decodeFile(photoPath));
                    itemPhoto.setTag(index);
                }
                itemPhoto.setOnClickListener(activityListener);
                index = photos.size() - 1;
                photoPath = photos.get(index);
                itemPhoto = (ImageView)itemPhotoRowView.findViewById(R.id.itemPhoto2);
                if (photoPath.startsWith("http")) {
                	loadImage(itemPhoto, photoPath);
                	itemPhoto.setTag(photoPath + "," + index);
                } else {
                    itemPhoto.setImageBitmap(Utils.decodeFile(photoPath));
                    itemPhoto.setTag(index);
                }
                itemPhoto.setOnClickListener(activityListener);
                photosInsertedBoxView.addView(itemPhotoRowView, rowCount);
            }
        }
    }

    @Override
    protected void setCatsData() {
        // Override of the superclass hook; it stores the picked category through saveCat and shows
        // its name in the field only when one was picked.
        boolean saved = saveCat();
        if (saved) {
            catInpView.setText(catName);
        }
    }

    /**
     * An empty catId fails with a toast and focus on the category field; otherwise id and name go
     * into the draft and the method returns true.
     */
    private boolean saveCat() {
        if (Utils.isNullOrEmpty(catId)) {
            Toast.makeText(this,
                    getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            catInpView.requestFocus();
            return false;
        } else {
            proEditState.setCats(catId);
            proEditState.setCatsName(catName);
            return true;
        }
    }

    /**
     * Fetches the category list off the main thread; catsHandler handles the reply and caches it.
     */
    private void pullCats() {
        new Thread() {
            @Override
            public void run() {
                String reqResult = new ShowCategoryNavWS().request(context);
                Message msg = new Message();
                MsgWrapper.wrap(reqResult, msg);
                catsHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * The choice dialog and its listeners are built on the first call only; pic and camera route
     * to activityListener, while the close box just dismisses the dialog.
     */
    private void popupInsertPicDialog() {
        View insertPicDialog = LayoutInflater.from(context).inflate(R.layout.photo_inserts_box, null);
        if (insertPhotoDialogView == null) {
            insertPhotoDialogView = new CommonDialog(context, insertPicDialog);
            TextView picBtn = (TextView) insertPicDialog.findViewById(R.id.pic);
            picBtn.setOnClickListener(activityListener);
            TextView cameraBtn = (TextView) insertPicDialog.findViewById(R.id.camera);
            cameraBtn.setOnClickListener(activityListener);
            LinearLayout closeBox = (LinearLayout) insertPicDialog.findViewById(R.id.closePopupInnerWrapper);
            closeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertPhotoDialogView.dismiss();
                }
            });
        }
        insertPhotoDialogView.show();
    }

    /**
     * Same pattern as the photo dialog: built once, with album, camera and link routed to
     * activityListener and the close box dismissing.
     */
    private void popupInsertVideoDialog() {
        View insertVideoDialog = LayoutInflater.from(context).inflate(R.layout.video_inserts_box, null);
        if (insertVideoDialogView == null) {
            insertVideoDialogView = new CommonDialog(context, insertVideoDialog);
            TextView albumBtn = (TextView) insertVideoDialog.findViewById(R.id.albumVideo);
            albumBtn.setOnClickListener(activityListener);
            TextView cameraBtn = (TextView) insertVideoDialog.findViewById(R.id.cameraVideo);
            cameraBtn.setOnClickListener(activityListener);
            TextView linkBtn = (TextView) insertVideoDialog.findViewById(R.id.linkVideo);
            linkBtn.setOnClickListener(activityListener);
            LinearLayout closeBox = (LinearLayout) insertVideoDialog.findViewById(R.id.closePopupInnerWrapper);
            closeBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertVideoDialogView.dismiss();
                }
            });
        }
        insertVideoDialogView.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the camera photo. Without EXTRA_OUTPUT on the intent, the camera app returns
        // only a small Bitmap in the "data" extra; it is compressed to JPEG at quality 100,
        // written to currentPhotoPath, added to the draft's local photo list and the grid is
        // redrawn. Any failure, such as a missing extra, shows ACTION_FAILED; a non-OK result
        // deletes the temp file.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == TAKE_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Bundle extras = intent.getExtras();
                    myBitmap = (Bitmap)extras.get("data");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    mContent = bos.toByteArray();

                    OutputStream outStream = new BufferedOutputStream(
                            new FileOutputStream(currentPhotoPath));
                    try {
                        outStream.write(mContent);
                    } finally {
                        // Closing in finally releases the file even when the write throws.
                        outStream.close();
                    }
                    // The grid is redrawn the same way as in onCreate: local photos with reload
                    // true, then the uploaded list added above them.
                    proEditState.getProPhotos().add(currentPhotoPath);
                    listPhotos(proEditState.getTotalPhotos(), true);
                    listPhotos(proEditState.getProPhotosUploaded(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(AddProductActivity.this,
                            getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
                }
            } else {
                PictureUtil.deleteTempFile(currentPhotoPath);
            }
        }
    }

    /**
     * Opens the camera only when both camera and storage-write permission are granted; otherwise
     * it requests both with request code 0 and no capture starts on this tap. createImageFile runs
     * in both cases right after the intent is sent, before any result can be delivered, so
     * currentPhotoPath is set when onActivityResult reads it.
     */
    private void takePhoto() {
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
        try {
            createImageFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "photo_" + timeStamp + ".jpg";
        File image = new File(PictureUtil.getAlbumDir(), imageFileName);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Needs camera, storage-write and storage-read permission; with all three it opens
     * VideoCameraActivity without awaiting a result, otherwise it requests all three with code 0.
     */
    private void takeVideo() {
        if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startActivity(new Intent(this, VideoCameraActivity.class));
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        }
    }

    /**
     * Shown by validatePro when the listing has neither photos nor video. The dialog is built
     * once; both buttons are relabelled and routed to activityListener on every call.
     */
    private void popupPhotoComfirmDialog() {
        View memberLayout = LayoutInflater.from(context).inflate(R.layout.confirm_dialog_cc, null);
        if (photoComfirmDialogView == null) {
            photoComfirmDialogView = new CommonDialog(context, memberLayout);
        }
        TextView tipView = (TextView) photoComfirmDialogView.findViewById(R.id.tipText);
        tipView.setText(R.string.photos_empty_tip);

        TextView cancelBtn = (TextView) photoComfirmDialogView.findViewById(R.id.actCancel);
        cancelBtn.setText(R.string.continue_submit);
        cancelBtn.setOnClickListener(activityListener);

        TextView confirmBtn = (TextView) photoComfirmDialogView.findViewById(R.id.actConfirm);
        confirmBtn.setText(R.string.add_item_photos);
        confirmBtn.setOnClickListener(activityListener);
        photoComfirmDialogView.show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows a toast and then
     * focuses the field or opens the screen that fixes it: title, tags, detail, city, prices,
     * category, item type with delivery fee, and finally photos or video. Limits apply to trimmed
     * text: title 1 to 200 characters, at most 3 tags and 30 characters of tags, detail up to
     * 2000.
     */
    private boolean validatePro() {
        String title = titleInpView.getText().toString().trim();
        if (Utils.isNullOrEmpty(title)) {
            Toast.makeText(this, getResources().getString(R.string.V000012), Toast.LENGTH_SHORT).show();
            titleInpView.requestFocus();
            return false;
        }
        if (title.length() > 200) {
            Toast.makeText(this, getResources().getString(R.string.V000013)
                    + "200" + getResources().getString(R.string.V000014),
                    Toast.LENGTH_SHORT).show();
            titleInpView.requestFocus();
            return false;
        }
        String tags = tagInpView.getText().toString().trim();
        // Full-width and ASCII commas become spaces before splitting on single spaces, so adjacent
        // separators add pieces: "a, b" becomes "a  b" and splits into "a", "" and "b", three
        // pieces. An empty field splits into one empty piece and passes.
        tags = tags.replace("，", " ");
        tags = tags.replace(",", " ");
        String[] tagArr = tags.split(" ");
        int tagCount = tagArr.length;
        if (tagCount > 3) {
            Toast.makeText(this, getResources().getString(R.string.V000015) + "3"
                    + getResources().getString(R.string.V000016), Toast.LENGTH_SHORT).show();
            tagInpView.requestFocus();
            return false;
        }
        // The 30-character limit applies to the text after comma replacement, spaces included.
        if (tags.length() > 30) {
            Toast.makeText(this, getResources().getString(R.string.V000017), Toast.LENGTH_SHORT).show();
            tagInpView.requestFocus();
            return false;
        }
        String detail = shInpView.getText().toString().trim();
        if (detail.length() > 2000) {
            Toast.makeText(this, getResources().getString(R.string.V000018)
                    + "2000"
                    + getResources().getString(R.string.V000019), Toast.LENGTH_SHORT).show();
            shInpView.requestFocus();
            return false;
        }
        // City, prices and category are read from the draft because other screens set them; a
        // missing one sends the user to that screen.
        String cityId = proEditState.getCityId();
        if (Utils.isNullOrEmpty(cityId)) {
            Toast.makeText(this, getResources().getString(R.string.V000020), Toast.LENGTH_SHORT).show();
            saveItemEditState();
            Intent intent = new Intent(this, ProductLocSetActivity.class);
            startActivity(intent);
            return false;
        }
        String prices = proEditState.getPrices();
        if (Utils.isNullOrEmpty(prices)) {
            String itemType = proEditState.getItemType();
            String toastMsg = getResources().getString(R.string.PLEASE_ENTER_PRICE);
            if ("auction".equals(itemType)) {
                toastMsg = getResources().getString(R.string.PLEASE_ENTER_AUCTION_PRICE);
            }
            Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
            goToTradeSet();
            return false;
        }
        String proCat = proEditState.getCats();
        if (Utils.isNullOrEmpty(proCat)) {
            Toast.makeText(this, getResources().getString(R.string.PLEASE_SELECT_A_CATEGORY), Toast.LENGTH_SHORT).show();
            saveItemEditState();
            Intent intent = new Intent(this, ProductCatSetActivity.class);
            startActivity(intent);
            return false;
        }
        // Local and uploaded photos are counted together for the final photo-or-video check.
        int photoCount = proEditState.getTotalPhotos().size() + proEditState.getProPhotosUploaded().size();
        String itemType = proEditState.getItemType();
        if (Utils.isNullOrEmpty(itemType)) {
            Toast.makeText(this,
                    getResources().getString(R.string.PLEASE_SELECT_A_TRANSACTION_TYPE),
                    Toast.LENGTH_SHORT).show();
            return false;
        } else if ("free".equals(itemType)) {
            float deliveryFeeF = Utils.toFloatValue(proEditState.getDeliveryFee());
            if (deliveryFeeF <= 0) {
                Toast.makeText(this,
                        getResources().getString(R.string.DELIVERY_FEE_INVALID),
                        Toast.LENGTH_SHORT).show();
                goToTradeSet();
                return false;
            }
        }
        // No photos and no video opens a confirm dialog instead of a plain failure; its continue
        // button calls submitPro directly.
        if (photoCount == 0 && null == proEditState.getVideo()) {
            popupPhotoComfirmDialog();
            return false;
        }
        return true;
    }

    private void goToTradeSet() {
        Intent intent = new Intent(this, ProductTradeSetActivity.class);
        startActivity(intent);
    }

    private void submitPro() {
        // Disabling the save button blocks a second post while this one is out; postHandler
        // enables it again. Form text is read trimmed from the views and everything else from the
        // draft, all captured as finals before the worker starts. The SubmitShWS reply goes to
        // postHandler, and the saving dialog replaces loadingDialog.
        saveBtnView.setEnabled(false);
        final String bizId = proEditState.getBizId();
        final String proId = proEditState.getProId();
        final String cat = proEditState.getCats();
        final String title = titleInpView.getText().toString().trim();
        final String shInp = shInpView.getText().toString().trim();
        final String tag = tagInpView.getText().toString().trim();
        final String prices = proEditState.getPrices();
        final String boundaryPrices = proEditState.getBoundaryPrices();

        final String auctionStepPrice = proEditState.getAuctionStepPrice();
        final String auctionBeginsDate = proEditState.getAuctionBeginsDate();
        final String auctionBeginsTime = proEditState.getAuctionBeginsTime();
        final String auctionEndsDate = proEditState.getAuctionEndsDate();
        final String auctionEndsTime = proEditState.getAuctionEndsTime();

        final String countryId = proEditState.getCountryId();
        final String provId = proEditState.getProvinceId();
        final String cityId = proEditState.getCityId();
        final String countyId = proEditState.getCountyId();
        final String address1 = proEditState.getAddress();
        final String neighbors = proEditState.getNeighbor();
        final String exchangeCat = proEditState.getExchangeCat();
        final String exchangeDesc = proEditState.getExchangeDesc();
        final String tradeReasonDesc = proEditState.getTradeReasonDesc();
        final String recommendDesc = proEditState.getRecommendDesc();
        final String deliveryFee = proEditState.getDeliveryFee();
        final String inventory = proEditState.getInventory();
        final String itemType = proEditState.getItemType();
        final int itemNew = proEditState.getItemNew();
        final String circleId = proEditState.getCircleId();
        final String priceOri = proEditState.getPriceOri();
        final String newPercentage = proEditState.getNewPercentage();
        try {
            new Thread() {
                @Override
                public void run() {
                    // The worker thread gets its own Looper so code that needs one can run on it.
                    // The looper is quit once the reply is posted to postHandler, so Looper.loop()
                    // returns and the thread ends.
                    Looper.prepare();
                    String returnMsg = new SubmitShWS().request(context, bizId, circleId, proId, cat, title,
                            shInp, tag, prices, priceOri, boundaryPrices, newPercentage, countryId,
                            provId, cityId, countyId, address1, neighbors, exchangeCat, exchangeDesc,
                            tradeReasonDesc, recommendDesc, deliveryFee, inventory, itemType, itemNew,
                            auctionStepPrice, auctionBeginsDate, auctionBeginsTime, auctionEndsDate, auctionEndsTime);
                    Message msg = new Message();
                    MsgWrapper.wrap(returnMsg, msg);
                    postHandler.sendMessage(msg);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = createLoadingDialog(context,
                getResources().getString(R.string.BASE_DATA_SAVING));
        loadingDialog.show();
    }

    /**
     * Runs on PullThread. Requests the product record for proId and wraps the reply into msg; on
     * an exception msg is left as it was and still sent.
     */
    private void pullData(Message msg) {
        try {
            String rtnMsg = new EditProductWS().request(context, proId);
            MsgWrapper.wrap(rtnMsg, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void reloadPage() {
        Intent intent = new Intent(this, AddProductActivity.class);
        startActivity(intent);
    }

    /**
     * Last step of a save: closes the dialog, clears the draft through proEditStateSaved, which
     * postHandler must already have set, and opens ProductAddedActivity with the new id and the
     * values from the submit reply. This screen stays on the back stack.
     */
    private void goToAddedPage() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
        proEditStateSaved.clear();
        Bundle param1 = new Bundle();
        param1.putString("pro_id", proIdNew);
        param1.putString("isAdderBizMember", isAdderBizMember);
        param1.putString("isAdderBizMembershipExpired", isAdderBizMembershipExpired);
        param1.putString("isShop", isShop);
        param1.putString("isShopExpired", isShopExpired);
        param1.putString("addContactPrice", addContactPrice);
        Intent intent = new Intent(this, ProductAddedActivity.class);
        intent.putExtras(param1);
        startActivity(intent);
    }


    /**
     * Called from VideoUploadTask.onPostExecute after the file upload; it closes the dialog and
     * records the URL on the product. An exception, such as a null dialog, shows saving_failed and
     * skips the update.
     */
    private void uploaded(final String videoUrl) {
        try {
            loadingDialog.cancel();
            updateProVideo(videoUrl);
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.saving_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the draft's product id and the video URL to UpdateShVideoWS on a worker thread;
     * uploadVideoHandler gets the reply. It uses the same prepare, quit, loop sequence as
     * updateProPhotos.
     */
    private void updateProVideo(final String videoUrl) {
        try {
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    String rtnStr = new UpdateShVideoWS().request(context, proEditState.getProId(), videoUrl);
                    Message msg = new Message();
                    MsgWrapper.wrap(rtnStr, msg);
                    uploadVideoHandler.sendMessage(msg);
                    Looper.myLooper().quit();
                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a video in the draft, since getVideo() is used without a null check. A duration
     * above 60000 stops here with a toast, and no upload or screen change follows. Otherwise
     * uploadVideo runs on a new thread with its own Looper.
     */
    protected void uploadVideoRunnable() {
        final int maxDuration = 60000;
        if (maxDuration < proEditState.getVideo().getDuration()) {
            Toast.makeText(this,
                    getResources().getString(R.string.VIDEO_TO_LONG), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            new Thread() {
                @Override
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
     * Hands the draft video's path and the trailing "0" marker to a VideoUploadTask; with no video
     * in the draft no task is executed. A failure shows UPLOADING_FAILED and closes the dialog.
     */
    private void uploadVideo() {
        try {
            loadingDialog = createLoadingDialog(context,
                    getResources().getString(R.string.VIDEO_UPLOADING));
            loadingDialog.show();
            VideoUploadTask filePostTask = new VideoUploadTask();
            MyVideoBean myVideoBean = proEditState.getVideo();
            if (null != myVideoBean) {
                filePostTask.execute(myVideoBean.getPath(), "0");
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.UPLOADING_FAILED),
                    Toast.LENGTH_SHORT).show();
            loadingDialog.cancel();
        }
    }

    /**
     * Asks UploadProgressWS for progress on the session id that VideoUploadTask stored in the
     * draft and posts the reply to uploadProgressHandler. The request blocks, which is why
     * schedule runs it on its own thread.
     */
    private void uploadProgress() {
        try {
            String sessionId = proEditState.getSessionId();
            String rstStr = new UploadProgressWS().request(context, sessionId);
            Message msg = new Message();
            MsgWrapper.wrap(rstStr, msg);
            uploadProgressHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the initial fetch off the main thread and always hands the message to respHandler,
     * including when pullData left it unwrapped.
     */
    class PullThread extends Thread {
        @Override
        public void run() {
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    /**
     * Uploads the draft video as a multipart post; resultSet collects the values MessageHelper
     * returns, and a return value of "0" counts as success.
     */
    private class VideoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... filePaths) {
            List<File> files = new ArrayList<File>();
            String rtnVal = "0";
            // the last argument is a marker, not a file
            for (int i = 0; i < filePaths.length - 1; i++) {
                String filePath = filePaths[i];
                File file = new File(filePath);
                // Paths that are not regular files are dropped without notice, so the post can go
                // out with fewer files than given.
                if (file.isFile()) {
                    files.add(file);
                }
            }
            Map<String, String> params = new HashMap<String, String>();
            // The session id is made once and kept in the draft, so the upload and the progress
            // poll in uploadProgress share it; it is sent both in the URL query and in the form
            // params.
            String sessionId = proEditState.getSessionId();
            if (Utils.isNullOrEmpty(sessionId)) {
                sessionId = Utils.getSessionId();
                proEditState.setSessionId(sessionId);
            }
            params.put("session_id", sessionId);
            // addLoggedUser, from the superclass side, adds the logged-in user's fields to params.
            addLoggedUser(params);
            MessageHelper messageHelper = new MessageHelper(AddProductActivity.this);
            String uploadUrl = LesConst.WEB_SERVICE_ROOT + "/ws/vvcommunity_upl_video?session_id=" + sessionId;
            rtnVal = messageHelper.sendParamsPosts(uploadUrl, files, params, resultSet);
            return rtnVal;
        }

        @Override
        protected void onPostExecute(String rtnMsg) {
            if ("0".equals(rtnMsg)) {
                String videoUrl = null;
                if (resultSet.size() > 0) {
                    videoUrl = Utils.decodeUTF8(resultSet.get(0), "");
                }
                proEditStateSaved.setVideoUrl(videoUrl);
                proEditState.setVideoUrl(videoUrl);
                uploaded(videoUrl);
            } else {
                Toast.makeText(AddProductActivity.this, getResources().getString(R.string.DATA_POSTING_FAILED),
                        Toast.LENGTH_SHORT).show();
                loadingDialog.cancel();
            }
        }
    }

    /**
     * Uploads all photo files for one product in a single multipart post, then passes the first
     * returned value to updateProPhotos with the product id and detail.
     */
    private class PhotoUploadTask extends AsyncTask<String, Void, String> {
        private List<String> resultSet = new ArrayList<String>();
        private String shId = null;
        private String detail = null;

        /**
         * Both setters must be called before execute, since doInBackground and onPostExecute read
         * these fields.
         */
        public void setProId(String shId) {
            this.shId = shId;
        }
        public void setDetail(String detail) {
            this.detail = detail;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... filePaths) {
            List<File> files = new ArrayList<File>();
            String rtnVal = "0";
            // the last argument is a marker, not a file
            for (int i = 0; i < filePaths.length - 1; i++) {
                String filePath = filePaths[i];
                File file = new File(filePath);
                if (file.isFile()) {
                    files.add(file);
                }
            }
            Map<String, String> params = new HashMap<String, String>();
            // pro_id ties the uploaded files to the product that submitPro saved.
            params.put("pro_id", shId);
            addLoggedUser(params);
            MessageHelper messageHelper = new MessageHelper(AddProductActivity.this);
            String uploadUrl = LesConst.WEB_SERVICE_ROOT + "/sh/upl_sh_photos";
            rtnVal = messageHelper.sendParamsPosts(uploadUrl, files, params, resultSet);
            return rtnVal;
        }

        @Override
        protected void onPostExecute(String rtnMsg) {
            if ("0".equals(rtnMsg)) {
                String url = null;
                if (resultSet.size() > 0) {
                    url = resultSet.get(0);
                }
                updateProPhotos(shId, detail, url);
            } else {
                Toast.makeText(AddProductActivity.this, getResources()
                                .getString(R.string.DATA_POSTING_FAILED), Toast.LENGTH_SHORT).show();
                int uploadingCount = proEditStateSaved.getUploadingCount() - 1;
                proEditStateSaved.setUploadingCount(uploadingCount);
                if (uploadingCount <= 0) {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                        proEditStateSaved.clear();
                    }
                }
            }
        }
    }

    /**
     * At 100 percent it expects the WebView's parent to be a FrameLayout whose second child, when
     * present, is also a FrameLayout, and empties that child. Activity.setProgress takes 0 to
     * 10000, so the 0 to 100 value is scaled by 100: 50 becomes 5000.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                FrameLayout fl = (FrameLayout) view.getParent();
                FrameLayout fl2 = (FrameLayout) fl.getChildAt(1);
                if (fl2 != null) fl2.removeAllViews();
            }
            AddProductActivity.this.setProgress(newProgress * 100);
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Polls upload progress on one background thread: the first run happens at once, then every
     * 2000 ms at a fixed rate. The empty catch keeps the task alive, since a
     * ScheduledExecutorService stops rerunning a task that throws. Each call makes a new executor
     * and overwrites scheduler.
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
}
