/*
 * Reads only the two ids and the index from the magazine root. magId, ownerId and index are all
 * required. magId is read as an int here, while MagazineContent keeps the same attribute as a
 * String.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The index (table of contents) read from a magazine's content XML: the ids on its root and its
 * index element.
 */
@Root(name = "magazine")
public class IndexListWrapper implements XmlModel {

	@Attribute(name = "magId")
	private int mMagId;

	@Attribute(name = "ownerId")
	private int mOwnerId;

	@Element(name = "index")
	private IndexItemList mIndexItemList;

	public int getMagId() {
		return mMagId;
	}

	public int getOwnerId() {
		return mOwnerId;
	}

	public IndexItemList getIndexItemList() {
		return mIndexItemList;
	}
}
