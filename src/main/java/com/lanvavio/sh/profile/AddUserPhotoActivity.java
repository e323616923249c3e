/*
 * Builds a screen where the user gathers photos, lists them, and uploads them to the server.
 * Photos taken with the camera are saved to files, and their paths are kept in the static
 * userPhotos map. Those files are shown in rows of four. A background PullThread fetches the
 * user's server photos into a grid. On submit, a worker thread starts PhotoUploadTask to post the
 * files. The returned photo ids are then sent by FinishThread. Worker threads never touch views:
 * they fill a Message and hand it to one of three Handlers, which shows the outcome on the UI
 * thread.
 */
package com.lanvavio.sh.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavio.activity.base.ActivityBase;
import com.lanvavio.adapter.AlbumPhotoChildAdapter;
import com.lanvavio.app.constant.AppConst;
import com.lanvavio.app.constant.LesConst;
import com.lanvavio.assistant.MsgWrapper;
import com.lanvavio.assistant.Utils;
import com.lanvavio.box.CommonDialog;
import com.lanvavio.sh.R;
import com.lanvavio.sh.TabMainActivity;
import com.lanvavio.sh.webservice.endpoint.profile.RemoveUserPhotoWS;
import com.lanvavio.sh.webservice.endpoint.profile.UpdateUserPhotoInfoWS;
import com.lanvavio.sh.webservice.endpoint.user.ShowUserPhotosWS;
import com.lanvavio.util.MessageHelper;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddUserPhotoActivity extends ActivityBase {

	/**
	 * Caps camera captures, since the camera option opens only while userPhotos holds fewer than
	 * this many entries. uploadPhotos also has a branch for each count from 1 up to 9.
	 */
	public static int MAX_PHOTO_COUNT = 9;
	
	public static int MAX_PROFILE_PHOTO_COUNT = 1;
	
	/**
	 * Static and shared across instances of this activity, so a selection survives the screen
	 * being recreated. Keys, and for camera captures also the values, are absolute file paths.
	 * LinkedHashMap keeps insertion order, so rows and upload order follow capture order. It is
	 * cleared only after the final info update succeeds.
	 */
	public static Map<String, String> userPhotos = new LinkedHashMap<String, String>();
	
	private static final int PHOTO_WIDTH = 100;
	
	private static final int PHOTO_HEIGHT = 100;
	
	private static final int TAKE_PHOTO_REQUEST = 1;
	
	/**
	 * Kept so the anonymous threads and tasks can pass the activity to the web-service request
	 * classes.
	 */
	private final Context context = this;
	
	/**
	 * User photo ids in server database, uploaded for some user 
	 */
	public static String userPhotoIds;
	
	/**
	 * Server photos keyed by their position in the parsed list as a string, "0", "1" and so on.
	 * parsePhotos never clears it, so a later list overwrites matching keys.
	 */
	public Map<String, String> albumPhotos = new LinkedHashMap<String, String>();
	
	/**
	 * Static, so it is measured once per process; zero means not yet measured.
	 */
	private static int windowWidth;
	
	private ImageView backBtnView;
	
	private TextView submitView;
	
	private LinearLayout photosInsertedBoxView;
	
	private GridView photosExistedBoxView;
	
	private AlbumPhotoChildAdapter albumPhotoChildAdapter;

	private ImageView picPickerView;
	
	/**
	 * Raw list reply; parsePhotos splits it on LesConst.OBJECT_SP.
	 */
	private String imageSet = null;
	
	private Bitmap myBitmap;
	
	private byte[] mContent;
	
	private String currentPicId = null;
	
	/**
	 * Set by createImageFile. onActivityResult writes the captured image here, or deletes the file
	 * if the capture is cancelled.
	 */
	private String currentPhotoPath;

	private CommonDialog insertsDialogView;
	
	private CommonDialog delComfirmDialogView;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_user_photo);	
		
		// Only the first onCreate pays for the measurement, since later instances reuse the static
		// value.
		if(windowWidth == 0){
			windowWidth = Utils.getWindowWidth(this);
		}
		
		backBtnView = (ImageView) findViewById(R.id.backBtn);
		backBtnView.setOnClickListener(activityListener);
		
		submitView = (TextView) findViewById(R.id.submit);
		submitView.setOnClickListener(activityListener);
			
		picPickerView = (ImageView) findViewById(R.id.picPicker);		
		picPickerView.setOnClickListener(activityListener);
		
		photosInsertedBoxView = (LinearLayout) findViewById(R.id.photosInsertedBox);
		
		photosExistedBoxView = (GridView) findViewById(R.id.photosExistedBox);
			
		// Local photos are drawn at once from userPhotos, before the server list arrives.
		listPhotos();
		
		// Must be assigned before PullThread starts, because the thread posts its reply to this
		// field.
		respHandler = new MessageHandler() {
         	public void handleMessage(Message msg) {	            		            		
         		try {
         			final int resultCode = msg.what;
                 	Bundle bundle = msg.getData();
                 	// On success the list is read from the RESULT_LIST extra. A null or empty
                 	// string leaves the grid untouched.
                 	if (resultCode == LesConst.YES){
    	                imageSet = bundle.getString(AppConst.RESULT_LIST);
    	                if (!Utils.isNullOrEmpty(imageSet)) {
    	                	parsePhotos();
    	                }
                 	} else {
    		            Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.CONN_NOT_AVAILABLE), 
    		            		Toast.LENGTH_SHORT).show();
                 	}
         		} catch (Exception e) {
					Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.DATA_UNLOADED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Fetching runs off the UI thread. The other two handlers are set up after this call, but
		// they are only needed by later user actions.
		new PullThread().start();
		
		// Reports the outcome of removePhoto as a toast only; it does not redraw the grid or touch
		// userPhotos.
		delPhotoHandler = new MessageHandler() {
         	public void handleMessage(Message msg) {
         		int resultCode = msg.what;
         		
         		try {
         			if (resultCode == LesConst.YES){						
    					Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.REMOVED), 
    							Toast.LENGTH_SHORT).show();
         			} else {
    					Toast.makeText(AddUserPhotoActivity.this, 
    							getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
         			}		
         		} catch (Exception e) {
					Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.ACTION_FAILED),
							Toast.LENGTH_SHORT).show();
				}
         	}
		};	
		
		// Handles the final id update. On success it clears the shared selection and ids, opens
		// UploadPhotoActivity and finishes this screen. On failure, a non-empty LOGGED_IN extra
		// means the session is no longer valid, so the login popup is shown instead of a toast.
		photoHandler = new MessageHandler() {
         	public void handleMessage(Message msg) {	            		            		
         		try {
         			// Dismissed first, so the progress dialog closes on every path, including the
         			// exception branch.
         			mProgressDialog.dismiss();
         			
         			final int resultCode = msg.what;
                 	Bundle bundle = msg.getData();
                 	if (resultCode == LesConst.YES){
    	                userPhotos.clear();
    	                userPhotoIds = null;
    					Intent intent = new Intent(AddUserPhotoActivity.this, UploadPhotoActivity.class);
    					startActivity(intent);
    					finish();
                 	} else {
                 		if (!Utils.isNullOrEmpty(bundle.getString(LesConst.LOGGED_IN))) {
							popupLoginWindow(getResources().getString(R.string.SESSION_INVALID));
						} else {
							Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED),
		    						Toast.LENGTH_SHORT).show();	  
						}
                 	}
         		} catch (Exception e) {
					Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED),
    						Toast.LENGTH_SHORT).show();
				}
         	}
		};		
	}
	
	/**
	 * Always sends its Message, even when pullData caught an exception. The handler therefore
	 * always runs, and a blank Message reaches it in that case.
	 */
	class PullThread extends Thread{	   
        public void run() {        
        	Message msg = new Message();			
			pullData(msg, 0);
			respHandler.sendMessage(msg);						
        }
	}
	
	/**
	 * Asks for the first page (direction 0) of up to LesConst.TOP_100 photos. MsgWrapper then
	 * copies the reply into msg's code and data. Exceptions are only printed, which leaves msg as
	 * it was.
	 */
	private void pullData(Message msg, int direction) {		
		String resp = null;
		try {
			int pageSize = LesConst.TOP_100;
			
			final ShowUserPhotosWS request = new ShowUserPhotosWS();
			resp = request.request(context, null, direction, pageSize);
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * Example: a list holding two entries a and b separated by OBJECT_SP yields albumPhotos {"0":
	 * a, "1": b} and photos [a, b]. The adapter receives activityListener, so a tap on an
	 * albumPhoto view is handled in this class.
	 */
	private void parsePhotos() {
		if (!Utils.isNullOrEmpty(imageSet)) {		
			String[] imgSet = imageSet.split(LesConst.OBJECT_SP);		
			if (imgSet != null && imgSet.length > 0) {
				List<String> photos = new ArrayList<String>();
				for (int i = 0; i < imgSet.length; i++) {
					String imgPath = imgSet[i];
					albumPhotos.put(i+"", imgPath);
					photos.add(imgPath);
				}
				
				albumPhotoChildAdapter = new AlbumPhotoChildAdapter(this, photos, photosExistedBoxView, activityListener);			
				photosExistedBoxView.setAdapter(albumPhotoChildAdapter);
				
				/* Important. Need to set the height of gridview via its parent's height */
				setGridViewHeight(photosExistedBoxView);
				albumPhotoChildAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The dialog is created once and reused. Later calls still inflate a fresh view, but only the
	 * first one is inside the dialog, which is why the views are found through the dialog.
	 * Listeners are reattached on every call.
	 */
	private void popupComfirmDialog() {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View popupView = inflater.inflate(R.layout.confirm_del, null);
		                  
		if (delComfirmDialogView == null) {
			delComfirmDialogView = new CommonDialog(context, popupView);
		}
		
		TextView pageTitle = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
		pageTitle.setText(getResources().getString(R.string.remove_pic_confirm));
		
		TextView delCancel = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
		delCancel.setOnClickListener(activityListener);
		
		TextView delConfirm = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
		delConfirm.setOnClickListener(activityListener);
		
		delComfirmDialogView.show();		
	}
	
	/**
	 * Sends currentPicId to the removal service on a new thread and passes the wrapped reply to
	 * delPhotoHandler.
	 */
	private void removePhoto() {
		new Thread() {
	        public void run() {
	        	String resp = null;	
	        	
				final RemoveUserPhotoWS request = new RemoveUserPhotoWS();
				resp = request.request(context, 
						currentPicId);
	        	
	            Message msg = new Message();
	            MsgWrapper.wrap(resp, msg);
	            delPhotoHandler.sendMessage(msg);
	        }
		}.start();			
	}
	
	private Handler respHandler;
	
	private Handler delPhotoHandler;
	
	private Handler photoHandler;

	/**
	 * Listeners are wired only when the dialog is first built. On later calls the newly inflated
	 * view is discarded and the existing dialog is shown.
	 */
	private void popupInsertPicDialog() {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View popupView = inflater.inflate(R.layout.photo_inserts_box, null);
                
		if (insertsDialogView == null) {
			insertsDialogView = new CommonDialog(context, popupView);
		
			TextView pic = (TextView) popupView.findViewById(R.id.pic);
			pic.setOnClickListener(activityListener);
			
			TextView camera = (TextView) popupView.findViewById(R.id.camera);
			camera.setOnClickListener(activityListener);
			
			LinearLayout closeInnerWrapper = (LinearLayout) popupView.findViewById(R.id.closePopupInnerWrapper);
			closeInnerWrapper.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					insertsDialogView.dismiss();
				}
			});
		}
		
		insertsDialogView.show();	
	}	
	
	private void listPhotos() {			
		List<String> photos = new ArrayList<String>();
		
		Iterator<String> iterator = userPhotos.keySet().iterator();
		while (iterator.hasNext()) {
			final String uri = iterator.next();
			
			if (new File(uri).exists()) {
				photos.add(uri);
			}
		}		
		
		if (photos.size() > 0) {		
			LayoutInflater inflater = LayoutInflater.from(context);
			
			// generate rows
			int row_count = photos.size() / 4;
			int line = photos.size() % 4;
			
			View rowView;
			for (int i = 0; i < row_count; i++) {
				rowView = inflater.inflate(R.layout.row_4squares_box, null);
				
				for (int j = i*4; j < 4*(i+1); j++) {			
					if (j >= photos.size()) break;
					
					ImageView imageView = null;
					// The index mod 4 picks the cell inside the row: 0 is itemPhoto1 and 3 is
					// itemPhoto4.
					int c = j % 4;
					if (c == 0) {
						imageView = (ImageView) rowView.findViewById(R.id.itemPhoto1);
					} else if (c == 1) {
						imageView = (ImageView) rowView.findViewById(R.id.itemPhoto2);
					} else if (c == 2) {
						imageView = (ImageView) rowView.findViewById(R.id.itemPhoto3);
					} else if (c == 3) {
						imageView = (ImageView) rowView.findViewById(R.id.itemPhoto4);
					}
					
					String imagePath = photos.get(j);
					// A path starting with "http" is loaded through loadImage and tagged
					// "path,index". A local path is decoded from disk and tagged with the index
					// alone. activityListener later reads the tag back as the position.
					if (imagePath.startsWith("http")) {
						loadImage(imageView, imagePath);
						imageView.setTag(imagePath + "," + j);
					} else {
						imageView.setImageBitmap(Utils.decodeFile(imagePath));
						imageView.setTag(j+"");
					}
					
					imageView.setOnClickListener(activityListener);
				}
				photosInsertedBoxView.addView(rowView, i);
			}
			
			// The remainder row takes the last one, two or three photos in order, counting back
			// from photos.size().
			if (line > 0) {
				rowView = inflater.inflate(R.layout.row_4squares_box, null);		
				
				ImageView col1View = (ImageView) rowView.findViewById(R.id.itemPhoto1);			
				ImageView col2View = (ImageView) rowView.findViewById(R.id.itemPhoto2);
				ImageView col3View = (ImageView) rowView.findViewById(R.id.itemPhoto3);		
				ImageView col4View = (ImageView) rowView.findViewById(R.id.itemPhoto4);
				
				if (line == 1) {
					col2View.setVisibility(View.GONE);
					col3View.setVisibility(View.GONE);
					col4View.setVisibility(View.GONE);
					
					int index = photos.size() - 1;
					String imagePath = photos.get(index);
					if (imagePath.startsWith("http")) {
						loadImage(col1View, imagePath);
						col1View.setTag(imagePath + "," + index);
					} else {
						col1View.setImageBitmap(Utils.decodeFile(imagePath));
						col1View.setTag(index+"");
					}
					
					col1View.setOnClickListener(activityListener);
					
				} else if (line == 2) {
					col3View.setVisibility(View.GONE);
					col4View.setVisibility(View.GONE);
					
					int index = photos.size() - 2;
					String imagePath = photos.get(index);
					if (imagePath.startsWith("http")) {
						loadImage(col1View, imagePath);
						col1View.setTag(imagePath + "," + index);
					} else {
						col1View.setImageBitmap(Utils.decodeFile(imagePath));
						col1View.setTag(index+"");
					}
					
					col1View.setOnClickListener(activityListener);
					
					int index2 = photos.size() - 1;
					String imagePath2 = photos.get(index2);
					if (imagePath2.startsWith("http")) {
						loadImage(col2View, imagePath2);
						col2View.setTag(imagePath2 + "," + index2);
					} else {
						col2View.setImageBitmap(Utils.decodeFile(imagePath2));
						col2View.setTag(index2+"");
					}
					
					col2View.setOnClickListener(activityListener);
					
				} else if (line == 3) {				
					col4View.setVisibility(View.GONE);

					int index = photos.size() - 3;
					String imagePath = photos.get(index);
					if (imagePath.startsWith("http")) {
						loadImage(col1View, imagePath);
						col1View.setTag(imagePath + "," + index);
					} else {
						col1View.setImageBitmap(Utils.decodeFile(imagePath));
						col1View.setTag(index+"");
					}
					
					col1View.setOnClickListener(activityListener);
					
					int index2 = photos.size() - 2;
					String imagePath2 = photos.get(index2);
					if (imagePath2.startsWith("http")) {
						loadImage(col2View, imagePath2);
						col2View.setTag(imagePath2 + "," + index2);
					} else {
						col2View.setImageBitmap(Utils.decodeFile(imagePath2));
						col2View.setTag(index2+"");
					}

					col2View.setOnClickListener(activityListener);
					
					int index3 = photos.size() - 1;
					String imagePath3 = photos.get(index3);
					if (imagePath3.startsWith("http")) {
						loadImage(col3View, imagePath3);
						col3View.setTag(imagePath3 + "," + index3);
					} else {
						col3View.setImageBitmap(Utils.decodeFile(imagePath3));
						col3View.setTag(index3+"");
					}

					col3View.setOnClickListener(activityListener);
				}
				photosInsertedBoxView.addView(rowView, row_count);
			}
		}
	}
	
	/**
	 * One listener serves every clickable view on the screen, including the album grid cells and
	 * the chooser dialog. It branches on the view id.
	 */
	private final View.OnClickListener activityListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (R.id.backBtn == v.getId()) {
				back();
			} else if (R.id.picPicker == v.getId()) {
				popupInsertPicDialog();
			} else if (R.id.pic == v.getId()) {
				// Closes the chooser before moving to the album picker.
				insertsDialogView.cancel();
				
				Intent intent = new Intent(AddUserPhotoActivity.this, UserPhotoUploadDirsActivity.class);
				startActivity(intent);
				
			} else if (R.id.camera == v.getId()) {
				insertsDialogView.cancel();			
				if (userPhotos.size() < MAX_PHOTO_COUNT) {
					takePhoto();
				} else {
					Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.photo_max), 
							Toast.LENGTH_SHORT).show();
				}			
			} else if (R.id.itemPhoto1 == v.getId() || R.id.itemPhoto2 == v.getId() || 
					R.id.itemPhoto3 == v.getId() || R.id.itemPhoto4 == v.getId()) {
				// The position comes from the tag set in listPhotos. It is passed to the gallery
				// screen as a string extra "pos".
				final int pos = Utils.toIntValue(v.getTag());

				Bundle bundle = new Bundle();
				bundle.putString("pos", pos+"");
				
				Intent intent = new Intent(AddUserPhotoActivity.this, EditUserPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (R.id.albumPhoto == v.getId()) {
				// Stays 0 when the tag is not the adapter's ViewHolder.
				int pos = 0;
				
				Object obj = v.getTag();
				if (obj instanceof AlbumPhotoChildAdapter.ViewHolder) {
					pos = ((AlbumPhotoChildAdapter.ViewHolder) obj).getPos();
				}
			
				Bundle bundle = new Bundle();
				bundle.putString("pos", pos+"");
				
				Intent intent = new Intent(AddUserPhotoActivity.this, EditAlbumPhotoGalleryActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);			
			} else if (R.id.submit == v.getId()) {
				// With nothing selected, submit skips uploading and opens the main tab screen.
				if (userPhotos.size() > 0) {
					uploadPhotosRunnable();
					mProgressDialog = ProgressDialog.show(AddUserPhotoActivity.this, null, 
						getResources().getString(R.string.PIC_UPLOADING));
				} else {
					goHome();
				}
			}
		}

	};
	
	/**
	 * Opens TabMainActivity with a "tab" extra of "tab4". This activity is not finished.
	 */
	private void goHome() {		
		Bundle bundle = new Bundle();
		bundle.putString("tab", "tab4");
		
		Intent intent = new Intent(this, TabMainActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the camera request is handled here. Other request codes go only to the superclass.
		if (requestCode == TAKE_PHOTO_REQUEST) {
			if (resultCode == RESULT_OK) {
				try {
					Bundle extras = data.getExtras();
					// With no output location set on the capture intent, the camera returns its
					// image as a Bitmap in the "data" extra.
					myBitmap = (Bitmap) extras.get("data");

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Re-encodes the bitmap as JPEG at quality 100. The bytes are then written to
					// currentPhotoPath.
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					mContent = out.toByteArray();			

					OutputStream os = new BufferedOutputStream(new FileOutputStream(currentPhotoPath));
					os.write(mContent);
					os.close();

					// The path is both key and value, so the same path added again replaces its
					// entry instead of adding a duplicate.
					userPhotos.put(currentPhotoPath, currentPhotoPath);
					listPhotos();

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// On cancel or failure, the file reserved for this capture is removed.
				PictureUtil.deleteTempFile(currentPhotoPath);
			}
		}		
	}
	
	private void takePhoto() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);		
		startActivityForResult(cameraIntent, TAKE_PHOTO_REQUEST);

		try {
			createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Names the file "photo_" plus a yyyyMMdd_HHmmss stamp plus ".jpg" in the album directory. Two
	 * captures within the same second get the same path.
	 */
	@Override
	protected File createImageFile() throws IOException {
		// create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "photo_" + timeStamp + ".jpg";
		File imageFile = new File(PictureUtil.getAlbumDir(), imageFileName);
		currentPhotoPath = imageFile.getAbsolutePath();
		return imageFile;
	}
	
	private void uploadPhotosRunnable() {
		try {
			new Thread() {
				public void run() {
					// The thread gets its own Looper before uploadPhotos runs. The looper is quit
					// before Looper.loop(), so loop() returns and the thread ends after the task
					// is handed off.
					Looper.prepare();
					uploadPhotos();
					Looper.myLooper().quit();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the selected paths in map order and adds "0" as the last argument. Example: three
	 * photos give {p0, p1, p2, "0"}. Counts of 1 to 9 each start the task; any other count starts
	 * none.
	 */
	private void uploadPhotos() {
		try {
			final PhotoUploadTask task = new PhotoUploadTask();
			List<String> uploadPhotos = new ArrayList<String>();
			Iterator<String> iter = userPhotos.keySet().iterator();
			while (iter.hasNext()) {
				uploadPhotos.add("" + iter.next());
			}
			
			int c = uploadPhotos.size();
			if (c == 1) {
				task.execute(new String[] {uploadPhotos.get(0), "0"});
			} else if (c == 2) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), "0"});
			} else if (c == 3) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), uploadPhotos.get(2), "0"});
			} else if (c == 4) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), uploadPhotos.get(2), 
						uploadPhotos.get(3), "0"});
			} else if (c == 5) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), uploadPhotos.get(2), 
						uploadPhotos.get(3), uploadPhotos.get(4), "0"});
			} else if (c == 6) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), uploadPhotos.get(2), 
						uploadPhotos.get(3), uploadPhotos.get(4), uploadPhotos.get(5), "0"});
			} else if (c == 7) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), uploadPhotos.get(2), 
						uploadPhotos.get(3), uploadPhotos.get(4), uploadPhotos.get(5), 
						uploadPhotos.get(6), "0"});
			} else if (c == 8) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), uploadPhotos.get(2), 
						uploadPhotos.get(3), uploadPhotos.get(4), uploadPhotos.get(5), 
						uploadPhotos.get(6), uploadPhotos.get(7), "0"});
			} else if (c == 9) {
				task.execute(new String[] {uploadPhotos.get(0), uploadPhotos.get(1), uploadPhotos.get(2), 
						uploadPhotos.get(3), uploadPhotos.get(4), uploadPhotos.get(5), 
						uploadPhotos.get(6), uploadPhotos.get(7), uploadPhotos.get(8), "0"});
			}
		} catch (Exception e) {
			// This thread's Looper is quit right after, so the notice is shown on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.ACTION_FAILED),
							Toast.LENGTH_SHORT).show();	
				}
			});
		}		
	}	

	/* Uploads the selected photos; the last parameter is not a file path */
	private class PhotoUploadTask extends AsyncTask<String, Void, String> {	
		/**
		 * Filled by sendParamsPosts. Its first entry, if any, is taken as the uploaded photo ids.
		 */
		private List<String> resultSet = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(String... params) {
			List<File> files = new ArrayList<File>();
			// The bound params.length - 1 leaves out the trailing "0". Paths that are not regular
			// files are dropped, so the post may carry fewer files than were selected.
			for (int i = 0; i < params.length - 1; i++) {
				final String path = params[i];
				File srcFile = new File(path);			
				if (srcFile.isFile()) {
					files.add(srcFile);
				}
			}
			Map<String, String> props = new HashMap<String, String>();	
			// Adds the signed-in user's fields to the form properties sent with the files.
			addLoggedUser(props);
			
			final MessageHelper request = new MessageHelper(AddUserPhotoActivity.this);
			String responseObj = request.sendParamsPosts(
					LesConst.WEB_SERVICE_ROOT + "/sh/upl_user_photo", files, props, resultSet);
			return responseObj;
		}

		@Override
		protected void onPostExecute(String result) {
			// A reply of "0" means the upload succeeded. Success with no id in resultSet is still
			// treated as a failure.
			if ("0".equals(result)) {				
				String photoIds = null;
				if (resultSet.size() > 0) {
					photoIds = resultSet.get(0);
				}
				
				userPhotoIds = photoIds;
				if (photoIds != null) {
					// Sends the ids to the info update on another thread. photoHandler later
					// handles its reply and closes the progress dialog.
					new FinishThread().start();
				} else {
					Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED),
							Toast.LENGTH_SHORT).show();	
					mProgressDialog.dismiss();
				}
			} else {
				Toast.makeText(AddUserPhotoActivity.this, getResources().getString(R.string.PIC_UPLOADING_FAILED),
						Toast.LENGTH_SHORT).show();	
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Runs finishData off the UI thread. The result always goes to photoHandler.
	 */
	class FinishThread extends Thread {	   
		public void run() {    
			// Same Looper setup as the upload thread. The reply reaches photoHandler, then the
			// looper is quit, so loop() returns and the thread ends.
			Looper.prepare();
			
			Message msg = new Message();
			finishData(msg);
			photoHandler.sendMessage(msg);	
			
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
	
	/**
	 * Sends the stored userPhotoIds to the update service. If this throws, msg is posted unchanged
	 * and photoHandler treats it as a non-success code.
	 */
	private void finishData(Message msg) {
		try {
			final UpdateUserPhotoInfoWS request = new UpdateUserPhotoInfoWS();
			final String resp = request.request(context, userPhotoIds);
			
			MsgWrapper.wrap(resp, msg);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
}
