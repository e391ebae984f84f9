/* Part of the stand-in for the app's kiosk server (stubs/server), which cannot be had here. */
package com.zenratra.stubserver;

import com.zenratra.stubserver.Dispatcher.Reply;
import com.zenratra.stubserver.Dispatcher.Request;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Part of the kiosk server stand-in: the content of the data folder. The category tree
 * (categories.json), each magazine's content XML by magazine id and the files of each magazine
 * (magazines/{ownerId}/{magId}/: page images, INDEX.zip, THUMBNAILS.zip, text.xml), each read from its file,
 * 404 when missing.
 */
public class ContentArea {

    private final File mDataDir;
    private final File mMagazinesDir;

    public ContentArea(File dataDir) {
        mDataDir = dataDir;
        mMagazinesDir = new File(dataDir, "magazines");
    }

    public void register(Dispatcher dispatcher) {
        dispatcher.add("GET", "/clientapi/v1/categories", request -> file(new File(mDataDir, "categories.json")));
        dispatcher.add("GET", "/magazines/{magId}/content.xml", this::contentXml);
        dispatcher.add("GET", "/files/{ownerId}/{magId}/{fileName}", request -> file(new File(mMagazinesDir,
                request.path.get("ownerId") + "/" + request.path.get("magId") + "/" + request.path.get("fileName"))));
    }

    /** The content XML of the magazine, whichever owner's folder holds it. */
    private Reply contentXml(Request request) throws IOException {
        File[] owners = mMagazinesDir.listFiles(File::isDirectory);
        for (File owner : owners == null ? new File[0] : owners) {
            File content = new File(owner, request.path.get("magId") + "/content.xml");
            if (content.isFile()) {
                return file(content);
            }
        }
        return Reply.error(404, "Unknown magazine " + request.path.get("magId"));
    }

    /** The file's bytes, or 404 when it is missing or lies outside the data folder. */
    private Reply file(File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath() + File.separator)) {
            return Reply.error(404, "No such file");
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return new Reply(200, Files.readAllBytes(file.toPath()), type != null ? type : "application/octet-stream");
    }
}
