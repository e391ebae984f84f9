package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Encryption;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

// in contrast to a simple download manager, this class separates the notions of files and data
// this is advantageous when the onBytesReceived() callback is needed (e.g. displaying a download progress or storing the fetched bytes)
// this class provides no caching services
public class FileDownloader extends AbstractGenericDownloader<byte[]> {

    // member variables
	private boolean mMustNotEncrypt = false;

    // constructor
    public FileDownloader() {
        // No memory cache, no cache directory and no extension, but download progress is published
        // for onBytesReceived.
        super(false, null, 0, -1, 0, null, true);
    }

	/* set true only if you are absolutely certain that the files do not contain sensitive data: they are then written without encryption */
	public void setMustNotEncrypt(boolean mustNotEncrypt){ mMustNotEncrypt = mustNotEncrypt; }

    /////////////////
    /////////////////

    private class FileDownloadTask extends AbstractGenericDownloader<byte[]>.DataDownloaderTask {
        public FileDownloadTask(String url, DataDownloadListener<byte[]> dataDownloadListener, File fileCacheDir) {
            // The directory passed here is the download destination, not a cache.
            super(url, dataDownloadListener, true, fileCacheDir); // we need to write the downloaded bytes to the specified file!
        }
    }

    /////////////////
    // DOWNLOAD FUNCTIONS
    /////////////////

    public void downloadFile(String url, final DataDownloadListener<?> downloadListener, File destinationDirectory, String fileBasename) {
        // Wraps the caller's listener, whatever its type, as a byte[] listener so it can be handed
        // to download().
        DataDownloadListener<byte[]> fileDownloadListener = new BaseDataDownloadListener<byte[]>() {
            @Override
            public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
                downloadListener.onDownloadStart(downloaderTask);
            }

            @Override
            public void onDownloadComplete(byte[] data, boolean memoryCacheHit) {
                // The caller gets null instead of the bytes; the written file is the result.
                downloadListener.onDownloadComplete(null, memoryCacheHit);
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {
                downloadListener.onDownloadAbort(cancelled, errorMessage);
            }

            @Override
            public void onBytesReceived(int numBytesReceived, int totalBytesToReceive) {
                downloadListener.onBytesReceived(numBytesReceived, totalBytesToReceive);
            }
        };
        // The destination directory reaches forceCreateDownloadTask, which builds a task that
        // writes to it.
        download(url, fileDownloadListener, destinationDirectory, fileBasename);
    }

    @Override
    protected AbstractGenericDownloader<byte[]>.DataDownloaderTask forceCreateDownloadTask(String url, DataDownloadListener<byte[]> dataDownloadListener, File destinationDirectory) {
        return new FileDownloadTask(url, dataDownloadListener, destinationDirectory);
    }

    /////////////////
    // DE/SERIALIZING FUNCTIONS
    /////////////////

    @Override
    protected byte[] deserializeDataFromByteArray(byte[] dataArray) {
        // Bytes are passed through unchanged, so the data written later equals the downloaded
        // bytes.
        return dataArray;
    }

    @Override
    protected byte[] deserializeDataFromFile(File file) {
        // downloaded files are not read back from a cache
        return null;
    }

    @Override
    protected void serializeDataToStream(byte[] data, byte[] dataBytesFromOriginalDownload, OutputStream outputStream) throws IOException {

		/*
		All files should be encrypted, but it is possible to switch this off
	     */
		if (mMustNotEncrypt) {
			// The plain output stream is passed instead of the encrypting wrapper, so the file is
			// written without encryption.
			Encryption.encryptInputStream(new ByteArrayInputStream(data), outputStream);
		} else{
			// Default: bytes go through the encrypting output stream.
			Encryption.encryptInputStream(new ByteArrayInputStream(data), Encryption.getEncryptedOutputStream(outputStream));
		}


    }
}
