package com.pelnerio.norlevan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.pelnerio.norlevan.messaging.Utils.ChatUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * App-side file helpers: bitmaps to and from files, and media kinds by file name.
 */
public class FileUtils {
	/**
	 * Writes the bitmap as PNG when the name ends with ".png", otherwise as JPEG. Missing parent
	 * folders are created. Returns false when the bitmap is null or writing fails.
	 */
	public static boolean saveBitmap(Bitmap bitmap, File file) {
		if (bitmap == null || file == null) {
			return false;
		}
		File dir = file.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		boolean png = file.getName().toLowerCase().endsWith(".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, String path) {
		return saveBitmap(bitmap, new File(path));
	}

	public static boolean saveBitmapFile(Bitmap bitmap, File file) {
		return saveBitmap(bitmap, file);
	}

	public static boolean writeBitmap(Bitmap bitmap, String path) {
		return saveBitmap(bitmap, new File(path));
	}

	/** Image by extension, as ChatUtils.getMediaTypeCode sorts names (2 = photo). */
	public static boolean isImage(String path) {
		return path != null && ChatUtils.getMediaTypeCode(path) == 2;
	}

	public static boolean isImageFile(String path) {
		return isImage(path);
	}

	/** Video by extension, as ChatUtils.getMediaTypeCode sorts names (4 = video). */
	public static boolean isVideo(String path) {
		return path != null && ChatUtils.getMediaTypeCode(path) == 4;
	}

	public static boolean isVideoFile(String path) {
		return isVideo(path);
	}

	/** A video gives its thumbnail frame, any other file is decoded as an image. */
	public static Bitmap loadBitmap(String path) {
		if (isVideo(path)) {
			return createVideoThumbnail(path);
		}
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap createVideoThumbnail(String path) {
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}
}
