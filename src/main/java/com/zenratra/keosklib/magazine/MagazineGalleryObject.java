/*
 * Holds one gallery image read from an image element. It has a required filename and an optional
 * subtext.
 */
package com.zenratra.keosklib.magazine;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Represents one image used in an image gallery.
 */
@Root(name = "image")
public class MagazineGalleryObject implements Serializable {

	/**
	 * Required, so parsing fails when an image element lacks filename.
	 */
	@Attribute(name = "filename")
	private String mFileName;

	@Attribute(name = "subtext", required = false)
	private String mSubText;

	public String getFileName() {
		return mFileName;
	}

	public String getSubText() {
		return mSubText;
	}

}
