/*
 * Gathers the item elements placed directly under index, because the list is inline. With no items
 * the initial empty list stays, and the getter hands out that same list object.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The entries of a magazine's index, in the order they are listed.
 */
@Root(name = "index")
public class IndexItemList implements XmlModel {

	@ElementList(entry = "item", inline = true, required = false)
	private ArrayList<IndexItem> mIndexItemList = new ArrayList<IndexItem>();

	public List<IndexItem> getIndexItemList() {
		return mIndexItemList;
	}
}
