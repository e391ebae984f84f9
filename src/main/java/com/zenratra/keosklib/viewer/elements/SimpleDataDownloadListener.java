package com.zenratra.keosklib.viewer.elements;

import com.zenratra.keosklib.download.BaseDataDownloadListener;

/**
 * Listens to a file download, which hands over no data: subclasses take its completion and abort.
 */
public abstract class SimpleDataDownloadListener extends BaseDataDownloadListener<Void> {
}
