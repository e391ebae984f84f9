/*
 * Reads five optional integer attributes of the icons element. Each has-method is true only for
 * the exact value 1, so an absent attribute (read as 0) or any other number, such as 2, counts as
 * no media of that kind.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Which media an index entry's article holds (1 = it has some), shown as icons.
 */
@Root(name = "icons")
public class IndexItemIcons implements XmlModel {

	@Attribute(name = "video", required = false)
	private int mVideo;

	@Attribute(name = "audio", required = false)
	private int mAudio;

	@Attribute(name = "link", required = false)
	private int mLink;

	@Attribute(name = "download", required = false)
	private int mDownload;

	@Attribute(name = "gallery", required = false)
	private int mGallery;

	public boolean hasVideo() {
		return mVideo == 1;
	}

	public boolean hasAudio() {
		return mAudio == 1;
	}

	public boolean hasLink() {
		return mLink == 1;
	}

	public boolean hasDownload() {
		return mDownload == 1;
	}

	public boolean hasGallery() {
		return mGallery == 1;
	}
}
