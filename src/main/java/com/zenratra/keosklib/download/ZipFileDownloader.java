package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This downloader retrieves a ZIP file and extracts its content to a target folder.
 */
public class ZipFileDownloader extends AbstractGenericDownloader<byte[]> {

    private static final String LOG_TAG = ZipFileDownloader.class.getName();

    public ZipFileDownloader() {
        super(false, null, 0, -1, 0, null, true);
    }

    /**
     * Downloads and extracts a ZIP file.
     *
     * @param url
     *            the URL of the ZIP file
     * @param downloadListener
     *            downloadListener must catch <code>DataDownloadListener<Void></code> to receive the result!
     * @param targetFolder
     *            the folder to extract the ZIP file content to
     */
    public void downloadAndExtract(final String url, final DataDownloadListener<?> downloadListener,
            final File targetFolder) {
        // Adapts the caller's listener; the downloaded bytes are never passed on, because the
        // result is the extracted files.
        DataDownloadListener<byte[]> zipDownloadListener = new BaseDataDownloadListener<byte[]>() {
            @Override
            public void onBytesReceived(int bytesReceived, int totalLength) {
                downloadListener.onBytesReceived(bytesReceived, totalLength);
            }

            @Override
            public void onDownloadComplete(byte[] data, boolean loadedFromCache) {
                // The caller always receives null as data. By the time this runs, the ZIP content
                // has already been written to disk.
                downloadListener.onDownloadComplete(null, loadedFromCache);
            }

            @Override
            public void onDownloadAbort(boolean programmaticallyCancelled, String errorMessage) {
                downloadListener.onDownloadAbort(programmaticallyCancelled, errorMessage);
            }
        };

        // targetFolder goes in the cache folder position. ZipDownloadTask extracts only when its
        // mFileCacheDir is non-null.
        download(url, zipDownloadListener, targetFolder, null);
    }

    @Override
    protected AbstractGenericDownloader<byte[]>.DataDownloaderTask forceCreateDownloadTask(String url,
            DataDownloadListener<byte[]> dataDownloadListener, File fileCacheDir) {
        return new ZipDownloadTask(url, dataDownloadListener, fileCacheDir);
    }

    /**
     * Extracts a ZIP file (provided as a byte array) to the given target folder.
     *
     * @return false if an entry could not be extracted
     */
    private static boolean extractZipDataToDirectory(byte[] zipData, File targetFolder) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(zipData));
            // The first entry that throws stops the loop. Entries already written are removed,
            // so the folder is empty again for the next download, and the failure is logged and
            // returned.
            for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
                unzipEntry(zis, zipEntry, targetFolder);
            }
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to extract ZIP file to " + targetFolder.getPath());
            File[] written = targetFolder.listFiles();
            for (int i = 0; written != null && i < written.length; i++) {
                Paths.deleteFilesAndFolders(written[i]);
            }
            return false;
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed to close ZIP file input stream!");
            }
        }
    }

    /**
     * Unzips a single ZIP entry.
     */
    private static void unzipEntry(ZipInputStream zis, ZipEntry zipEntry, File workingDir) throws IOException {
        // Reject entries that would be written outside the output folder
        String workingDirPath = workingDir.getCanonicalPath() + File.separator;
        // The separator is appended so a sibling such as "/data/out2" cannot pass as "/data/out".
        // For example, target "/data/out" and entry "../x/a" resolve to "/data/x/a", which is
        // rejected. An entry naming the folder itself, such as "./", resolves to "/data/out"
        // without the separator and is rejected too.
        if (!new File(workingDir, zipEntry.getName()).getCanonicalPath().startsWith(workingDirPath)) {
            throw new IOException("Invalid ZIP entry " + zipEntry.getName());
        }
        if (zipEntry.isDirectory()) {
            createDir(new File(workingDir, zipEntry.getName()));
        } else {
            File outFile = new File(workingDir, zipEntry.getName());
            // outFile is built under workingDir, so its parent is never null.
            createDir(outFile.getParentFile()); // Make sure all directories exist!
            BufferedOutputStream fos = null;
            try {
                byte[] buffer = new byte[1024];
                // Every extracted file is written through the Encryption stream, so readers must
                // decrypt it. The buffered stream uses the same 1024-byte size as the copy buffer.
                fos = new BufferedOutputStream(Encryption.getEncryptedOutputStream(new FileOutputStream(outFile)),
                        buffer.length);
                // For a ZipInputStream, read returns -1 at the end of the current entry, not at
                // the end of the archive.
                int n = zis.read(buffer);
                while (n != -1) {
                    fos.write(buffer, 0, n);
                    n = zis.read(buffer);
                }
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.w(LOG_TAG, "Failed to close output stream to " + outFile.getPath());
                    }
                }
            }
        }
    }

    /**
     * Creates a directory if it does not exist yet. Throws an exception if it cannot be created.
     */
    private static void createDir(File dir) throws IOException {
        // mkdirs also returns false when the folder already exists, so the existence check must
        // come first.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Failed to create entry dir " + dir.getPath());
        }
    }

    @Override
    protected byte[] deserializeDataFromByteArray(byte[] dataBytes) {
        // The raw ZIP bytes are the data; there is nothing to parse.
        return dataBytes;
    }

    @Override
    protected byte[] deserializeDataFromFile(File dataFile) {
        return null;
    }

    @Override
    protected void serializeDataToStream(byte[] data, byte[] optionalBytesData, OutputStream out) throws IOException {
    }

    /**
     * The download task for ZIP files.
     */
    private class ZipDownloadTask extends AbstractGenericDownloader<byte[]>.DataDownloaderTask {

        public ZipDownloadTask(String url, DataDownloadListener<byte[]> dataDownloadListener,
                File fileCacheDir) {
            super(url, dataDownloadListener, true, fileCacheDir);
        }

        @Override
        protected byte[] doInBackground(String... queryString) {
            final byte[] data = super.doInBackground(queryString);
            // Extraction runs on the background thread before the result is delivered. It is
            // skipped if the task was cancelled, nothing was downloaded or there is no folder.
            // A failed extraction turns the result into an abort.
            if (!isCancelled() && data != null && mFileCacheDir != null) {
                // Extract the ZIP file to the cache folder
                if (!extractZipDataToDirectory(data, mFileCacheDir)) {
                    return null;
                }
            }
            return data;
        }
    }
}
