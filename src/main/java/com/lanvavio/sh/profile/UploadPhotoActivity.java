/*
 * Shows the signed-in user's profile photo and uploads new ones in two ways. On create, a
 * PullThread fetches the current photo through ShowUserPhotoWS and posts the result to
 * respHandler, which displays it or sends errors to the login screen or a toast. When started with
 * the add_photo extra and with paths waiting in AddUserPhotoActivity.userPhotos, a background
 * thread runs PhotoUploadTask for the batch. FinishThread then records the returned ids through
 * UpdateUserPhotoInfoWS, and photoHandler clears the shared selection and reopens this screen. A
 * single picked or captured image is held in mContent, written to a file by the submit click and
 * sent by FileUploadTask.
 */
package com.lanvavio.sh.profile;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.sh.LoginActivity;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.webservice.endpoint.profile.ShowUserPhotoWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.lanvavio.util.ImageUtil;
import com.lanvavio.util.MessageHelper;
import com.lanvavio.util.PictureUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UploadPhotoActivity extends ActivityBase 
{
	/**
	 * Kept so the web-service calls made on background threads can be given this activity as their
	 * Context.
	 */
	private final Context context = this;
	/**
	 * Shown by FileUploadTask while a single photo is posted; mProgressDialog below covers the
	 * batch upload instead.
	 */
	public ProgressDialog progressDialog;			
	private Handler respHandler;
	private Handler photoHandler;
	
	private ImageView userPhotoView;	
	private ImageView backBtnView;
	private Button changeBtnView;
	private Button albumBtnView;
	
	/**
	 * Set from the "add_photo" extra; onCreate starts the batch upload only when it equals
	 * LesConst.YES.
	 */
	private int addPhoto = LesConst.NO;

	private static final int PICK_PHOTO_REQUEST = 0;
    private static final int TAKE_PHOTO_REQUEST = 1;    
    /**
     * Full encoded bytes of the last picked or captured photo; the submit click writes these to a
     * file, so the upload is not the 150x150 preview.
     */
    private byte[] mContent;
    private Bitmap myBitmap;
    /**
     * Set by createImageFile as a side effect; the submit click and uploadPhoto both read it after
     * that call.
     */
    private String currentPhotoPath;

    private ProgressDialog mProgressDialog;
    
	/**
	 * Target size of the preview bitmap in userPhotoView, not of the uploaded data.
	 */
	private int PHOTO_WIDTH = 150;
	private int PHOTO_HEIGHT = 150;
	    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_photo);

		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra falls back to the 0 passed to Utils.toIntValue.
			addPhoto = Utils.toIntValue(intent.getStringExtra("add_photo"), 0);
		}	
		
		backBtnView = (ImageView)findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);

		userPhotoView = (ImageView)findViewById(R.id.userPhoto);		
		
		changeBtnView = (Button)findViewById(R.id.changeBtn);
		changeBtnView.setOnClickListener(activityListener);

		albumBtnView = (Button)findViewById(R.id.albumBtn);
		albumBtnView.setOnClickListener(activityListener);
		
		// Built on the UI thread, so it handles PullThread's message there. A what equal to
		// LesConst.YES means the bundle carries "user_photo". Otherwise the login, 404 and 500
		// keys are checked in that order, the first non-empty one decides the reaction, and a
		// connection notice is the fallback.
		respHandler = new MessageHandler()
		{
			public void handleMessage(Message msg)
			{
				try
				{
					int result = msg.what;
					Bundle bundle = msg.getData();
	
					if (result == LesConst.YES)
					{
						String userPhoto = bundle.getString("user_photo");
						if (!Utils.isNullOrEmpty(userPhoto))
						{
							displayUserPhoto(userPhoto);
						}
					}
					else
					{
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn))
						{
							// The tip asks the user to log in first and is handed to
							// LoginActivity.
							Bundle bundleMsg = new Bundle();
							bundleMsg.putString("tip", "请先登录你的帐户");
		                    Intent intentMsg = new Intent(UploadPhotoActivity.this, LoginActivity.class);
		                    intentMsg.putExtras(bundleMsg);
		                    startActivity(intentMsg);
							
							return;
						}
						
						String error404Msg = bundle.getString(LesConst.ERROR_404);
						if (!Utils.isNullOrEmpty(error404Msg))
						{
							Toast.makeText(UploadPhotoActivity.this, error404Msg, Toast.LENGTH_SHORT).show();
							return;
						}
						
						String error500Msg = bundle.getString(LesConst.ERROR_500);
						if (!Utils.isNullOrEmpty(error500Msg))
						{
							Toast.makeText(UploadPhotoActivity.this, error500Msg, Toast.LENGTH_SHORT).show();
							return;
						}
	
						Toast.makeText(
								UploadPhotoActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE),
								Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception ex)
				{
					// Any exception while reading the bundle or loading the image ends in a
					// generic photo-load failure toast.
					Toast.makeText(UploadPhotoActivity.this, "个人照片加载失败.", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The fetch runs off the UI thread; its result comes back through respHandler.
		new PullThread().start();
		
		if (addPhoto == LesConst.YES)
		{
			// With an empty selection nothing is uploaded and no dialog appears, so the screen
			// only shows the current photo.
			if (AddUserPhotoActivity.userPhotos.size() > 0)
			{
				uploadPhotosRunnable();
				// Assigned after the upload thread starts; photoHandler or PhotoUploadTask's
				// failure branches dismiss it.
				mProgressDialog = ProgressDialog.show(UploadPhotoActivity.this, null, 
						getResources().getString(R.string.PIC_UPLOADING));
			}
		}		
		
		// Receives FinishThread's message after the batch upload and dismisses the batch dialog
		// first, so every outcome clears it.
		photoHandler = new MessageHandler()
		{
			public void handleMessage(Message msg)
			{
				try
				{
					mProgressDialog.dismiss();
					
					int result = msg.what;
					Bundle bundle = msg.getData();
	
					if (result == LesConst.YES)
					{
						// The selection lives in static fields of AddUserPhotoActivity, so it is
						// emptied here or a later visit with add_photo would upload the same paths
						// again.
						AddUserPhotoActivity.userPhotos.clear();						
						AddUserPhotoActivity.userPhotoIds = null;

						// Reopening without the add_photo extra leaves addPhoto at LesConst.NO, so
						// the new instance only fetches and shows the updated photo.
						UploadPhotoActivity.this.startActivity(new Intent(UploadPhotoActivity.this, UploadPhotoActivity.class));
						UploadPhotoActivity.this.finish();						
					}
					else
					{
						String loggedIn = bundle.getString(LesConst.LOGGED_IN);
						if (!Utils.isNullOrEmpty(loggedIn))
						{
							String sessionInvalid = getResources().getString(R.string.SESSION_INVALID);
							popupLoginWindow(sessionInvalid);
							return;
						}

						Toast.makeText(UploadPhotoActivity.this, 
								getResources().getString(R.string.PIC_UPLOADING_FAILED), 
								Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception ex)
				{
					Toast.makeText(UploadPhotoActivity.this, 
							getResources().getString(R.string.PIC_UPLOADING_FAILED), 
							Toast.LENGTH_SHORT).show();					
				}
			}
		};
	}

	/**
	 * Called on PullThread; fills msg from the ShowUserPhotoWS response via MsgWrapper.wrap. If
	 * the request throws, msg is left as created and still sent.
	 */
	private void pullData(Message msg)
	{
		try
		{
			ShowUserPhotoWS provider = new ShowUserPhotoWS();
			String responseText = provider.request(context);

			MsgWrapper.wrap(responseText, msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	private void displayUserPhoto(String userPhoto) 
	{
		loadImage(userPhotoView, userPhoto);	
	} 	
	
	/**
	 * Both branches keep two forms of the image: mContent for the upload and myBitmap scaled to
	 * PHOTO_WIDTH x PHOTO_HEIGHT for display.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		ContentResolver resolver = getContentResolver();
		
		if (requestCode == PICK_PHOTO_REQUEST) 
		{ // 从相册
			if (resultCode == RESULT_OK) 
			{					
				Uri originalUri = intent.getData();
				try 
				{
					// readStream closes the stream itself, even when reading fails.
					mContent = readStream(resolver.openInputStream(Uri.parse(originalUri.toString())));
					myBitmap = getPicFromBytes(mContent, null);
					myBitmap = ImageUtil.zoomBitmap(myBitmap, PHOTO_WIDTH, PHOTO_HEIGHT);
					userPhotoView.setImageBitmap(myBitmap);					
				} 
				catch (Exception e) 
				{
					// mContent is assigned before decoding, so it may already hold the new bytes
					// when only decoding or scaling failed.
					Toast.makeText(this, "照片加载失败.", Toast.LENGTH_SHORT).show();
				}
			}
		} 
		else if (requestCode == TAKE_PHOTO_REQUEST) 
		{ // 拍照获取
			if (resultCode == RESULT_OK) 
			{
	            try 
	            {
    				Bundle extras = intent.getExtras();
    				myBitmap = (Bitmap) extras.get("data");
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Encoded at JPEG quality 100 before scaling, so mContent holds the whole
                    // returned bitmap while only the preview is shrunk.
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    mContent = baos.toByteArray();
    				myBitmap = ImageUtil.zoomBitmap(myBitmap, PHOTO_WIDTH, PHOTO_HEIGHT);
    				userPhotoView.setImageBitmap(myBitmap);
	            } 
	            catch (Exception e)
				{
	                e.printStackTrace();
				}
			} 
			else 
				PictureUtil.deleteTempFile(currentPhotoPath);
		}
	}
	
	/**
	 * Decodes a byte array into a bitmap.
	 * @param bytes
	 * @param opts
	 * @return
	 */
	public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) 
	{
		// Null bytes give null instead of throwing; null opts means the default decode.
		if (bytes != null)
		{
			if (opts != null) 
			{
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
			}
			else
			{
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}			
		}
			
		return null;
	}
	
	/**
	 * Reads the whole stream into a byte array and closes it.
	 * @param inStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] readStream(InputStream inStream) throws Exception 
	{
		// Copies in chunks of up to 1024 bytes; a 2500-byte stream is read as 1024, 1024 and 452
		// before read returns -1.
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try
		{
			while ((len = inStream.read(buffer)) != -1) 
			{
				outStream.write(buffer, 0, len);
			}
		}
		finally
		{
			// Closing in finally releases the input even when a read throws; the exception still
			// propagates to the caller.
			inStream.close();
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		return data;
	}	
	
	/**
	 * Converts the "data" bitmap through a BitmapDrawable and rounds its corners with radius 0f
	 * before showing it; a null extras bundle leaves the view unchanged.
	 */
	private void setPicToView(Intent picdata) 
	{
		Bundle bundle = picdata.getExtras();
		if (bundle != null) 
		{
			Bitmap photo = bundle.getParcelable("data");
			photo = ImageUtil.drawableToBitmap(new BitmapDrawable(photo));
			photo = ImageUtil.getRoundedCornerBitmap(photo, 0f);  // 把图片变成圆角
			userPhotoView.setImageBitmap(photo);
		}
	}
	
	private void pickAPhoto() 
	{
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		// CATEGORY_OPENABLE limits results to URIs that openInputStream can read, which
		// onActivityResult relies on.
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		startActivityForResult(i, PICK_PHOTO_REQUEST);
	}
	
	private void takePhoto() 
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		// The literal 1 equals TAKE_PHOTO_REQUEST, so the result is handled in that branch.
		startActivityForResult(intent, 1);
	}

	@Override
	protected File createImageFile() throws IOException 
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Names have one-second resolution (photo_yyyyMMdd_HHmmss.jpg); two calls in the same
		// second return the same file, and the later write replaces it.
		String imageFileName = "photo_" + timeStamp + ".jpg";
		File albumF = new File(PictureUtil.getAlbumDir(), imageFileName);
		currentPhotoPath = albumF.getAbsolutePath();
		return albumF;
	}	

	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			if (R.id.backBtn == view.getId())
			{
				UploadPhotoActivity.this.back();
			}
			else if (R.id.changeBtn == view.getId())
			{
				// The photo grid screen reads a "profile" extra to choose between returning here
				// and going to AddUserPhotoActivity.
				Bundle bundle = new Bundle();
				bundle.putString("profile", LesConst.YES + "");
                Intent intent = new Intent(UploadPhotoActivity.this, UserPhotoUploadDirsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                //关闭此Activity
                UploadPhotoActivity.this.finish();
			}
			else if (R.id.albumBtn == view.getId())
			{
                Intent intent = new Intent(UploadPhotoActivity.this, AddUserPhotoActivity.class);
                startActivity(intent);
                //关闭此Activity
                UploadPhotoActivity.this.finish();
			}			
			else if (R.id.userPhotoPicker1 == view.getId())
			{
				pickAPhoto();				
			}
			else if (R.id.userPhotoPicker2 == view.getId())
			{
				takePhoto();
			}
			else if (R.id.submit == view.getId())
			{
				// Submit needs bytes from onActivityResult; they are first written to a new file
				// under PictureUtil.getAlbumDir because the upload posts a file, not a byte array.
				if (mContent != null)
				{
					try
					{
						createImageFile();
						OutputStream output = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
				        output.write(mContent);
				        output.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					File imgFile = new  File(currentPhotoPath);
			        // The existence check also catches a failed write, since the exception above
			        // is only printed.
			        if (!imgFile.exists())
					{
						Toast.makeText(UploadPhotoActivity.this, "请选择照片.", Toast.LENGTH_SHORT).show();
						return;
					}					
					else
					{
						uploadPhoto();
					}
				}
				else
					Toast.makeText(UploadPhotoActivity.this, "请选择照片", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private void uploadPhoto()
	{
		try
		{
			FileUploadTask uploadTask = new FileUploadTask();
			// FileUploadTask reads only the first element; the trailing "0" is not sent.
			String[] filePaths = new String[] { currentPhotoPath, "0" }; 
			uploadTask.execute(filePaths);
		}
		catch (Exception ex)
		{
			Toast.makeText(UploadPhotoActivity.this, 
					UploadPhotoActivity.this.getResources().getString(R.string.ACTION_FAILED), 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Looper.prepare lets this background thread create the upload task. The looper is quit
	 * before Looper.loop, so loop returns and this thread ends once the upload task is started.
	 */
	private void uploadPhotosRunnable()
	{
		try
		{
		    new Thread() 
		    {
                public void run() 
                {
                    Looper.prepare();
                    uploadPhotos();
                    Looper.myLooper().quit();
                	Looper.loop();      
                }
            }.start();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	
	private void uploadPhotos()
	{
		try
		{
			PhotoUploadTask uploadTask = new PhotoUploadTask();
			
			List<String> photoPathList = new ArrayList<String>();
			
			// Paths are the map's keys, so each selected path appears once, in the map's iteration
			// order.
			Set<String> photoKeySet = AddUserPhotoActivity.userPhotos.keySet();
			for (String photoPath : photoKeySet)
			{
				photoPathList.add(photoPath);
			}
			
			// the last entry is a flag and is not uploaded
			int photoSize = photoPathList.size();
			// Only sizes 1 to 9 start a task; with 0 or more than 9 paths the method returns
			// without uploading. Three paths, for example, give {p0, p1, p2, "0"}.
			if (photoSize == 1)
			{
				String[] filePaths = new String[] { photoPathList.get(0), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 2)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 3)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), photoPathList.get(2), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 4)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), photoPathList.get(2), photoPathList.get(3), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 5)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), photoPathList.get(2), photoPathList.get(3), photoPathList.get(4), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 6)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), photoPathList.get(2), photoPathList.get(3), photoPathList.get(4), photoPathList.get(5), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 7)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), photoPathList.get(2), photoPathList.get(3), photoPathList.get(4), photoPathList.get(5), photoPathList.get(6), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 8)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), photoPathList.get(2), photoPathList.get(3), photoPathList.get(4), photoPathList.get(5), photoPathList.get(6), photoPathList.get(7), "0" };
				uploadTask.execute(filePaths);
			}
			else if (photoSize == 9)
			{
				String[] filePaths = new String[] { photoPathList.get(0), photoPathList.get(1), photoPathList.get(2), photoPathList.get(3), photoPathList.get(4), photoPathList.get(5), photoPathList.get(6), photoPathList.get(7), photoPathList.get(8), "0" };
				uploadTask.execute(filePaths);
			}			
		}
		catch (Exception ex)
		{
			// This thread's Looper is quit right after, so the notice is shown on the UI thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(UploadPhotoActivity.this, 
							UploadPhotoActivity.this.getResources().getString(R.string.ACTION_FAILED), 
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * provide async access to update user photo
	 */
	private class FileUploadTask extends AsyncTask<String, Void, String>
	{				
		@Override  
	    protected void onPreExecute() 
		{
			// Shown on the UI thread before doInBackground runs and dismissed in onPostExecute.
			progressDialog = ProgressDialog.show(UploadPhotoActivity.this
					, null
					, getResources().getString(R.string.DATA_POSTING));
		}  
		
		@Override
		protected String doInBackground(String... filePaths) 
		{   
			String result = null;
			String filePathName = filePaths[0];
			File file = new File(filePathName);
			result = new MessageHelper(UploadPhotoActivity.this)
			.sendPost(LesConst.WEB_SERVICE_ROOT + "/ws/upd_user_photo", file);
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			progressDialog.dismiss();
			// Only the exact text "0" counts as success, which opens TabMainActivity on the "tab4"
			// tab; any other result, null included, only closes the dialog.
			if ("0".equals(result))
			{
				Toast.makeText(UploadPhotoActivity.this, "照片更新成功.", Toast.LENGTH_SHORT).show();
				
				Bundle bundle = new Bundle();
				bundle.putString("tab", "tab4");
                Intent intent = new Intent(UploadPhotoActivity.this, TabMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
			}
		}
	}	
	
	private class PhotoUploadTask extends AsyncTask<String, Void, String>
	{				
		/**
		 * Passed to sendParamsPosts; after the post its first entry is read as the uploaded photo
		 * ids.
		 */
		private List<String> resultSet = new ArrayList<String>();
		
		@Override  
	    protected void onPreExecute() 
		{			
		}
		
		@Override
		protected String doInBackground(String... filePaths) 
		{   
			String result = null;
							
			List<File> files = new ArrayList<File>();			
			// Stops one short of the end to skip the trailing "0"; paths that are not regular
			// files, such as deleted ones, are dropped without notice.
			for (int j = 0; j < filePaths.length - 1; j++) 
			{
				String filePathName = filePaths[j];
				File file = new File(filePathName);				
				if (file.isFile())
					files.add(file);
			}
			
			Map<String, String> params = new HashMap<String, String>();
			addLoggedUser(params);
			
			result = new MessageHelper(UploadPhotoActivity.this)
			    			.sendParamsPosts(LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", files, params, resultSet);
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Success needs both the result "0" and a non-null first entry in resultSet. Only then
			// does FinishThread register the ids; otherwise the batch dialog is dismissed here
			// with a failure toast.
			if ("0".equals(result))
			{
				String userPhotoIds = null;
				if (resultSet.size() > 0)
				{
					userPhotoIds = resultSet.get(0);
				}
				
				// Stored in the static field because finishData reads it from there on
				// FinishThread.
				AddUserPhotoActivity.userPhotoIds = userPhotoIds;
				if (userPhotoIds == null)
				{
					Toast.makeText(
							UploadPhotoActivity.this, 
							UploadPhotoActivity.this.getResources().getString(R.string.PIC_UPLOADING_FAILED), 
							Toast.LENGTH_SHORT).show();					

					mProgressDialog.dismiss();					
					return;
				}					
				else
				{
					new FinishThread().start();
				}
			}
			else
			{
				Toast.makeText(
						UploadPhotoActivity.this, 
						UploadPhotoActivity.this.getResources().getString(R.string.PIC_UPLOADING_FAILED), 
						Toast.LENGTH_SHORT).show();
				
				mProgressDialog.dismiss();					
			}			
		}
	}	
	
	/**
	 * Runs on FinishThread; sends the ids to UpdateUserPhotoInfoWS and wraps the response into msg
	 * for photoHandler.
	 */
	private void finishData(Message msg)
	{
		try
		{
			UpdateUserPhotoInfoWS provider = new UpdateUserPhotoInfoWS();
			String responseText = provider.request(context, AddUserPhotoActivity.userPhotoIds);
			MsgWrapper.wrap(responseText, msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	class FinishThread extends Thread
	{
		public void run()
		{
			// Same prepare, quit, loop pattern as uploadPhotosRunnable; after the message is sent,
			// loop returns at once and the thread ends.
			Looper.prepare();

			Message msg = new Message();
			finishData(msg);
			// photoHandler was created on the UI thread, so its handleMessage runs there.
			photoHandler.sendMessage(msg);
			
			Looper.myLooper().quit();
			Looper.loop();
		}
	}	
	
	class PullThread extends Thread
	{
		public void run() 
		{
			// No Looper is prepared here because this thread only sends to respHandler and creates
			// no handler or task.
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
}
