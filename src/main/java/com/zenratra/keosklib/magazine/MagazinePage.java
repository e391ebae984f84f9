package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.magazine.MagazinePageObject.ObjectType;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Represents a single page of a magazine. That is a list of {@link com.zenratra.keosklib.magazine.MagazinePageObject}.
 */
@Root(name = "page")
public class MagazinePage implements XmlModel, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The nr/id of the page.
	 */
	@Attribute(name = "id", required = false)
	private int mPageNumber;

	@Attribute(name = "color", required = false)
	private int mColor;

	/**
	 * Whether animation is allowed for the page (1 = allowed).
	 */
	@Attribute(name = "allowAnimation", required = false)
	private int mAllowAnimation;

	/**
	 * A list of objects on the page to be displayed.
	 */
	@ElementList(required = false, name = "objects")
	private ArrayList<MagazinePageObject> mObjectList;
	
	@Attribute(name = "showTexts", required = false)
	private int mShowTexts;

	/**
	 * Holds an internal nr of the page group.
	 */
	private int mPageGroupNumber;

	/**
	 * The annotated parameter lets the XML parser build the page through this constructor, taking
	 * the number from the id attribute.
	 */
	public MagazinePage(@Attribute(name = "id") int pageNumber) {
		this.mPageNumber = pageNumber;
	}

	public MagazinePage() {
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public int getPageGroupNumber() {
		return mPageGroupNumber;
	}

	public void setPageGroupNumber(int pageGroupNumber) {
		this.mPageGroupNumber = pageGroupNumber;
	}

	/**
	 * Only 1 counts as allowed. A missing attribute leaves 0, which gives false.
	 */
	public boolean getAllowAnimation() {
		return mAllowAnimation == 1;
	}
	
	public boolean showTexts() {
		return mShowTexts == 1;
	}
	

	/**
	 * Color value just between 0 and 16777215 (no alpha)
	 */
	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setObjectList(ArrayList<MagazinePageObject> objectList) {
		this.mObjectList = objectList;
	}

	public ArrayList<MagazinePageObject> getObjectList() {
		return mObjectList;
	}

	/**
	 * Forces full opacity, e.g. 0x123456 becomes 0xFF123456. This relies on mColor having no bits
	 * above the low 24.
	 */
	public int getColorForView() {
		return mColor | (255 << 24);
	}
	
	/**
	 * Starts the parent linking from the top-level content boxes. Each box then links its own
	 * nested boxes. Does nothing when the page has no objects.
	 */
	public void setUpContentBoxRelations() {
		if (mObjectList != null) {
			for (MagazinePageObject curMagazinePageObject:mObjectList) {
				if (curMagazinePageObject.getObjectType() == ObjectType.CONTENTBOX) {
					curMagazinePageObject.setUpContentBoxRelations();
				}
			}
		}
	}
	
}
