/*
 * Shows the image paths passed in the launching intent as a selectable grid, keeping only files
 * that exist, and uploads one chosen image as the business logo. Pressing finish stores the first
 * selected path in currentPhotoPath and calls uploadPhotosRunnable. That method starts a worker
 * thread that runs uploadPhotos, which hands the path to PhotoUploadTask, and then shows a
 * progress dialog. The task POSTs the file with the business id and user fields. A "0" result
 * opens the shop account screen and closes this one; any other result dismisses the dialog and
 * shows a failure toast.
 */
package com.lanvavio.sh.shop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.R;
import com.lanvavio.util.MessageHelper;
import com.lanvavio.util.ShopLogoChildAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商家上传LOGO，相册拍照选择
 * 
 */
public class LogoUploadDirPhotosActivity extends ActivityBase
{
	private ImageView backBtnView;// 返回按钮图标
	private TextView finishBtnView;// 完成
	/**
	 * Parsed from the "biz_id" string extra with 0L as the fallback; sent with the upload and
	 * forwarded to the account screen.
	 */
	private long bizId;
	/**
	 * Written only by the finish click before each upload; uploadPhotos reads it as the single
	 * picture to send.
	 */
	private String currentPhotoPath;// 当前照片绝对路径名
	private ProgressDialog mProgressDialog;// 提示框
	private GridView mGridView;
	/**
	 * Paths from the "data" extra that existed when the activity was created; grid positions
	 * returned by the adapter index into this list.
	 */
	private List<String> list = new ArrayList<String>();
	private ShopLogoChildAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uphoto_upload_dir_photos);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null)
		{// 不为空
			// 业务ID
			bizId = Utils.toLongValue(extras.getString("biz_id"), 0L);
		}

		// 返回按钮
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		// 完成
		finishBtnView = (TextView) findViewById(R.id.finishBtn);
		finishBtnView.setOnClickListener(activityListener);

		mGridView = (GridView) findViewById(R.id.child_grid);
		// A null or empty extra leaves the grid empty, so finish has nothing to select.
		List<String> childList = getIntent().getStringArrayListExtra("data");
		if (childList != null && childList.size() > 0)
		{
			for (String file:(List<String>) childList)
			{
				File myFile = new File(file);
				// Paths whose file is gone are dropped here and never shown.
				if (myFile.exists())
				{
					list.add(file);
				}
			}
		}

		adapter = new ShopLogoChildAdapter(this, list, mGridView);
		mGridView.setAdapter(adapter);
	}

	/**
	 * 点击机身返回键
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * 上传图片，异步线程
	 */
	private void uploadPhotosRunnable()
	{
		try
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					// Looper.prepare gives this worker thread a looper; it is quit before
					// Looper.loop, so loop returns and the thread ends.
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			};

			thread.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();// 打印堆栈信息
		}

		// 遮罩
		mProgressDialog = ProgressDialog.show(LogoUploadDirPhotosActivity.this,
				null, this.getResources().getString(R.string.PIC_UPLOADING));
	}

	/**
	 * 异步上传图片
	 */
	private void uploadPhotos()
	{
		try
		{
			PhotoUploadTask photoUploadTask = new PhotoUploadTask();
			List<String> pictures = new ArrayList<String>();
			// The list always holds exactly this one path, so the size == 1 branch is the one
			// taken; the trailing "0" is excluded from the images by doInBackground.
			pictures.add(currentPhotoPath);
			// 图片长度
			int size = pictures.size();
			if (size == 1)
			{
				// For example, path "/sd/a.jpg" gives execute("/sd/a.jpg", "0"): paths.length is
				// 2, so imageNum is 1.
				photoUploadTask.execute(pictures.get(0), "0");
			}
			else if (size == 2)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1), "0");
			}
			else if (size == 3)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1),
						pictures.get(2), "0");
			}
			else if (size == 4)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1),
						pictures.get(2), pictures.get(3), "0");
			}
			else if (size == 5)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1),
						pictures.get(2), pictures.get(3), pictures.get(4), "0");
			}
			else if (size == 6)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1),
						pictures.get(2), pictures.get(3), pictures.get(4),
						pictures.get(5), "0");
			}
			else if (size == 7)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1),
						pictures.get(2), pictures.get(3), pictures.get(4),
						pictures.get(5), pictures.get(6), "0");
			}
			else if (size == 8)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1),
						pictures.get(2), pictures.get(3), pictures.get(4),
						pictures.get(5), pictures.get(6), pictures.get(7), "0");
			}
			else if (size == 9)
			{
				photoUploadTask.execute(pictures.get(0), pictures.get(1),
						pictures.get(2), pictures.get(3), pictures.get(4),
						pictures.get(5), pictures.get(6), pictures.get(7),
						pictures.get(8), "0");
			}
		}
		catch (Exception e)
		{
			// This thread's Looper is quit right after, so the notice is shown on the UI thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(LogoUploadDirPhotosActivity.this, getResources().getString(R.string.ACTION_FAILED),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 图片发布，异步线程<br>
	 * 
	 * 在返回成功的情况下执行下面的各项操作<br>
	 */
	private class PhotoUploadTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Handed to sendParamsPosts as an out-parameter; nothing in this class reads it
		 * afterwards.
		 */
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(String... paths)
		{
			// 最后一个参数不是图片
			int imageNum = paths.length - 1;

			// 文件名
			List<File> fileList = new ArrayList<File>();
			// Entries that are not regular files are skipped, so fileList may be empty and the
			// POST is still sent.
			for (int i = 0; i < imageNum; i++)
			{
				String path = paths[i];
				File myFile = new File(path);
				if (myFile.isFile())
				{
					fileList.add(myFile);
				}
			}

			// 准备数据
			Map<String, String> data = new HashMap<String, String>();
			data.put("biz_id", "" + bizId);// 业务ID
			// The inherited helper adds to the same map before it is sent.
			addLoggedUser(data);
			MessageHelper messageHelper = new MessageHelper(LogoUploadDirPhotosActivity.this);

			// 发送post访问
			return messageHelper.sendParamsPosts(LesConst.WEB_SERVICE_ROOT
					+ "/sh/v2uplbizlogo", fileList, data, resultSet);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Only the exact string "0" counts as success; null or any other code takes the
			// failure branch.
			if ("0".equals(result))
			{
				// 只有图片的成功返回，才有本活动的跳转
				Bundle bundle = new Bundle();
				bundle.putString("biz_id", "" + bizId);
				Intent intent = new Intent(LogoUploadDirPhotosActivity.this,
						ShopAccountActivity.class);
				intent.putExtras(bundle);
				// The id is forwarded in the same string form this activity received it.
				startActivity(intent);

				finish();
			}
			else
			{
				Toast.makeText(
						LogoUploadDirPhotosActivity.this,
						LogoUploadDirPhotosActivity.this.getResources()
								.getString(R.string.PIC_UPLOADING_FAILED),
						Toast.LENGTH_SHORT).show();
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * 返回按钮和完成方法
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (R.id.backBtn == v.getId())
			{
				back();
			}
			else if (R.id.finishBtn == v.getId())
			{
				// Holds positions in the adapter, used with getItem to look up paths.
				List<Integer> selItems = adapter.getSelectItems();
				if (selItems.size() > 0)
				{
					// 取当前选中的第一张图片
					currentPhotoPath = null;
					// Keeps the first position in the collection's iteration order and stops at
					// the second; with no selection, finish does nothing.
					for (Integer i:selItems)
					{
						if (currentPhotoPath == null)
						{
							currentPhotoPath = adapter.getItem(i).toString();
						}
						else
						{
							break;
						}
					}

					uploadPhotosRunnable();
				}

			}

		}

	};
}
