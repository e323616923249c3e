/*
 * Shows all photos of one product in a swipeable ViewFlipper and lets the user share, save or
 * favourite the photo on screen. onCreate reads the product id and start index from the launching
 * intent, binds the views and starts PullThread, whose web-service reply is posted to respHandler
 * on the main thread. respHandler fills photoList and adds one ImageView per photo to the flipper,
 * then shows child start. The fields pos, currentPicUrl and currentPic describe the shown photo:
 * printCalculateInfo refreshes them after a load or a fling, and the menu actions read whatever it
 * last stored.
 */
package com.lanvavio.sh.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.product.FavPhotoWS;
import com.lanvavio.sh.webservice.endpoint.product.ShowProductPhotosWS;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 产品图片相册(用于浏览产品的所有图片)
 */
public class ProductPhotoGalleryActivity extends ActivityBase {
    /** 用户保存下载图片的目录 */
    private static final String ALBUM_PATH = Environment
            .getExternalStorageDirectory() + "/sh/download/sh/";
    /**
     * Refers to the activity itself; the background threads, web-service calls, inflaters and the
     * adapter all use it as their Context.
     */
    private final Context context = this;
    /**
     * Product whose photos are requested; it is filled in from the "pro_id" string extra in
     * onCreate.
     */
    private long proId;
    /**
     * Index of the first photo to show. It is sent to the photo service, used as the flipper child
     * to display after loading, and passed on unchanged by the refresh button.
     */
    private int start = 0;
    /**
     * Zero-based index of the flipper child on screen. onFling wraps it at both ends in step with
     * ViewFlipper's own wrapping in showNext and showPrevious.
     */
    private int pos = 0;
    /**
     * Full photo URLs (WEBSITE_ROOT plus each returned path) in the same order as the flipper
     * children. It stays null until a non-empty reply is parsed, and onFling checks this before it
     * allows any swipe.
     */
    private List<String> photoList = null;

    private RelativeLayout bannerBoxView;
    private ImageView backBtnView;
    private TextView pageTitleView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private ImageView refreshBtnView;

    private LinearLayout photoGalleryView;
    private ViewFlipper viewPagerView;

    private LinearLayout opPicOptsBoxView;

    /**
     * 设置选项框
     */
    private PopupWindow settingsWindow;
    /**
     * 设置选项(弹出菜单)
     */
    private ListView settingsOptItemsView;
    /**
     * 设置选项列表
     */
    private String[] settingsOptItemList;

    /** 当前图片地址 */
    private String currentPicUrl = null;
    /** 当前图片 */
    private Bitmap currentPic = null;

    /**
     * 页面数据响应句柄
     */
    private Handler respHandler;

    /**
     * 下载图片响应句柄
     */
    private Handler downloadPhotoHandler;

    /**
     * 添加图片到个人中心响应句柄
     */
    private Handler addPhotoToFavHandler;

    /** Gesture identification */
    GestureDetector gDetector = null;

    /**
     * respHandler must exist before PullThread starts, because the thread posts its reply to it.
     * The download and favourite handlers are created afterwards, because only menu actions use
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_photo_gallery);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are read as strings, the same form the refresh button writes them in. 0L
            // and 0 are the fallbacks handed to Utils.
            proId = Utils.toLongValue(intent.getStringExtra("pro_id"), 0L);
            start = Utils.toIntValue(intent.getStringExtra("start"), 0);
            // The title counts from pos + 1, so a start of 2 shows "3 / n" once loading has
            // finished.
            pos = start;
        }

        // BannerBox UI
        bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
        /**
         * 返回主页 backBtnView
         */
        backBtnView = (ImageView) findViewById(R.id.backBtn);
        // activityListener is a field initialiser, so it has already run when the constructor
        // finished and is non-null here, even though it is declared further down.
        backBtnView.setOnClickListener(this.activityListener);
        /**
         * 页标题 pageTitleView
         */
        pageTitleView = (TextView) findViewById(R.id.pageTitle);
        /**
         * 数据载入中提示 dataLoadingBoxView
         */
        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        /**
         * 数据载入失败提示 loadFailedBoxView
         */
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        /**
         * 刷新 refreshBtnView
         */
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(this.activityListener);

        // PhotoGallery UI
        photoGalleryView = (LinearLayout) findViewById(R.id.photoGallery);
        viewPagerView = (ViewFlipper) findViewById(R.id.viewPager);

        // BottomToolbar UI
        opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
        // Tapping the bottom options box opens the same popup menu that the hardware menu key
        // opens.
        opPicOptsBoxView.setOnClickListener(this.activityListener);

        // 设置手势识别
        gDetector = new GestureDetector(new GestureListener());

        /**
         * 载入数据的响应Handler
         */
        respHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Any exception while parsing the reply or building the flipper ends in the same
                // DATA_UNLOADED failure box.
                try {

                    /** 隐藏等待栏 */
                    dataLoadingBoxView.setVisibility(View.GONE);

                    int what = msg.what;
                    Bundle data = msg.getData();
                    // what and the "pro_photos" bundle entry come from MsgWrapper.wrap in
                    // pullData. Any what other than YES is shown as a connection error.
                    if (what == LesConst.YES) {
                        /**
                         * 图片列表
                         */
                        String photos = data.getString("pro_photos");

                        // An empty photo string is reported here as DATA_UNLOADED, so parsePhotos
                        // is only called with text in it.
                        if (Utils.isNullOrEmpty(photos)) {
                            loadFailedTextView
                                    .setText(getResources().getString(
                                            R.string.DATA_UNLOADED));
                            // 显示错误信息框
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                        } else {
                            parsePhotos(photos);
                            // setDisplayedChild must come after parsePhotos, because only then do
                            // the children exist that start indexes.
                            viewPagerView.setDisplayedChild(start);
                            // Sets the "pos+1 / total" title and records the URL and bitmap that
                            // the menu actions work on.
                            printCalculateInfo();
                        }
                    } else {
                        loadFailedTextView.setText(getResources().getString(
                                R.string.CONN_NOT_AVAILABLE));
                        // 显示错误信息框
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(
                            R.string.DATA_UNLOADED));
                    // 显示错误信息框
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };

        /**
         * 开启线程拉取数据
         */
        new PullThread().start();

        /**
         * 保存文件到SD卡响应句柄
         */
        downloadPhotoHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The message is read before the try, so the catch block can still show it if
                // building the toast fails.
                int what = msg.what;
                String message = msg.getData().getString("res_msg");

                try {
                    // On YES the toast shows res_msg, such as the save directory. Any other value
                    // shows the generic connection string in its place, not the DOWNLOAD_FAILED
                    // text that the runnable put in res_msg.
                    if (what == LesConst.YES) {
                        /** 提示成功消息 */
                        Toast.makeText(ProductPhotoGalleryActivity.this,
                                message, Toast.LENGTH_SHORT).show();
                    } else {
                        /**
                         * 提示错误消息
                         */
                        Toast.makeText(
                                ProductPhotoGalleryActivity.this,
                                getResources().getString(
                                        R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    /**
                     * 提示错误消息
                     */
                    Toast.makeText(ProductPhotoGalleryActivity.this, message,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        /**
         * 添加图片到个人中心响应句柄
         */
        addPhotoToFavHandler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // what is set by MsgWrapper.wrap from the favourite service's reply in
                    // favPhoto.
                    if (msg.what == LesConst.YES) {
                        Toast.makeText(
                                ProductPhotoGalleryActivity.this,
                                getResources().getString(R.string.FAV_SUCCEED),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        /**
                         * 提示错误消息
                         */
                        Toast.makeText(
                                ProductPhotoGalleryActivity.this,
                                getResources().getString(
                                        R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    /**
                     * 提示错误消息
                     */
                    Toast.makeText(
                            ProductPhotoGalleryActivity.this,
                            getResources().getString(R.string.FAV_FAILED),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * 执行数据加载线程
     */
    class PullThread extends Thread {
        /**
         * pullData catches every exception itself, so sendMessage is always reached and
         * respHandler always hides the loading box, even when the message was never filled.
         */
        @Override
        public void run() {
            // 需要加载的数据
            Message pullDataMsg = new Message();
            pullData(pullDataMsg);
            respHandler.sendMessage(pullDataMsg);
        }
    }

    /**
     * 拉取产品图片
     * 
     * @param msg
     */
    private void pullData(Message msg) {
        try {
            ShowProductPhotosWS productPhotosWS = new ShowProductPhotosWS();
            // proId and start come from the intent. LesConst.TOP_100 is passed unchanged as the
            // third request argument.
            String respMsg = productPhotosWS.request(context, proId,
                    this.start, LesConst.TOP_100);
            // Copies the service reply into msg's what and data. If request or wrap throws, msg is
            // sent as it was created.
            MsgWrapper.wrap(respMsg, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析图片信息
     * 
     * @param picsData
     */
    private void parsePhotos(String picsData) {
        // An empty input only shows a toast; photoList and the flipper are left unchanged.
        if (Utils.isNullOrEmpty(picsData)) {
            Toast.makeText(this, getResources().getString(R.string.no_photos),
                    Toast.LENGTH_SHORT).show();
        } else {
            // A fresh list is built on each call, so photoList holds only the latest reply.
            photoList = new ArrayList<String>();

            // Each entry is a path relative to WEBSITE_ROOT. For example, "a.jpg" + separator +
            // "b.jpg" yields two URLs, WEBSITE_ROOT + "a.jpg" and WEBSITE_ROOT + "b.jpg".
            String[] photosArr = picsData.split(LesConst.OBJECT_SP);
            for (String photo : photosArr) {
                photoList.add(LesConst.WEBSITE_ROOT + photo);
            }
            // The raw relative paths are passed on, so parsePhotoInfo adds the WEBSITE_ROOT prefix
            // itself.
            parsePhotoInfo(photosArr);
        }
    }

    /**
     * Adds one flipper child per path, in array order, so child i matches photoList entry i and
     * pos can index both.
     */
    private void parsePhotoInfo(String[] photoList) {
        for (int i = 0; i < photoList.length; i++) {
            String photo = LesConst.WEBSITE_ROOT + photoList[i];
            // The root of photo_gallery_item must be an ImageView, or this cast throws and
            // respHandler shows DATA_UNLOADED.
            ImageView image = (ImageView) View.inflate(context,
                    R.layout.photo_gallery_item, null);
            // The tag holds the full URL; printCalculateInfo reads it back to learn which photo
            // child pos shows.
            image.setTag(photo);
            this.viewPagerView.addView(image);
            // Each view and its full URL are handed to loadGalleryImage right after the view joins
            // the flipper.
            loadGalleryImage(image, photo);
        }
    }

    /**
     * Builds the title from pos and the list size, so pos 0 of 5 photos gives "1 / 5"; with
     * photoList null the total shows as 1. It then captures the URL and the drawing-cache bitmap
     * of child pos.
     */
    @SuppressWarnings("deprecation")
    private void printCalculateInfo() {
        try {
            int picSize = (photoList == null ? 1 : photoList.size());
            pageTitleView.setText((pos + 1) + " / " + picSize);
            ImageView imageView = (ImageView) viewPagerView.getChildAt(pos);
            if (imageView != null) {
                // getDrawingCache returns only what the view has rendered so far and can be null,
                // which then becomes currentPic.
                imageView.buildDrawingCache();
                currentPicUrl = (String) imageView.getTag();
                currentPic = imageView.getDrawingCache();
            }
        } catch (Exception e) {
            // An exception here only shows a toast; the title and current-photo fields keep
            // whatever this call had already set.
            Toast.makeText(this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * 点击事件监听(全局)
     */
    private View.OnClickListener activityListener = new View.OnClickListener() {
        // Refresh starts a new instance of this activity with the same pro_id and start extras
        // instead of reloading in place, and this instance is not finished here.
        @Override
        public void onClick(View view) {
            if (R.id.backBtn == view.getId()) {
                // 返回主页事件处理
                back();
            } else if (R.id.refreshBtn == view.getId()) {// 刷新事件处理
                Bundle bundle = new Bundle();
                bundle.putString("pro_id", "" + proId);
                bundle.putString("start", "" + start);
                Intent intent = new Intent(ProductPhotoGalleryActivity.this,
                        ProductPhotoGalleryActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else if (R.id.opPicOptsBox == view.getId()) {
                // 菜单项处理
                popupSettings();
            }
        }
    };

    /**
     * 设置菜单项监听器
     */
    private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener() {
        // Positions follow the order of R.array.pic_settings_items: 0 shares, 1 saves, 2
        // favourites. Any other position does nothing and leaves the popup open.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (position == 0) {
                settingsWindow.dismiss();
                // 后台线程下载并分享图片
                URLImageGetter imageGetter = new URLImageGetter(context);
                imageGetter.getDrawable(currentPicUrl);
            } else if (position == 1) {
                settingsWindow.dismiss();
                // The shown photo is read again, now that it has been drawn.
                printCalculateInfo();
                new Thread(saveFileRunnable).start();
            } else if (position == 2) {
                settingsWindow.dismiss();
                // Favouriting needs a logged-in user; otherwise the login popup is shown and
                // nothing is sent.
                if (AppConst.userState.isLoggedIn()) {
                    favPhoto();
                } else {
                    /**
                     * 弹出登录框
                     */
                    popupLoginWindow(null);
                }
            }
        }
    };

    /**
     * 下载文件
     */
    private Runnable saveFileRunnable = new Runnable() {
        // Runs on its own thread, so the result reaches the UI through downloadPhotoHandler. Any
        // exception, including compress on a null currentPic, is reported with what = NO.
        @Override
        public void run() {
            try {
                /** 保存图片到SD卡 */
                saveFile(currentPic, PictureUtil.createImageFile());
                Message msg = new Message();
                msg.what = LesConst.YES;
                // The message names the directory, not the generated file name.
                msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
                downloadPhotoHandler.sendMessage(msg);
            } catch (Exception e) {
                /**
                 * 提示错误消息
                 */
                Message msg = new Message();
                msg.what = LesConst.NO;
                msg.getData().putString(
                        "res_msg",
                        getResources().getString(R.string.DOWNLOAD_FAILED));
                downloadPhotoHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Wraps ImageGetterAsyncTask. getDrawable never returns an image to its caller; the downloaded
     * picture is handed to shareTo instead.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        TextView textView;
        Context context;

        public URLImageGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            new ImageGetterAsyncTask().execute(source);
            return null;
        }

        /**
         * Returns a rectangle as wide as the default display with a 3:4 height, for example 1080 x
         * 810 on a display 1080 pixels wide. context must be an Activity, or the cast throws.
         */
        public Rect getDefaultImageBounds(Context context) {
            int deviceWidth = ((Activity) context).getWindowManager()
                    .getDefaultDisplay().getWidth();
            int deviceHeight = deviceWidth * 3 / 4;
            Rect imageBound = new Rect(0, 0, deviceWidth, deviceHeight);
            return imageBound;
        }

        public class ImageGetterAsyncTask extends
                AsyncTask<String, Void, Drawable> {

            /**
             * Runs on the main thread. A null result, from any failed download, ends here with no
             * share and no message.
             */
            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    shareTo(result);
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                return fetchDrawable(params[0]);
            }

            /**
             * Downloads the URL, converts it to a bitmap via ImageUtil, applies maxZoom, and wraps
             * the result in a BitmapDrawable before fitting its bounds.
             */
            public Drawable fetchDrawable(String urlString) {
                Drawable drawable = null;
                try {
                    URL url = new URL(urlString);

                    Bitmap bitmap = ImageUtil.drawableToBitmap(Drawable
                            .createFromResourceStream(
                                    context.getResources(), null,
                                    url.openStream(), "", null));

                    maxZoom(bitmap);

                    drawable = new BitmapDrawable(getResources(), bitmap);

                } catch (Exception e) {
                    // Any failure while opening, decoding or converting the image gives null, so
                    // no bounds are computed.
                    return null;
                }
                Rect imageBoundPortrait = getDefaultImageBounds(context);
                int defaultWidth = imageBoundPortrait.width();
                int defaultHeight = imageBoundPortrait.height();
                // The larger ratio decides the fit. A 2160 x 1080 image in a 1080 x 810 box gives
                // ratios 2.0 and 1.33, so the scale is 2 and the bounds become 1080 x 540.
                double scale1 = ((double) drawable.getIntrinsicWidth())
                        / defaultWidth;
                double scale2 = ((double) drawable.getIntrinsicHeight())
                        / defaultHeight;

                double scale = (scale1 > scale2 ? scale1 : scale2);
                // Clamping to 1 means images are only ever shrunk. A 540 x 300 image, with ratios
                // 0.5 and 0.37, keeps 540 x 300.
                if (scale < 1) {
                    scale = 1;
                }

                drawable.setBounds(0, 0,
                        (int) (drawable.getIntrinsicWidth() / scale),
                        (int) (drawable.getIntrinsicHeight() / scale));

                return drawable;
            }
        }
    }

    /**
     * 菜单项Adapter
     */
    private final class SettingsOptItemsAdapter extends BaseAdapter {
        /**
         * Backs the popup ListView from settingsOptItemList, which popupSettings assigns before it
         * creates this adapter.
         */
        @Override
        public int getCount() {
            return settingsOptItemList.length;
        }

        @Override
        public Object getItem(int position) {
            return settingsOptItemList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row view is inflated only when the list has none to recycle; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.popup_opt_item, null);
                viewHolder = new ViewHolder();
                viewHolder.popupOptItem = (TextView) convertView
                        .findViewById(R.id.popupOptItem);

                convertView.setTag(viewHolder);
                /*
                 * The convertView tag use to cache the views to get rid of
                 * findViewById each time to optimize system performance
                 */
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.popupOptItem.setText(settingsOptItemList[position]);
            return convertView;
        }

        /**
         * Cache the UI container controls to optimize the system performance
         */
        private final class ViewHolder {
            TextView popupOptItem;
        }
    }

    /**
     * 初始化设置选项框
     */
    private void popupSettings() {
        // The string array and popupView are built on every call, but they are used only on the
        // first call. Later calls show the window created then, with its original list.
        String[] settingsOptItems = getResources().getStringArray(
                R.array.pic_settings_items);

        View popupView = LayoutInflater.from(context).inflate(
                R.layout.popup_opts, null);

        if (null == settingsWindow) {
            settingsOptItemsView = (ListView) popupView
                    .findViewById(R.id.popupOptItems);
            settingsOptItemsView.setOnItemClickListener(picOptClickListener);

            settingsOptItemList = settingsOptItems;
            settingsOptItemsView
                    .setAdapter(new SettingsOptItemsAdapter());
            // PopupWindow takes the width in pixels, so the menu is 240 px wide on any screen
            // density; its height wraps the rows.
            settingsWindow = new PopupWindow(popupView, 240,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // 为了点击一下即可消失
            settingsWindow.setBackgroundDrawable(new BitmapDrawable());
            settingsWindow.setFocusable(true);
            // 设置外部可触摸
            settingsWindow.setOutsideTouchable(true);
        }

        // Drops the menu below the options box, shifted 165 px to the left of its left edge.
        settingsWindow
                .showAsDropDown(opPicOptsBoxView, -165, 0);
        settingsWindow.update();
    }

    /**
     * 收藏图片
     */
    private void favPhoto() {
        // The service call runs off the main thread. There is no try here, so an exception from
        // FavPhotoWS or MsgWrapper ends the thread without sending a message, and no toast
        // appears.
        new Thread() {
            @Override
            public void run() {
                FavPhotoWS favPhotoWS = new FavPhotoWS();
                // Sends the full URL of the photo last captured by printCalculateInfo, which is
                // null if nothing has been captured yet.
                String respMsg = favPhotoWS.request(context,
                        currentPicUrl);
                Message msg = new Message();
                MsgWrapper.wrap(respMsg, msg);
                addPhotoToFavHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * 保存图片到SD卡
     * 
     * @throws IOException
     */
    public void saveFile(Bitmap bm, String fileName) throws IOException {
        // The result of mkdirs is not checked. If the directory cannot be created,
        // FileOutputStream throws, and saveFileRunnable reports the failure.
        File dirFile = new File(ALBUM_PATH);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        File myCaptureFile = new File(ALBUM_PATH + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(myCaptureFile));
        // The file is written as JPEG at quality 80, whatever the source format was.
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
    }

    /**
     * 分享图片到第三方
     */
    private void shareTo(Drawable image) {
        String title = getResources().getString(R.string.app_name) + "图片分享 ";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "分享图片");
        share.putExtra(Intent.EXTRA_TEXT, title);
        share.putExtra("sms_body", title);
        // 新任务启动并授予读取URI的权限
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra("Kdescription", title);
        share.setType("image/*");

        try {
            Bitmap icon = ImageUtil.drawableToBitmap(image);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 has no effect on the output.
            icon.compress(Bitmap.CompressFormat.PNG, 0, bytes);
            byte[] b = bytes.toByteArray();
            File file = createImageFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(b);
            outputStream.close();
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(share, "分享图片"));
        } catch (Exception e) {
            // Failures are only printed; the user sees no message and no chooser.
            e.printStackTrace();
        }
    }

    /**
     * 硬件按键监听
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the options popup, and the event still goes on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            popupSettings();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 手势识别
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch the activity receives goes to the detector, and the detector's result is
        // returned as the activity's answer.
        return gDetector.onTouchEvent(event);
    }

    /**
     * Only onFling and onSingleTapUp act; the other callbacks return false or do nothing.
     */
    class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            // 向左滑动
            if (photoList != null && photoList.size() > 1) {
                // The direction is judged only by the x of the down and up events, and speed is
                // ignored. Equal x values fall through to return false.
                if (e1.getX() > e2.getX()) {
                    viewPagerView.setInAnimation(
                            getApplicationContext(), R.anim.push_right_in);
                    viewPagerView.setOutAnimation(
                            getApplicationContext(), R.anim.push_right_out);
                    viewPagerView.showNext();

                    // pos wraps from the last photo to 0, in step with showNext. With 3 photos,
                    // pos 2 becomes 0.
                    if (photoList != null
                            && pos < (photoList.size() - 1)) {
                        pos++;
                    } else {
                        pos = 0;
                    }
                    printCalculateInfo();
                    return true;
                }
                // 向右滑动
                else if (e1.getX() < e2.getX()) {
                    viewPagerView.setInAnimation(
                            getApplicationContext(), R.anim.push_left_in);
                    viewPagerView.setOutAnimation(
                            getApplicationContext(), R.anim.push_left_out);
                    viewPagerView.showPrevious();

                    // pos wraps from 0 to the last index, in step with showPrevious. With 3
                    // photos, pos 0 becomes 2.
                    if (pos > 0) {
                        pos--;
                    } else {
                        pos = photoList.size() - 1;
                    }
                    printCalculateInfo();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) { }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) { }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap passes currentPicUrl to popupScreenPhotoWindow. Returning false does
            // not stop the detector from reporting later gestures.
            popupScreenPhotoWindow(currentPicUrl);
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            if (viewPagerView.isFlipping()) {
                // 停止
                viewPagerView.stopFlipping();
            } else {
                // 播放
                viewPagerView.startFlipping();
            }
            return true;
        }
    }
}
