/*
 * Shows a product's photos one at a time in a swipeable flipper, with a "current / total" counter
 * in the title and a popup menu to share, save or favorite the photo on screen. onCreate wires the
 * views and the gesture detector, then starts PullThread, which asks ShowItemPhotosWS for the
 * photo list and passes the reply to respHandler on the main thread. That handler parses the JSON
 * into photoList and into one ImageView child per photo. The index pos, moved by fling gestures,
 * picks both the list entry and the flipper child, and printCalculateInfo copies that child's url
 * and drawing cache into currentPicUrl and currentPic. Sharing, saving and favoriting each work
 * from those two fields on a background thread or AsyncTask and report back through their own
 * Handler or through shareTo.
 */
package com.lanvavio.sh.community;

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
import com.lanvavio.sh.webservice.endpoint.community.ShowItemPhotosWS;
import com.lanvavio.sh.webservice.endpoint.product.FavPhotoWS;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ItemPhotoGalleryActivity extends ActivityBase {
    /**
     * Folder on external storage where saved photos are written; saveFile creates it when missing,
     * and the success toast quotes this path.
     */
    private static final String ALBUM_PATH = Environment
            .getExternalStorageDirectory() + "/sh/download/sh/";
    private final Context context = this;
    private long proId;
    /**
     * Index of the photo to open first, read from the intent and sent to the web service; it also
     * seeds pos.
     */
    private int start = 0;
    /**
     * Index of the photo now on screen, kept in step with the flipper's displayed child by onFling
     * and wrapped at both ends.
     */
    private int pos = 0;

    private List<String> photoList = null;
    /**
     * Url and rendered bitmap of the photo on screen, both refreshed by printCalculateInfo; share
     * and favorite use the url, save uses the bitmap.
     */
    private String currentPicUrl = null;
    private Bitmap currentPic = null;
    GestureDetector gDetector = null;

    private RelativeLayout bannerBoxView;
    private ImageView backBtnView;
    private TextView pageTitleView;
    private ImageView refreshBtnView;
    private LinearLayout dataLoadingBoxView;
    private LinearLayout loadFailedBoxView;
    private TextView loadFailedTextView;
    private LinearLayout photoGalleryView;
    private ViewFlipper viewPagerView;
    private LinearLayout opPicOptsBoxView;

    private String[] settingsOptItemList;
    private ListView settingsOptItemsView;
    private PopupWindow settingsWindow;

    /**
     * Each handler is created in onCreate and receives the result of one kind of background work.
     */
    private Handler respHandler;
    private Handler downloadPhotoHandler;
    private Handler addPhotoToFavHandler;

    private View.OnClickListener activityListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (R.id.backBtn == v.getId()) {
                back();
            } else if (R.id.refreshBtn == v.getId()) {
                // Reopens this activity with the same product and start index, which reruns the
                // whole load from onCreate; the new screen opens at start, not at the photo now
                // shown.
                Bundle extras = new Bundle();
                extras.putString("pro_id", "" + proId);
                extras.putString("start", "" + start);
                Intent intent = new Intent(ItemPhotoGalleryActivity.this,
                        ItemPhotoGalleryActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            } else if (R.id.opPicOptsBox == v.getId()) {
                popupSettings();
            }
        }
    };

    private AdapterView.OnItemClickListener picOptClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            // Positions follow the order of R.array.pic_settings_items as listed by
            // SettingsOptItemsAdapter, and each branch closes the popup first.
            if (position == 0) { // 分享相片
                settingsWindow.dismiss();
                // getDrawable only starts an async download and returns null; the fetched image
                // reaches shareTo from onPostExecute.
                new URLImageGetter(context).getDrawable(currentPicUrl);
            } else if (position == 1) { // 保存相片
                settingsWindow.dismiss();
                // Refreshes currentPic from the displayed child before the save thread reads it.
                printCalculateInfo();
                new Thread(saveFileRunnable).start();
            } else if (position == 2) { // 收藏相片
                settingsWindow.dismiss();
                // Favoriting needs a logged-in user; otherwise the login popup is shown and
                // nothing is sent.
                if (AppConst.userState.isLoggedIn()) {
                    favPhoto();
                } else {
                    popupLoginWindow(null);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_item_photo_gallery);

        Intent intent = getIntent();
        if (intent != null) {
            // Extras arrive as strings; a missing or unparsable value falls back to the 0 passed
            // here.
            proId = Utils.toLongValue(intent.getStringExtra("pro_id"),
                    (long) 0);
            start = Utils.toIntValue(intent.getStringExtra("start"), 0);

            // Display starts at the requested photo, so pos and start begin equal.
            pos = start;
        }
        bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);

        backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        pageTitleView = (TextView) findViewById(R.id.pageTitle);

        dataLoadingBoxView = (LinearLayout) findViewById(R.id.dataLoadingBox);
        loadFailedBoxView = (LinearLayout) findViewById(R.id.loadFailedBox);
        loadFailedTextView = (TextView) findViewById(R.id.loadFailedText);
        refreshBtnView = (ImageView) findViewById(R.id.refreshBtn);
        refreshBtnView.setOnClickListener(activityListener);

        photoGalleryView = (LinearLayout) findViewById(R.id.photoGallery);
        viewPagerView = (ViewFlipper) findViewById(R.id.viewPager);
        opPicOptsBoxView = (LinearLayout) findViewById(R.id.opPicOptsBox);
        opPicOptsBoxView.setOnClickListener(activityListener);

        // Touches reach this detector through onTouchEvent; single taps open the full-screen view
        // of the current url and flings change the photo.
        gDetector = new GestureDetector(
                new GestureDetector.OnGestureListener() {
                    // 按住事件，发生在touch时，并且没有松开和拖动
                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    // 手指轻触屏幕一松开便立即执行
                    @Override
                    public boolean onSingleTapUp(MotionEvent arg0) {
                        popupScreenPhotoWindow(currentPicUrl);
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
                        return false;
                    }

                    // 长按事件，手指按下持续一段时间，并且没有松开
                    @Override
                    public void onLongPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                            float velocityX, float velocityY) {
                        // With zero or one photo there is nothing to flip to, so the fling is not
                        // consumed.
                        if (photoList == null || photoList.size() <= 1)
                            return false;

                        // Finger moved right to left, so the gallery advances. With 3 photos, pos
                        // 2 wraps to 0, matching the flipper's own wrap from its last child back
                        // to its first.
                        if (e1.getX() > e2.getX()) { // right To left
                            viewPagerView.setInAnimation(
                                    getApplicationContext(),
                                    R.anim.push_right_in);
                            viewPagerView.setOutAnimation(
                                    getApplicationContext(),
                                    R.anim.push_right_out);
                            viewPagerView.showNext();
                            if (photoList != null
                                    && pos < (photoList.size() - 1)) {
                                pos = pos + 1;
                            } else {
                                pos = 0;
                            }
                            printCalculateInfo();
                        } else if (e1.getX() < e2.getX()) { // left to right
                            viewPagerView.setInAnimation(
                                    getApplicationContext(), R.anim.push_left_in);
                            viewPagerView
                                    .setOutAnimation(
                                            getApplicationContext(),
                                            R.anim.push_left_out);
                            viewPagerView.showPrevious();
                            if (pos > 0) {
                                pos = pos - 1;
                            } else {
                                pos = photoList.size() - 1;
                            }
                            printCalculateInfo();
                        } else {
                            // Equal start and end x, as in a purely vertical fling, changes
                            // nothing.
                            return false;
                        }
                        return true;
                    }

                    // Toggles the flipper's automatic slideshow between running and stopped.
                    public boolean onDoubleTap(MotionEvent arg0) {
                        if (viewPagerView.isFlipping()) {
                            viewPagerView.stopFlipping();
                        } else {
                            viewPagerView.startFlipping();
                        }
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent arg0) {
                        return false;
                    }
                });

        respHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The handler was created on the main thread in onCreate, so view updates here are
                // allowed; the loading box is hidden first whatever the outcome.
                try {
                    dataLoadingBoxView.setVisibility(View.GONE);
                    int what = msg.what;
                    Bundle data = msg.getData();
                    if (LesConst.YES == what) {
                        String proPhotosRespData = data.getString("pro_photos");
                        // A successful call with an empty body is shown as data not loaded.
                        if (Utils.isNullOrEmpty(proPhotosRespData)) {
                            loadFailedTextView
                                    .setText(getResources().getString(
                                            R.string.DATA_UNLOADED));
                            loadFailedBoxView.setVisibility(View.VISIBLE);
                            return;
                        }
                        // parsePhotos rethrows a JSON failure as a RuntimeException, which the
                        // catch below turns into the DATA_UNLOADED box.
                        parsePhotos(proPhotosRespData);
                        // Shows the requested photo first so the flipper matches pos;
                        // printCalculateInfo then sets the title and the current photo.
                        viewPagerView.setDisplayedChild(start);
                        printCalculateInfo();
                    } else {
                        // Any result other than YES is reported as no connection.
                        loadFailedTextView.setText(getResources().getString(
                                R.string.CONN_NOT_AVAILABLE));
                        loadFailedBoxView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    loadFailedTextView.setText(getResources().getString(
                            R.string.DATA_UNLOADED));
                    loadFailedBoxView.setVisibility(View.VISIBLE);
                }
            }
        };
        // Started only after respHandler is assigned, because the thread sends its result there.
        PullThread pullThread = new PullThread();
        pullThread.start();

        downloadPhotoHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                Bundle data = msg.getData();
                // saveFileRunnable puts the text to show in res_msg for both outcomes, so each
                // branch shows it unchanged.
                String suffix = data.getString("res_msg");
                try {
                    if (LesConst.YES == what) {
                        Toast.makeText(ItemPhotoGalleryActivity.this, suffix,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ItemPhotoGalleryActivity.this, suffix,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ItemPhotoGalleryActivity.this, suffix,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        addPhotoToFavHandler = new ActivityBase.MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The reply's what code, set by MsgWrapper.wrap in favPhoto, decides between
                    // the success and no-connection texts.
                    if (LesConst.YES == msg.what) {
                        Toast.makeText(
                                ItemPhotoGalleryActivity.this,
                                getResources().getString(R.string.FAV_SUCCEED),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                ItemPhotoGalleryActivity.this,
                                getResources().getString(
                                        R.string.CONN_NOT_AVAILABLE),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(ItemPhotoGalleryActivity.this, getResources()
                            .getString(R.string.FAV_FAILED), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        };
    }

    class PullThread extends Thread {
        @Override
        public void run() {
            // If the request throws, pullData logs it and msg goes out without what wrap would
            // set, so respHandler still runs once per pull.
            Message msg = new Message();
            pullData(msg);
            respHandler.sendMessage(msg);
        }
    }

    private void pullData(Message msg) {
        try {
            // MsgWrapper.wrap copies the reply into msg, and respHandler then reads its what code
            // and the pro_photos entry.
            String rst = new ShowItemPhotosWS().request(context, proId, start,
                    LesConst.TOP_100);
            MsgWrapper.wrap(rst, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parsePhotos(String proPhotosRespData) {
        // respHandler already checks for empty data before calling, so this branch covers other
        // callers.
        if (Utils.isNullOrEmpty(proPhotosRespData)) {
            Toast.makeText(this, getResources().getString(R.string.no_photos),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // A fresh list on each call, so a reload never appends to old urls; each url is
            // WEBSITE_ROOT plus the item's url field.
            photoList = new ArrayList<String>();
            JSONArray jsonArray = new JSONArray(proPhotosRespData);
            // photoList and the flipper children are both built from the same array in the same
            // order, so list index i and child i refer to the same url. A missing "url" ends this
            // loop early; photoList is set to null and the exception is passed on, so no views are added.
            for (int i = 0; i < jsonArray.length(); i++) {
                photoList.add(LesConst.WEBSITE_ROOT
                        + jsonArray.getJSONObject(i).getString("url"));
            }

            // Flipper children are built only after every url has parsed.
            parsePhotoInfo(jsonArray);
        } catch (Exception e) {
            photoList = null;
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds one ImageView per array entry to the flipper, tagged with its full url, and starts its
     * image load; an entry that throws is skipped silently and gets no child.
     */
    private void parsePhotoInfo(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String photoUrl = LesConst.WEBSITE_ROOT
                        + jsonArray.getJSONObject(i).getString("url");
                ImageView item = (ImageView) View.inflate(
                        context, R.layout.photo_gallery_item, null);
                // The tag is how printCalculateInfo recovers the url of whichever child is shown.
                item.setTag(photoUrl);
                viewPagerView.addView(item);

                loadGalleryImage(item, photoUrl);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the title counter and captures the shown child's url and bitmap; for example pos 2 with
     * 5 photos gives "3 / 5". Before the photos load, photoList is null and the total shows as 1.
     */
    private void printCalculateInfo() {
        try {
            final int listSize = photoList == null ? 1 : photoList.size();
            pageTitleView.setText((pos + 1) + " " + "/" + " " + listSize);
            ImageView itemView = (ImageView) viewPagerView.getChildAt(pos);
            // With no child at pos, for instance before children are added, the current url and
            // bitmap keep their old values.
            if (null != itemView) {
                // buildDrawingCache runs first so that getDrawingCache returns the child's
                // rendered bitmap.
                itemView.buildDrawingCache();
                currentPicUrl = (String) itemView.getTag();
                currentPic = itemView.getDrawingCache();
            }
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
        }
    }

    private void popupSettings() {
        String[] settingsOptItems = getResources().getStringArray(
                R.array.pic_settings_items);
        // 引用菜单布局作为弹出窗体的视图
        View popupContentView = LayoutInflater.from(context).inflate(
                R.layout.popup_opts, null);
        // The window and its list are built on the first call and reused on later calls.
        if (null == settingsWindow) {
            settingsOptItemsView = (ListView) popupContentView
                    .findViewById(R.id.popupOptItems);
            settingsOptItemsView.setOnItemClickListener(picOptClickListener);

            settingsOptItemList = settingsOptItems;
            settingsOptItemsView
                    .setAdapter(new SettingsOptItemsAdapter());
            // 240 px wide, with height wrapping the list.
            settingsWindow = new PopupWindow(popupContentView, 240,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable together with focusable and outside-touchable lets a tap
            // outside or the back key dismiss the popup.
            settingsWindow.setBackgroundDrawable(new BitmapDrawable());
            settingsWindow.setFocusable(true);
            settingsWindow.setOutsideTouchable(true);
        }

        // Dropped below the options box, shifted 165 px left of its left edge.
        settingsWindow.showAsDropDown(opPicOptsBoxView, -165, 0);
        settingsWindow.update();
    }

    /**
     * Feeds settingsOptItemList into the popup list, recycling rows through a ViewHolder stored as
     * each row's tag.
     */
    private final class SettingsOptItemsAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.popup_opt_item, null);

                viewHolder = new ViewHolder();
                viewHolder.popupOptItem = (TextView) convertView
                        .findViewById(R.id.popupOptItem);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The row position indexes the same array whose order picOptClickListener relies on.
            viewHolder.popupOptItem.setText(settingsOptItemList[position]);

            return convertView;
        }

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

        private final class ViewHolder {
            TextView popupOptItem;
        }
    }

    private void favPhoto() {
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread because it calls the web service; the reply is wrapped
                // into a Message and shown as a toast by addPhotoToFavHandler.
                String rst = new FavPhotoWS().request(context, currentPicUrl);

                Message msg = new Message();
                MsgWrapper.wrap(rst, msg);
                addPhotoToFavHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Writes currentPic under a file name from PictureUtil.createImageFile into ALBUM_PATH, then
     * reports success or DOWNLOAD_FAILED through downloadPhotoHandler; any exception, a null
     * bitmap included, is reported as failure.
     */
    private Runnable saveFileRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                saveFile(currentPic, PictureUtil.createImageFile());
                Message msg = new Message();
                msg.what = LesConst.YES;
                msg.getData().putString("res_msg", "图片已保存到" + ALBUM_PATH);
                downloadPhotoHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = LesConst.NO;
                msg.getData().putString("res_msg",
                        getResources().getString(R.string.DOWNLOAD_FAILED));
                downloadPhotoHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Creates the folder when missing and writes the bitmap as JPEG at quality 80; if the folder
     * cannot be made, opening the stream throws and the caller reports failure.
     */
    public void saveFile(Bitmap bitmap, String filename) throws IOException {
        File file = new File(ALBUM_PATH);
        if (!file.exists()) {
            file.mkdirs();// 创建文件夹
        }
        file = new File(ALBUM_PATH + filename);
        BufferedOutputStream bos = new BufferedOutputStream(
                new FileOutputStream(file));
        // Set only after compress and flush both return, so the finally block deletes a partly
        // written file when either throws.
        boolean saved = false;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
            saved = true;
        } finally {
            bos.close();
            if (!saved) {
                file.delete();
            }
        }
    }

    /**
     * Here getDrawable starts an ImageGetterAsyncTask for the url and returns null at once; the
     * task downloads and scales the image and hands it to shareTo on the main thread.
     */
    protected class URLImageGetter implements Html.ImageGetter {
        Context context;
        TextView textView;

        public URLImageGetter(Context context) {
            this.context = context;
        }

        @Override
        public Drawable getDrawable(String source) {
            new ImageGetterAsyncTask().execute(source);
            return null;
        }

        /**
         * Box of full screen width with a 4:3 height, so a 720 px wide screen gives 720 x 540; the
         * context must be an Activity for the cast to work.
         */
        public Rect getDefaultImageBounds(Context context) {
            int width = ((Activity) context).getWindowManager()
                    .getDefaultDisplay().getWidth();
            int height = width * 3 / 4;

            return new Rect(0, 0, width, height);
        }

        public class ImageGetterAsyncTask extends
                AsyncTask<String, Void, Drawable> {

            @Override
            protected void onPostExecute(Drawable d) {
                // A failed fetch returns null and nothing is shared.
                if (null != d) {
                    shareTo(d);
                }
            }

            @Override
            protected Drawable doInBackground(String... source) {
                return fetchDrawable(source[0]);
            }

            /**
             * Downloads the url, decodes it into a bitmap, wraps it as a BitmapDrawable and scales
             * its bounds to fit the default box without enlarging it.
             */
            public Drawable fetchDrawable(String urlString) {
                Drawable drawable;
                try {
                    URL url = new URL(urlString);
                    InputStream is = url.openStream();
                    Bitmap bm;
                    try {
                        bm = ImageUtil.drawableToBitmap(Drawable
                                .createFromResourceStream(
                                        context.getResources(), null,
                                        is, "", null));
                    } finally {
                        // The stream is closed whether or not decoding succeeds.
                        is.close();
                    }

                    maxZoom(bm);

                    drawable = new BitmapDrawable(getResources(), bm);
                } catch (Exception e) {
                    // Any download or decode error yields null.
                    return null;
                }

                Rect defaultBounds = URLImageGetter.this
                        .getDefaultImageBounds(URLImageGetter.this.context);

                int width = defaultBounds.width();
                int height = defaultBounds.height();

                // Example on a 480 px screen, box 480 x 360: a 960 x 540 image has rates 2.0 and
                // 1.5, the larger 2.0 wins and bounds become 480 x 270; a 200 x 100 image has both
                // rates below 1, finalRate is clamped to 1 and it keeps 200 x 100.
                double originalRate = (double) drawable
                        .getIntrinsicWidth() / width;
                double originalRate2 = (double) drawable
                        .getIntrinsicHeight() / height;

                double rate = (originalRate > originalRate2) ? originalRate
                        : originalRate2;
                double finalRate = (rate < 1) ? 1 : rate;
                int d1 = (int) ((double) drawable.getIntrinsicWidth() / finalRate);
                int d2 = (int) ((double) drawable.getIntrinsicHeight() / finalRate);

                drawable.setBounds(0, 0, d1, d2);

                return drawable;
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the same popup as the options box, and the event is still passed to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            popupSettings();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not consumed by child views arrive here and go to gDetector, which drives tap
        // and fling handling.
        return gDetector.onTouchEvent(event);
    }

    /**
     * Writes the drawable to a new image file as PNG and offers it through a system chooser with
     * an ACTION_SEND intent whose text extras carry the app name caption.
     */
    private void shareTo(Drawable d) {
        String appName = getResources().getString(R.string.app_name);
        String text = appName + "图片分享 ";

        Intent intent = new Intent(Intent.ACTION_SEND);// 启动分享发送的属性
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享图片");// 分享的主题
        intent.putExtra(Intent.EXTRA_TEXT, text);// 分享的内容
        intent.putExtra("sms_body", text);
        // The grant flag asks for read access to the attached URI to be given to the receiving
        // app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("Kdescription", text);
        intent.setType("image/*");// 分享发送的数据类型

        try {
            Bitmap bitmap = ImageUtil.drawableToBitmap(d);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
            byte[] photoBytes = baos.toByteArray();
            File imageFile = createImageFile();
            FileOutputStream fos = new FileOutputStream(imageFile);

            fos.write(photoBytes);
            fos.close();
            intent.putExtra(Intent.EXTRA_STREAM,
                    Uri.fromFile(imageFile));

            startActivity(Intent.createChooser(intent, "分享图片"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
