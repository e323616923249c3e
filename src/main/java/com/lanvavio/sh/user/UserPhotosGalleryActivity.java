package com.lanvavio.sh.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveUserPhotoWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserPhotosWS;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

/**
 * User photo gallery activity
 */
public class UserPhotosGalleryActivity extends ActivityBase implements SplashADListener
{

	// message hander
	private Handler respHandler;

	// message hander
	private Handler delPhotoHandler;

	// current activity
	private final Context context = this;

	// photo gallery
	private ViewFlipper photoGalleryView;

	// current photo
	private int pos = 0;

	// photo list
	private String[] photoList = null;

	// for user id
	private String userId = null;

	// for images
	private String imagePath = null;

	// image set
	private String imageSet = null;

	// user profile
	private String profile = null;

	// for pic id
	private String currentPicId = null;

	// for pic url
	private String currentPicUrl = null;

	// picture counter
	private TextView picCounterView;

	// back btn wrapper
	private RelativeLayout backBtnBoxView;

	// confirm delete dialog
	private CommonDialog delComfirmDialogView;

	// remove photo ctrl
	private ImageView removePhotoView;

	// banner box view
	private RelativeLayout bannerBoxView;

	// splash box view
	private RelativeLayout splashBoxView;

	// gesture detector
	GestureDetector gDetector = null;

	// for splash ad
	private static final String SKIP_TEXT = "点击跳过 %d";
	/**
	 * Splash ad state; canJump lets the splash box close only after the activity has been resumed.
	 */
	private SplashAD splashAD;
	private ViewGroup container;
	private TextView skipView;
	private ImageView splashHolder;
	public boolean canJump = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setup layout
		setContentView(R.layout.activity_user_photos_gallery);

		// for splash ad
		container = this.findViewById(R.id.splash_container);
		skipView = findViewById(R.id.skip_view);
		splashHolder = findViewById(R.id.splash_holder);

		// get obj passed
		Intent intent = getIntent();
		if (intent != null)
		{
			// Any missing extra stays null. A non-empty "pro" extra alone decides whether the
			// remove control shows.
			userId = intent.getStringExtra("user_id");
			imagePath = intent.getStringExtra("image");
			profile = intent.getStringExtra("pro");
		}

		// get ui component
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);

		// back btn ctrl
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);

		// remove photo
		removePhotoView = (ImageView) findViewById(R.id.removePhoto);
		removePhotoView.setOnClickListener(activityListener);
		if (!Utils.isNullOrEmpty(profile))
		{
			removePhotoView.setVisibility(ImageView.VISIBLE);
		}

		// photo box view
		photoGalleryView = (ViewFlipper) findViewById(R.id.viewPager);
		
		// picture counter view
		picCounterView = (TextView) findViewById(R.id.picCounter);
		
		// splash box view
		splashBoxView = (RelativeLayout) findViewById(R.id.splashBox);
		
		// create gesture detector
		gDetector = new GestureDetector(new GestureDetector.OnGestureListener()
		{
			@Override
			public void onShowPress(MotionEvent e)
			{

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// view detail image
				popupScreenPhotoWindow(currentPicUrl);
				// The tap opens currentPicUrl, which stays null until printCalculateInfo has found
				// a child.
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// With zero or one photo a fling does nothing, so pos and the counter never move.
				if (photoList == null || photoList.length <= 1)
				{
					return false;
				}

				// Direction comes from the start and end X; a fling with equal X is not consumed.
				if (e1.getX() > e2.getX())
				{
					// left sliding
					// These animations are set before the flip, so they apply to this flip.
					photoGalleryView.setInAnimation(getApplicationContext(), R.anim.push_right_in);
					photoGalleryView.setOutAnimation(getApplicationContext(), R.anim.push_right_out);
					photoGalleryView.showNext();

					// pos mirrors the flipper's displayed child, which also wraps. With 5 photos,
					// next from 4 goes to 0 and previous from 0 goes to 4.
					if (photoList != null && pos < photoList.length - 1)
					{
						pos++;
					} else
					{
						pos = 0;
					}

					printCalculateInfo();

				} else if (e1.getX() < e2.getX())
				{
					// right sliding
					photoGalleryView.setInAnimation(getApplicationContext(), R.anim.push_left_in);
					photoGalleryView.setOutAnimation(getApplicationContext(), R.anim.push_left_out);
					photoGalleryView.showPrevious();
					if (pos > 0)
					{
						pos--;
					} else
					{
						pos = photoList.length - 1;
					}

					printCalculateInfo();

				} else
				{
					return false;
				}

				return true;
			}

			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}

			public boolean onDoubleTap(MotionEvent e)
			{
				if (photoGalleryView.isFlipping())
				{
					photoGalleryView.stopFlipping();
				} else
				{
					photoGalleryView.startFlipping();
				}

				return true;
			}
		});

		// init request handler
		respHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					int flag = msg.what;
					Bundle data = msg.getData();
					if (flag == LesConst.YES)
					{
						// get received images list
						imageSet = data.getString(AppConst.RESULT_LIST);
						// An empty result list only toasts, and the gallery stays empty.
						if (Utils.isNullOrEmpty(imageSet))
						{
							Toast.makeText(context, getResources().getString(R.string.DATA_EMPTY), Toast.LENGTH_SHORT).show();
						} else
						{
							// parse images and show
							parsePhotos();
						}

					} else
					{
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}

				} catch (Exception e)
				{
					Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
				}
			}

		};
		// pull data
		new PullThread().start();

		// init request handler
		delPhotoHandler = new MessageHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int flag = msg.what;
				try
				{
					if (flag == LesConst.YES)
					{
						// show message
						Toast.makeText(context, getResources().getString(R.string.REMOVED), Toast.LENGTH_SHORT).show();

						// remove from viewflipper
						photoGalleryView.removeViewAt(pos);

						// keep the photo list, position and current photo in step with the flipper
						String[] rest = new String[photoList.length - 1];
						System.arraycopy(photoList, 0, rest, 0, pos);
						System.arraycopy(photoList, pos + 1, rest, pos, rest.length - pos);
						photoList = rest;
						if (pos >= photoList.length)
						{
							pos = Math.max(photoList.length - 1, 0);
						}
						currentPicId = null;
						currentPicUrl = null;
						printCalculateInfo();

					} else
					{
						Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e)
				{
					Toast.makeText(context, getResources().getString(R.string.ACTION_FAILED), Toast.LENGTH_SHORT).show();
				}
			}
		};


	}

	/**
	 * pull data
	 * 
	 * @param message
	 * @param pos
	 */
	private void pullData(Message message, int pos)
	{
		try
		{
			// Up to TOP_100 photos are asked for from offset pos. PullThread always passes 0 here.
			MsgWrapper.wrap(new ShowUserPhotosWS().request(context, userId, pos, LesConst.TOP_100), message);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * parse photos
	 */
	private void parsePhotos()
	{
		if (Utils.isNullOrEmpty(imageSet))
		{
			Toast.makeText(this, getResources().getString(R.string.no_photos), Toast.LENGTH_SHORT).show();
			return;
		}

		// prepare to split photos
		photoList = imageSet.split(LesConst.OBJECT_SP);
		if (photoList == null || photoList.length <= 0)
		{
			return;
		}
		
		// find position
		for (int s = 0; s < photoList.length; s++)
		{
			// Each entry is id, VALUE_SP, relative path. An entry without a separator throws, and
			// respHandler then shows DATA_UNLOADED.
			String[] photoFields = photoList[s].split(LesConst.VALUE_SP);
			String photoUrl = LesConst.WEBSITE_ROOT + photoFields[1];
			// The gallery opens at the photo matching the image extra. Without a match pos keeps
			// its current value, 0 on first load.
			if (photoUrl.equals(imagePath))
			{
				pos = s;
				break;
			}
		}

		// show photos
		parsePhotoInfo(photoList);
		
		// set to current
		photoGalleryView.setDisplayedChild(pos);
		
		// print info
		printCalculateInfo();

	}
	
	/**
	 * print picture counter info
	 */
	private void printCalculateInfo()
	{
		// cur position
		picCounterView.setText((pos + 1) + " / " + (photoList == null ? 1 : photoList.length));
		
		// update current image id
		ImageView curPic = (ImageView) photoGalleryView.getChildAt(pos);
		// getChildAt returns null for an index out of range, which keeps the previous id and url.
		if (curPic != null)
		{
			// The tag is the raw entry set by parsePhotoInfo, so it splits the same way as the
			// server list.
			String tag = curPic.getTag().toString();
			String[] pics = tag.split(LesConst.VALUE_SP);
			// update pic id
			currentPicId = pics[0];
			// pic url
			currentPicUrl = LesConst.WEBSITE_ROOT + pics[1];
		}
	}

	/**
	 * parse pics from the string provided
	 * 
	 * @param info
	 */
	private void parsePhotoInfo(String[] info)
	{
		for (int s = 0; s < info.length; s++)
		{
			String tag = info[s];
			String[] pics = tag.split(LesConst.VALUE_SP);
			String picUrl = LesConst.WEBSITE_ROOT + pics[1];

			// get view
			ImageView photoView = (ImageView) View.inflate(context, R.layout.gallery_photo_item, null);
			// attach tag - id|url
			photoView.setTag(tag);
			// add view
			photoGalleryView.addView(photoView);

			// load pic
			loadGalleryImage(photoView, picUrl);
		}
	}

	/**
	 * operate listener
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (R.id.backBtnBox == v.getId())
			{
				back();
			} else if (R.id.removePhoto == v.getId())
			{
				// check login firstly
				if (AppConst.userState.isLoggedIn())
				{
					// popup confirm window
					popupComfirmDialog();
				} else
				{
					// popup login dialog
					popupLoginWindow(null);
				}
			} else if (R.id.delCancel == v.getId())
			{
				// close dialog
				delComfirmDialogView.cancel();
			} else if (R.id.delConfirm == v.getId())
			{
				// close dialog
				delComfirmDialogView.cancel();
				// remove the photo
				removePhoto();
			}
		}
	};

	/**
	 * Background thread for pulling data
	 */
	class PullThread extends Thread
	{
		@Override
		public void run()
		{
			// send message to handler
			Message message = new Message();
			// pull data
			pullData(message, 0);
			// send message to handler
			respHandler.sendMessage(message);
		}
	}

	/**
	 * do delete handler
	 */
	private void popupComfirmDialog()
	{
		// get view
		View comfirmDialogView;
		comfirmDialogView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);
		// init dialog
		if (delComfirmDialogView == null)
		{
			// The dialog is built only once; later calls reuse it and bind the listeners again.
			delComfirmDialogView = new CommonDialog(context, comfirmDialogView);
		}

		// title
		TextView pageTitleView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitleView.setText(getResources().getString(R.string.remove_pic_confirm));

		// cancel btn
		TextView cancelBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		cancelBtnView.setOnClickListener(activityListener);
		// confirm btn
		TextView confirmBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		confirmBtnView.setOnClickListener(activityListener);

		// show dialog
		delComfirmDialogView.show();
	}

	/**
	 * remove the photo
	 */
	private void removePhoto()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// request data
				String dataUrl = new RemoveUserPhotoWS().request(context, currentPicId);

				// message
				Message message = new Message();
				MsgWrapper.wrap(dataUrl, message);

				// send to handler
				delPhotoHandler.sendMessage(message);
			}
		}.start();
	}

    /**
     * 展示开屏广告的入口
     */
    private void checkAndRequestPermission(){
        fetchSplashAD(this, container, skipView, AppConst.QQ_APP_ID, AppConst.SplashPosID, this, 0);
    }

	/**
	 * 拉取开屏广告
	 *
	 * @param activity      展示广告的activity
	 * @param adContainer   展示广告的大容器
	 * @param skipContainer 自定义的跳过按钮
	 * @param appId         应用ID
	 * @param posId         广告位ID
	 * @param adListener    广告状态监听器
	 * @param fetchDelay    拉取广告的超时时长
	 */
	private void fetchSplashAD(Activity activity, ViewGroup adContainer, View skipContainer, 
								String appId, String posId, SplashADListener adListener, int fetchDelay) {
		splashAD = new SplashAD(activity, adContainer, skipContainer, appId, posId, adListener, fetchDelay);
	}

	@Override
	public void onADPresent() {
		splashHolder.setVisibility(View.INVISIBLE); // 广告展示后隐藏占位图
	}

	@Override
	public void onADTick(long millisUntilFinished) {
		// Remaining milliseconds are rounded to whole seconds; 2600 ms shows as 3.
		skipView.setText(String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f)));
	}

	@Override
	public void onADDismissed() {
		splashBoxView.setVisibility(View.GONE);
		next();
	}

	@Override
	public void onNoAD(int errorCode) {
		splashBoxView.setVisibility(View.GONE);
	}

	@Override
	public void onADClicked() {
	}

	/**
	 * 用canJump控制当前开屏页面是否可以关闭
	 */
	private void next() {
		// The box closes on a second call, or on the first call made after a resume has set
		// canJump.
		if (canJump) {
			splashBoxView.setVisibility(View.GONE);
		} else {
			canJump = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing canJump while paused keeps next() from closing the splash box in the
		// background.
		canJump = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An ad dismissed while paused set canJump, so the box is closed here on return.
		if (canJump) {
			next();
		}
		canJump = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the gesture detector, and its result is returned.
		return gDetector.onTouchEvent(event);
	}

}
