package com.zenratra.keosklib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Class for creating the app-specific paths on external storage.
 * 
 * Provides an API to build paths and create directory structures on external storage.
 * 
 * To make sure the users gallery application doesn't index the magazines as pictures .nomedia files are created.
 * 
 */
public class Paths {

	public static enum PathType {
		EXTERNAL_STORAGE_ROOT, APP_ROOT, COVERS, MAGAZINE, MAG_INDEX, MAG_THUMBNAILS
	}

	/**
	 * Returns a path based on the users external storage for the application specific sub directories like cover images or magazine data.
	 * 
	 * @param context
	 *            the app or activity context
	 * @param pathType PathType to get the path for.
	 * @param magazineID the magazine ID, used for the magazine specific path types.
	 * @return a string containing a full path on the external storage of the device
	 * @throws MediaNotMountedException
	 *             if the external storage is not mounted or the context is null
	 */
	public static final String getPath(Context context, PathType pathType, String magazineID) throws MediaNotMountedException {
		// The storage state is checked before the context so that either failure gives the same
		// exception.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || context == null) {
			throw new MediaNotMountedException();
		}
		
		// getExternalFilesDir can return null when storage is unavailable even though the state
		// reads as mounted.
		if (context.getExternalFilesDir(null) == null) {
			throw new MediaNotMountedException();
		}

		String path = context.getExternalFilesDir(null).getAbsolutePath();
		switch (pathType) {
		case EXTERNAL_STORAGE_ROOT:
			// This is the device storage root, not a folder under the app directory.
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			break;
		case COVERS:
			path += File.separator + "covers";
			break;
		case MAGAZINE:
			// Example: ID "42" gives "<app files dir>/magazine_42", and MAG_INDEX gives
			// ".../magazine_42/index". A null ID gives "magazine_null". The ID is ignored for the
			// other types.
			path += File.separator + "magazine_" + magazineID;
			break;
		case MAG_INDEX:
			path += File.separator + "magazine_" + magazineID + File.separator + "index";
			break;
		case MAG_THUMBNAILS:
			path += File.separator + "magazine_" + magazineID + File.separator + "thumbnail";
			break;
		case APP_ROOT:
			break;
		default:
			break;
		}
		return path;
	}

	/**
	 * Create a folder on the filesystem for the given path.
	 * 
	 * @param path
	 *            the full path of the folder that needs to be created.
	 * @return a File object for the folder
	 */
	public static final File createFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File noMedia;
		// Avoids a doubled separator when the path already ends with one.
		if (path.endsWith(File.separator)) {
			noMedia = new File(path + ".nomedia");
		} else {
			noMedia = new File(path + File.separator + ".nomedia");
		}
		try {
			if (!noMedia.exists()) {
				noMedia.createNewFile();
			}
		} catch (IOException e) {
			// A failed .nomedia creation is only logged, and the folder is still returned.
			e.printStackTrace();
		}

		return folder;
	}

	/**
	 * Deletes the given file, or the folder with all its content, from the filesystem.
	 * 
	 * @param pathToDelete the file or folder to delete
	 */
	public static final void deleteFilesAndFolders(File pathToDelete) {
		if (pathToDelete.isDirectory()) {
			// Children are deleted first because File.delete() removes only empty directories.
			for (File f : pathToDelete.listFiles()) {
				deleteFilesAndFolders(f);
			}
		}
		pathToDelete.delete();
	}

	/**
	 * Returns the number of visible files in the passed folder. Invisible files start with a dot ('.'). Uses FilenameFilter.
	 * 
	 * @param pathToCheck the folder to count
	 * @return the number of visible files
	 */
	public static final int getFolderContentCount(File pathToCheck) {
		final FilenameFilter FILENAME_FILTER = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				// Only the name's first character is checked, and subfolders count as entries too.
				return !filename.startsWith(".");
			}
		};

		return pathToCheck.list(FILENAME_FILTER).length;
	}

	public static class MediaNotMountedException extends Exception {
		private static final long serialVersionUID = 1L;

		public MediaNotMountedException() {
			super("External storage is not mounted. Cannot read/write files.");
		}
	}

}
