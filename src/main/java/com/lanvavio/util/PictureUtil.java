package com.lanvavio.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The album folder where the app keeps the photos it takes and saves.
 */
public class PictureUtil {

	public static File getAlbumDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sh");
		dir.mkdirs();
		return dir;
	}

	/** A new file name for a photo, to be placed in the album folder. */
	public static String createImageFile() {
		return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
	}

	public static void deleteTempFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}
}
