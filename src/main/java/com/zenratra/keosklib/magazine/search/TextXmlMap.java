/*
 * Each inline page element becomes one map entry: its number attribute is the Integer key and its
 * text is the value. The field has no initial value, so getMap can return null when no page
 * element is read.
 */
package com.zenratra.keosklib.magazine.search;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.Map;

/**
 * The text of a magazine's pages, read from its text XML:
 * &lt;text&gt;&lt;page number="1"&gt;the page's text&lt;/page&gt;...&lt;/text&gt;.
 */
@Root(name = "text")
public class TextXmlMap implements XmlModel {

	@ElementMap(entry = "page", key = "number", attribute = true, inline = true, required = false)
	private Map<Integer, String> mMap;

	/** The text of each page, by page number. */
	public Map<Integer, String> getMap() {
		return mMap;
	}
}
