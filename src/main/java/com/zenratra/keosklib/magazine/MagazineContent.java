/*
 * Holds the parsed content XML. Every optional part starts with a default: settings with its own
 * defaults, and the page list empty. backObjects has no default and so can be null. Parsing does
 * not link nested content boxes to their parents; setUpContentBoxRelations does that as a separate
 * pass over every page and then over the back objects.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A magazine's content XML: its ids and checksum, its settings, its pages and the objects behind
 * the pages.
 */
@Root(name = "magazine")
public class MagazineContent implements XmlModel {

	/**
	 * Kept as a String, whereas IndexListWrapper reads the same attribute as an int.
	 */
	@Attribute(name = "magId")
	private String mMagId;

	@Attribute(name = "ownerId")
	private int mOwnerId;

	/**
	 * Optional and 0 when absent; it is read as given and never derived from mPageList.
	 */
	@Attribute(name = "pageCount", required = false)
	private int mPageCount;

	@Attribute(name = "groupId", required = false)
	private int mGroupId;

	/** Decimal checksum of the content, compared with the stored copy's. */
	@Attribute(name = "crc")
	private String mCrc;

	/**
	 * Keeps its defaults (no title, size 0, NONE animation) when the settings element is absent.
	 */
	@Element(name = "settings", required = false)
	private MagazineSettings mSettings = new MagazineSettings();

	/**
	 * The pages in document order, inside a pages wrapper element; the list stays empty when that
	 * element is missing.
	 */
	@ElementList(name = "pages", entry = "page", required = false)
	private ArrayList<MagazinePage> mPageList = new ArrayList<MagazinePage>();

	/** The objects shown behind the pages, as a page without number. */
	@Element(name = "backObjects", required = false)
	private MagazinePage mBackObjects;

	public String getMagId() {
		return mMagId;
	}

	public int getOwnerId() {
		return mOwnerId;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public String getCrc() {
		return mCrc;
	}

	public MagazineSettings getSettings() {
		return mSettings;
	}

	public List<MagazinePage> getPageList() {
		return mPageList;
	}

	public MagazinePage getBackObjects() {
		return mBackObjects;
	}

	/** Links the nested content boxes of every page and of the back objects to their parents. */
	public void setUpContentBoxRelations() {
		for (MagazinePage page : mPageList) {
			page.setUpContentBoxRelations();
		}
		// backObjects is optional and has no default, so this check skips it when the element was
		// absent.
		if (mBackObjects != null) {
			mBackObjects.setUpContentBoxRelations();
		}
	}
}
