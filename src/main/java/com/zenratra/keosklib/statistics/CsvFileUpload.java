package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.Paths;

import database.OfflineTracking;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Class that uploads locally cached statistics data to the server
 */
public class CsvFileUpload extends AsyncTaskThreadPool<Object, Void, Void> {

	/**
	 * The interface to the locally stored statistics data
	 */
	private final OfflineTrackingInterface mOfflineTracking;

	/**
	 * A context for access to ressources
	 */
	private final Context mContext;

	/**
	 * The app version used for MD5 hash creation
	 */
	private final String mAppVersion;

	/**
	 * The String that marks the separation between elements of request
	 */
	private final String mBoundary;

	/**
	 * The String that marks the separation between lines of request
	 */
	private final String mLineFeed = "\r\n";

	/**
	 * The name of the attachment to upload
	 */
	private final String mAttachmentName = "offtrackfile";

	/**
	 * The name of the attachment containing the offline statistics data
	 */
	private final String mAttachmentFileName = mAttachmentName + ".txt";

	/**
	 * The offline statistics data as csv string
	 */
	private String mCsvString = null;

	/**
	 * Construct a new CSV file uploader
	 *
	 * @param appCtx  {@link Context}
	 * @param version {@code String}
	 */
	public CsvFileUpload(Context appCtx, String version) {
		// The boundary is built from this thread's CPU time, e.g. "**1234**", and is fixed for the
		// life of this uploader.
		mBoundary = "**" + SystemClock.currentThreadTimeMillis() + "**";
		mContext = appCtx;
		mOfflineTracking = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(mContext);
		mAppVersion = version;
	}

	/**
	 * Compress the csv data file
	 *
	 * @param path of the csv file to compress
	 * @return whether the zip was written
	 */
	private boolean zipCsv(String path) {
		ZipOutputStream out = null;
		BufferedInputStream origin = null;
		FileInputStream source = null;

		try {
			String zipFile = Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentName + ".zip";
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

			byte data[] = new byte[1024];
			source = new FileInputStream(path);
			origin = new BufferedInputStream(source, 1024);
			ZipEntry zipEntry = new ZipEntry(mAttachmentFileName);
			out.putNextEntry(zipEntry);
			int count;
			// The file is copied in chunks of up to 1024 bytes. An empty file gives an entry with
			// no data.
			while ((count = origin.read(data, 0, 1024)) != -1) {
				out.write(data, 0, count);
			}
			// the zip is written only once it is closed, so a full storage fails here
			out.close();
			return true;
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the zip stream first finishes the entry and writes the zip directory
				// before the input streams are closed.
				if (out != null) {
					out.close();
				}
				if (origin != null) {
					origin.close();
				}
				if (source != null) {
					source.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Create .csv file by writing data from database (= unsend statistics data)
	 * and compress it when at least one event was written
	 *
	 * @return at least one event recorded and zipped
	 */
	private boolean generateCSV() {
		OutputStreamWriter outWriter = null;
		FileOutputStream fous = null;
		File file = null;
		boolean hasEvents = false;
		try {
			// This is also the ".txt" file deleted in doInBackground. Deleting and recreating it
			// drops data from an earlier run.
			file = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentFileName);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			fous = new FileOutputStream(file);
			outWriter = new OutputStreamWriter(fous);

			List<OfflineTracking> items = mOfflineTracking.select();
			if (items.size() > 0) {
				String contentText;
				mCsvString = "";
				for (OfflineTracking item : items) {
					// Page-view content gets a "page " prefix and is Base64 encoded without line
					// wrapping, so it cannot contain "|" or a line break that would split the
					// record. Other content is written unchanged.
					if (String.valueOf(Statistics.StatisticsEventType.PAGE_VIEW.getTypeCode()).equals(item.getEventType())) {
						contentText = "page " + item.getContent();
						contentText = Base64.encodeToString(contentText.getBytes("UTF-8"), Base64.NO_WRAP);
						outWriter.append(item.getOwnerID() + "|" + item.getMagID() + "|" + item.getEventType() + "|"
								+ (item.getDate().getTime() / 1000L) + "|" + contentText + mLineFeed);
						mCsvString += item.getOwnerID() + "|" + item.getMagID() + "|" + item.getEventType() + "|"
								+ (item.getDate().getTime() / 1000L) + "|" + contentText + mLineFeed;
					} else {
						outWriter.append(item.getOwnerID() + "|" + item.getMagID() + "|" + item.getEventType() + "|"
								+ (item.getDate().getTime() / 1000L) + "|" + item.getContent() + mLineFeed);
						mCsvString += item.getOwnerID() + "|" + item.getMagID() + "|" + item.getEventType() + "|"
								+ (item.getDate().getTime() / 1000L) + "|" + item.getContent() + mLineFeed;
					}
				}
				hasEvents = true;
			}
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (outWriter != null) {
					outWriter.flush();
					outWriter.close();
				}
				if (fous != null) {
					fous.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// The zip is only rebuilt when at least one record was written. An exception while writing
		// leaves hasEvents false, so nothing is zipped or sent; nor is anything sent when zipping fails.
		if (hasEvents) {
			return zipCsv(file.getAbsolutePath());
		}
		return false;
	}

	/**
	 * Send generated .csv file
	 *
	 * @param appVersion  form field "vn" (= app version)
	 * @param md5hash     form field "cs" (= md5 hash)
	 * @return the cs-service response string;
	 * empty string in case of an error or an error response code
	 */
	private String sendCSV(String appVersion, String md5hash) {
		HttpURLConnection hURLConnection = null;
		OutputStream oStream = null;
		PrintWriter pWriter = null;
		FileInputStream fIStream = null;
		BufferedReader bReader = null;

		try {
			hURLConnection = (HttpURLConnection) new URL(Util.getStatisticsServerUrlBase() + "/1.0/api/track_import.php").openConnection();
			hURLConnection.setUseCaches(false);
			hURLConnection.setDoOutput(true);
			hURLConnection.setDoInput(true);
			hURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			oStream = hURLConnection.getOutputStream();
			pWriter = new PrintWriter(new OutputStreamWriter(oStream, "UTF-8"), true);

			// (1) Send the app version to server
			pWriter.append("--" + mBoundary).append(mLineFeed);
			pWriter.append("Content-Disposition: form-data; name=\"vn\"").append(mLineFeed);
			pWriter.append("Content-Type: text/plain; charset=UTF-8").append(mLineFeed);
			pWriter.append(mLineFeed);
			pWriter.append(appVersion).append(mLineFeed);
			pWriter.flush();

			// (2) Send the md5 hash hello-string to server
			pWriter.append("--" + mBoundary).append(mLineFeed);
			pWriter.append("Content-Disposition: form-data; name=\"cs\"").append(mLineFeed);
			pWriter.append("Content-Type: text/plain; charset=UTF-8").append(mLineFeed);
			pWriter.append(mLineFeed);
			pWriter.append(md5hash).append(mLineFeed);
			pWriter.flush();

			// (3) Send the zipped .csv-file to server
			String binaryFileName = Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentName + ".zip";
			pWriter.append("--" + mBoundary).append(mLineFeed);
			pWriter.append("Content-Disposition: form-data; name=\"" + mAttachmentName + "\"; filename=\"" + mAttachmentName + ".zip\"").append(mLineFeed);
			pWriter.append("Content-Type: " + URLConnection.guessContentTypeFromName(binaryFileName) + ";charset =UTF-8").append(mLineFeed);
			pWriter.append("Content-Transfer-Encoding: binary").append(mLineFeed);
			pWriter.append(mLineFeed);
			pWriter.flush();
			// The zip bytes go straight to oStream, bypassing pWriter. pWriter is flushed first so
			// the part headers arrive before the binary data.
			fIStream = new FileInputStream(new File(binaryFileName));
			byte[] buffer = new byte[1024];
			int bytesread;
			while ((bytesread = fIStream.read(buffer)) != -1) {
				oStream.write(buffer, 0, bytesread);
			}
			oStream.flush();
			pWriter.append(mLineFeed);
			pWriter.flush();

			// (4) Write the closing boundary
			pWriter.append(mLineFeed).flush();
			pWriter.append("--" + mBoundary + "--").append(mLineFeed);
			pWriter.flush();

			// (5) Read-in the response, only for non-error status codes
			if (hURLConnection.getResponseCode() < 400) {
				bReader = new BufferedReader(new InputStreamReader(hURLConnection.getInputStream()));
				StringBuilder serverResponse = new StringBuilder();
				String inStr;
				String newLine = "\n";
				// Lines are rejoined with "\n" whatever line endings the server used.
				while ((inStr = bReader.readLine()) != null) {
					serverResponse.append(inStr).append(newLine);
				}
				return serverResponse.toString();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		} finally {
			try {
				if (pWriter != null) {
					pWriter.close();
				}
				if (fIStream != null) {
					fIStream.close();
				}
				if (bReader != null) {
					bReader.close();
				}
				if (hURLConnection != null) {
					hURLConnection.disconnect();
				}
				if (oStream != null) {
					oStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Create the MD5 hash of the given string
	 *
	 * @param inputStr to be hashed
	 * @return MD5 hash string in hexadecimal format;
	 * NULL in case of NoSuchAlgorithmException
	 */
	private String createMd5Hash(String inputStr) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			// getBytes() uses the platform default charset, so non-ASCII content hashes
			// differently on platforms with different defaults.
			md.update(inputStr.getBytes());
			byte[] digested = md.digest();
			final int length = digested.length;
			StringBuilder hexString = new StringBuilder(length << 1);

			for (int index = 0; index < length; index++) {
				// Each byte becomes two lowercase hex digits, e.g. 0xA5 becomes "a5", so the
				// 16-byte MD5 digest gives 32 characters.
				hexString.append(Character.forDigit((digested[index] & 0xf0) >> 4, 16));
				hexString.append(Character.forDigit((digested[index] & 0x0f), 16));
			}

			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected Void doInBackground(Object... params) {
		if (generateCSV()) {
			// send the compressed csv file
			String helloString = mAppVersion + mCsvString + "3DZ";
			String md5Hash = createMd5Hash(helloString);
			// A null version is sent as the text "null", the same text the concatenation in the
			// hash input produces.
			String response = sendCSV(String.valueOf(mAppVersion), md5Hash);
			// Records are removed only after a success response; any error, status of 400 or
			// above, or other reply leaves them in the database for the next run.
			if (response.contains("success=\"true\"")) {
				// Delete generated files
				try {
					File csvFile = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentFileName);
					File zipFile = new File(Paths.getPath(mContext, Paths.PathType.APP_ROOT, null) + File.separator + mAttachmentName + ".zip");
					csvFile.delete();
					zipFile.delete();
					// Delete all records from database
					mOfflineTracking.deleteAll();
				} catch (Paths.MediaNotMountedException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
