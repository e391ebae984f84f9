/*
 * Maps one item element of the index XML onto fields by attribute name. Every attribute is
 * optional, so an absent int reads as 0 and an absent string as null. The icons element keeps its
 * initial, empty IndexItemIcons when it is missing. The owner and magazine ids are not part of the
 * element and are filled in later through the setters.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of a magazine's index: an article with its section, pages, texts, image and the kinds
 * of media it holds. The magazine's ids are copied onto it after parsing.
 */
@Root(name = "item")
public class IndexItem implements XmlModel {

	/**
	 * Null when the item names no section.
	 */
	@Attribute(name = "section", required = false)
	private String mSection;

	/**
	 * The first page of the article. With mTo at 0, the article covers this page alone.
	 */
	@Attribute(name = "from", required = false)
	private int mFrom;

	/** The last page, or 0 for a one-page article. */
	@Attribute(name = "to", required = false)
	private int mTo;

	@Attribute(name = "headline", required = false)
	private String mHeadline;

	@Attribute(name = "description", required = false)
	private String mDescription;

	/** A file of the magazine's index folder (from INDEX.zip). */
	@Attribute(name = "image", required = false)
	private String mImageFileName;

	/**
	 * Starts as an instance with every flag 0, so it only gains values when an icons element is
	 * present.
	 */
	@Element(name = "icons", required = false)
	private IndexItemIcons mIndexItemIcons = new IndexItemIcons();

	/**
	 * These fields have no annotation, so parsing leaves them at 0 until setOwnerId and setMagId
	 * run.
	 */
	private int mOwnerId;
	private int mMagId;

	public String getSection() {
		return mSection;
	}

	public int getFrom() {
		return mFrom;
	}

	public int getTo() {
		return mTo;
	}

	public String getHeadline() {
		return mHeadline;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getImageFileName() {
		return mImageFileName;
	}

	public IndexItemIcons getIndexItemIcons() {
		return mIndexItemIcons;
	}

	public int getOwnerId() {
		return mOwnerId;
	}

	public void setOwnerId(int ownerId) {
		mOwnerId = ownerId;
	}

	public int getMagId() {
		return mMagId;
	}

	public void setMagId(int magId) {
		mMagId = magId;
	}
}
