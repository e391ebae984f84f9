/*
 * Holds the optional attributes of the settings element, each keeping its null, 0 or NONE default
 * when absent. AnimationType maps the lower-case XML strings to its constants and back.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The settings of a magazine from its content XML: title, page size, whether the first spread has
 * two pages, and how objects animate onto a page.
 */
@Root(name = "settings")
public class MagazineSettings implements XmlModel {

	/**
	 * How the objects of a page appear. Read from the XML strings through get(), written back through
	 * toString().
	 */
	public enum AnimationType {

		/**
		 * Each constant carries the exact string used for it in the XML.
		 */
		NONE("none"),
		MOVE("move"),
		FADE("fade");

		private final String mType;

		AnimationType(String type) {
			mType = type;
		}

		/**
		 * Filled in the static block below rather than in the constructor, because enum constants
		 * are built before this static field is set, so it is still null while they are
		 * constructed.
		 */
		private static final Map<String, AnimationType> LOOKUP = new HashMap<String, AnimationType>();

		static {
			// Keys are the lower-case strings, e.g. "fade" maps to FADE.
			for (AnimationType s : EnumSet.allOf(AnimationType.class))
				LOOKUP.put(s.mType, s);
		}

		/** An unknown string gives NONE: the objects then simply appear. */
		public static AnimationType get(String type) {
			// An exact, case-sensitive lookup: "Fade" or null finds nothing and falls back to
			// NONE.
			AnimationType animationType = LOOKUP.get(type);
			return (animationType != null) ? animationType : NONE;
		}

		@Override
		public String toString() {
			// Gives the XML string, e.g. "move", instead of the constant's name MOVE.
			return mType;
		}
	}

	@Attribute(name = "title", required = false)
	private String mTitle;

	/**
	 * Page size as given in the XML, 0 when absent; nothing checks it against the real page
	 * images.
	 */
	@Attribute(name = "pageWidth", required = false)
	private int mPageWidth;

	@Attribute(name = "pageHeight", required = false)
	private int mPageHeight;

	/** 1 = the magazine opens with a two-page spread. */
	@Attribute(name = "startsWith2Pages", required = false)
	private int mStartsWith2Pages;

	/**
	 * Stays NONE unless the attribute is present.
	 */
	@Attribute(name = "animation", required = false)
	private AnimationType mAnimationType = AnimationType.NONE;

	public String getTitle() {
		return mTitle;
	}

	public int getPageWidth() {
		return mPageWidth;
	}

	public int getPageHeight() {
		return mPageHeight;
	}

	/**
	 * Only the value 1 counts: 0 from a missing attribute, or 2, both give false.
	 */
	public boolean startsWith2Pages() {
		return mStartsWith2Pages == 1;
	}

	public AnimationType getAnimationType() {
		return mAnimationType;
	}
}
