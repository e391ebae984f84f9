package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * XML payloads: subclasses parse the stream, and cache files hold the downloaded bytes encrypted.
 */
public abstract class AbstractXmlDownloader<T> extends AbstractGenericDownloader<T> {
	private static final String LOG_TAG = AbstractXmlDownloader.class.getName();

	// constructor
	// the fileCacheDir variable must point to the directory where all XML files should be cached
	public AbstractXmlDownloader(File fileCacheDir, int maxCacheFileAge, boolean publishDownloadProgress) {
		// No memory cache and no progress publishing; cache files use the "xml" extension and
		// expire after maxCacheFileAge.
		super(false, fileCacheDir, -1, -1, maxCacheFileAge, "xml", publishDownloadProgress);
	}

	/////////////////
	// DOWNLOAD
	/////////////////

	public void downloadXml(String url, DataDownloadListener<T> downloadListener) {
		download(url, downloadListener, null);
	}

	/////////////////
	// ABSTRACT FUNCTIONS
	/////////////////

	// import the data from an XML input stream
	protected abstract T deserializeFromInputStream(InputStream is) throws Exception;

	/////////////////
	// DE-SERIALIZATION
	/////////////////

	@Override
	protected T deserializeDataFromByteArray(byte[] bytes) {
		// import the response from the input stream
		InputStream bais = null;
		T result = null;
		try {
			bais = new ByteArrayInputStream(bytes);
			result = deserializeFromInputStream(bais);
		} catch (Exception e) {
			// Parse errors are logged rather than thrown, so callers receive null for bad XML.
			Log.w(LOG_TAG, "Failed to deserialize XML from a byte array!", e);
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (Exception e) {
					Log.w(LOG_TAG, "The impossible has happened: failed to close a byte array input stream!");
				}
			}
		}
		return result;
	}

	////////////////
	// CACHE-HANDLING
	////////////////

	@Override
	protected T deserializeDataFromFile(File cacheFile) {
		FileInputStream fis = null;
		T result = null;
		try {
			fis = new FileInputStream(cacheFile);
			// The buffer is sized to the whole file; an empty file makes this constructor throw,
			// which ends in the catch and a null result, the file being closed below.
			BufferedInputStream bis = new BufferedInputStream(fis, (int) cacheFile.length());
			// Cache files are written through the encrypting stream in serializeDataToStream, so
			// they must be decrypted before parsing.
			result = deserializeFromInputStream(Encryption.decryptInputStream(bis));
		} catch (Exception e) {
			Log.w(LOG_TAG, "Failed to deserialize XML from a file!", e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					Log.w(LOG_TAG, "Failed to close the file input stream!", e);
				}
			}
		}
		return result;
	}

	@Override
	protected void serializeDataToStream(T data, byte[] dataBytes, OutputStream out) throws IOException {
		// The original downloaded bytes are cached, not the parsed object, so
		// deserializeDataFromFile can parse them again.
		Encryption.encryptInputStream(new ByteArrayInputStream(dataBytes), Encryption.getEncryptedOutputStream(out));
	}
}
