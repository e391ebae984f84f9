/*
 * Models one object on a magazine page as Simple XML reads it: each annotated field takes the
 * attribute named in its annotation, omitted optional attributes keep the field default, and
 * getters turn int flags and boxed Booleans into plain answers. The nested enums map attribute
 * strings to constants through static lookup tables, which the downloader's transforms call while
 * parsing. Objects nest through the objects list, forming a tree whose parent links are not in the
 * XML and are filled by setUpContentBoxRelations after parsing. shouldStartOnPage parses the
 * startOnPages list on first use and caches it.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Represents one object on a page of the magazine. Can be of various type,
 * e.g. audio, image, text and so forth.
 *
 */
public class MagazinePageObject implements XmlModel, Serializable {
	
	private static final long serialVersionUID = 1L;

    /**
    * For the conversion between string/number and enum type of e.g. {@link com.zenratra.keosklib.magazine.MagazinePageObject.ObjectType}.
    * 
    *
    */
    public enum ObjectType {

    	/**
    	 * Each constant carries the exact attribute text it is read from, so type="richtext"
    	 * becomes RICH_TEXT and type="contentbox" becomes CONTENTBOX.
    	 */
    	IMAGE("image"), 
    	AUDIO("audio"),
        VIDEO("video"),
        TEXT("text"), 
        RICH_TEXT("richtext"), 
        RECOMMEND("recommend"),
        CONTENTBOX("contentbox"),
        MAG("mag"),
        UNSUPPORTED("unsupported");
     
        /**
         * Serves as the lookup key; if two constants shared one text, only the later one would
         * remain in LOOKUP.
         */
        private final String mType;
     
        ObjectType(String type) {
            mType = type;
        }
     
        /**
         * Enum constants are built before this static field is set, so the constructor cannot
         * register into the map; the static block below fills it once every constant exists.
         */
        private static final Map<String, ObjectType> LOOKUP	= new HashMap<String, ObjectType>();
     
        static {
            for (ObjectType s : EnumSet.allOf(ObjectType.class))
                 LOOKUP.put(s.getType(), s);
        }
     
        /**
         * Exact, case-sensitive match; any other text, including "Image", gives null rather than
         * UNSUPPORTED, which only the text "unsupported" yields.
         */
        public static ObjectType get(String type) { 
             return LOOKUP.get(type); 
        }
     
        public String getType() {
            return mType;
        }
    }

    /**
     * Same lookup scheme as ObjectType: effect="3d" reads as THREE_DIMENSION and
     * effect="dropShadow" as DROP_SHADOW, while an unknown effect gives null.
     */
    public enum EffectType {

    	NONE("none"),
    	DROP_SHADOW("dropShadow"),
    	GLOW("glow"),
    	BLUR("blur"),
    	BLINK("blink"),
    	THREE_DIMENSION("3d"),
    	HOLOGRAM("hologram"), 
    	PULSE("pulse");

    	private final String mType;

    	EffectType(String type) {
    		mType = type;
    	}

    	private static final Map<String, EffectType> LOOKUP	= new HashMap<String, EffectType>();

    	static {
    		for (EffectType s : EnumSet.allOf(EffectType.class))
    			LOOKUP.put(s.getType(), s);
    	}

    	public static EffectType get(String type) {
    		return LOOKUP.get(type);
    	}

    	public String getType() {
    		return mType;
    	}
    }

    /**
     * Keyed by digit strings, so playerType="2" reads as TYPE_2; any other text gives null.
     */
    public enum PlayerType {

    	TYPE_0("0"),
    	TYPE_1("1"),
    	TYPE_2("2");

    	private final String mType;

    	PlayerType(String type) {
    		mType = type;
    	}

    	private static final Map<String, PlayerType> LOOKUP	= new HashMap<String, PlayerType>();

    	static {
    		for (PlayerType s : EnumSet.allOf(PlayerType.class))
    		LOOKUP.put(s.getType(), s);
    	}

    	public static PlayerType get(String type) {
    		return LOOKUP.get(type);
    	}

    	public String getType() {
    		return mType;
    	}
    }

	/**
	 * Unlike the enums above, these have no string table, so the attribute text must spell a
	 * constant name exactly, such as orientation="hor".
	 */
	public enum RecommendOrientation {

		//horizontal
		hor,
	//vertical
		ver

	}

	/**
	 * Also read by constant name, so transition has to be one of these six names in this lower
	 * case.
	 */
	public enum ContentBoxTransition {

		zoom,
		rotation,
		fade,
		move,
		slide,
		show

	}

	public enum ContentBoxTransitionDirection {

		//top left
		tl,
	//top right
		tr,
		//bottom left
		bl,
		//bottom right
		br,
		none

	}

    /**
     * The type of this object.
     */
	@Attribute(name = "type", required = false)
    private ObjectType mObjectType;
    
    /**
     * The x position of the upper left corner.
     */
	@Attribute(name = "x", required = false)
    private float mX;
    
    /**
     * The y position of the upper left corner.
     */
	@Attribute(name = "y", required = false)
    private float mY;
    
    /**
     * Absent scale attributes leave 0, not 1; the getters return the raw value.
     */
    @Attribute(name = "scaleX", required = false)
    private float mScaleX;
    
    @Attribute(name = "scaleY", required = false)
    private float mScaleY;
    
    /**
     * Read as a percentage from 0 to 100 by getColorWithAlpha; when absent it stays 0, which there
     * gives a fully transparent color.
     */
    @Attribute(name = "alpha", required = false)
    private float mAlpha;
    
    /**
     * Stays -1 when the attribute is absent; isAnimated is true only for exactly 1, so -1, 0 and
     * every other number read as false.
     */
    @Attribute(name = "animated", required = false)
    private int mAnimated = -1;
    
    /**
     * Filled from the file2 attribute, separately from filename.
     */
    @Attribute(name = "file2", required = false)
    private String mPreviewFileName;
    
    /**
     * File to download.
     */
	@Attribute(name = "filename", required = false)
    private String mFileName;
    
    /**
     * Url the object links to.
     */
	@Attribute(name = "link", required = false)
    private String mLink;
    
    /**
     * Page number to go to when clicking this object.
     */
    @Attribute(name = "gotoDoublePage", required = false)
    private int mGotoDoublePage;

    /**
     * Returned as parsed; unlike getTextColor and getColorWithAlpha, nothing adds an alpha byte to
     * it.
     */
    @Attribute(name = "effectColor", required = false)
    private int mEffectColor;

    /**
     * Converted through EffectType.get by the downloader's transform, so an unknown effect text
     * yields null from that lookup.
     */
    @Attribute(name = "effect", required = false)
    private EffectType mEffectType;
    
    /**
     * Expected to hold RGB bits only: getColorWithAlpha ORs the alpha byte into bits 24 to 31, so
     * any bits already there would mix with it.
     */
    @Attribute(name = "color", required = false)
    private int mColor;
    /**
     * Width of the object.
     */
	@Attribute(name = "width", required = false)
    private float mWidth;
    
	/**
	 * Height of the object.
	 */
	@Attribute(name = "height", required = false)
    private float mHeight;
    
    /**
     * Used for text objects.
     */
	@Attribute(name = "text", required = false)
    private String mText;
    
    @Attribute(name = "thickness", required = false)
    private int mThickness;
    
    @Attribute(name = "size", required = false)
    private int mFontSize;
    
    @Attribute(name = "sharpness", required = false)
    private int mSharpness;
    
    /**
     * These boxed Booleans are null when their attribute is absent. The getters of loop, loopVideo,
     * showPlayer, the share bar's networks and menu read that as no; the others pass the null on
     * to callers.
     */
    @Attribute(name = "loop", required = false)
    private Boolean mLoopAudio;

    @Attribute(name = "loopVideo", required = false)
    private Boolean mLoopVideo;

    @Attribute(name = "showPlayer", required = false)
    private Boolean mShowPlayer;

    @Attribute(name = "showControls", required = false)
    private Boolean mShowControls;
    
    /**
     * For images.
     */
	@Attribute(name = "hideBack", required = false)
    private Boolean mIsTransparentPdf;
    
    /**
     * For videos.
     */
	@Attribute(name = "youtube", required = false)
    private String mYoutubeLink;
    
    /**
     * For videos.
     */
	@Attribute(name = "playerType", required = false)
    private PlayerType mPlayerType;
    
    /**
     * For videos.
     */
	@Attribute(name = "blink", required = false)
    private Boolean mShowVideoFullscreen;
    
    /**
     * For images.
     */
    @Attribute(name = "gallery", required = false)
    private int mGallery;
    
    /**
     * Because the list is inline, image children sit directly inside the object element with no
     * wrapper; each one becomes a MagazineGalleryObject.
     */
    @ElementList(entry = "image", inline = true, required = false)
    private List<MagazineGalleryObject> mGalleryImageObjects;
    
    @Attribute(name = "displayColor", required = false)
    private int mDisplayColor;
    
    @Attribute(name = "buttonColor", required = false)
    private int mButtonColor;
    
    @Attribute(name = "name", required = false)
    private String mName;
    
    @Attribute(name = "playerSize", required = false)
    private int mPlayerSize;

    @Attribute(name = "autostart", required = false)
    private Boolean mAutostart;
    
    @Attribute(name = "stopOnOther", required = false)
    private Boolean mStopOnOther;

    @Attribute(name = "uniqueID", required = false)
    private String mUniqueID;

    @Attribute(name = "showCloseButton", required = false)
    private Boolean mShowCloseButton;

    @Attribute(name = "closeOnClick", required = false)
    private Boolean mCloseOnClick;

    @Attribute(name = "remainOpen", required = false)
    private Boolean mRemainOpen;

    @Attribute(name = "startWithContainer", required = false)
    private Boolean mStartWithContainer;

    /**
     * Checked first by shouldStartOnPage; an absent attribute leaves 0.
     */
    @Attribute(name = "startOnPage", required = false)
    private int mStartOnPage;

    /**
     * Comma-separated page numbers such as "3, 5", parsed on first need by shouldStartOnPage.
     */
    @Attribute(name = "startOnPages", required = false)
    private String mStartOnPages;

    /**
     * Not mapped to XML; shouldStartOnPage fills it once and reuses it, so later calls never
     * re-read the mStartOnPages string.
     */
    private int[] mStartOnPagesArray;

    @Attribute(name = "runItem", required = false)
    private String mRunItem;

    @Attribute(name = "transition", required = false)
    private ContentBoxTransition mTransition;

    @Attribute(name = "direction", required = false)
    private ContentBoxTransitionDirection mDirection;

    /**
     * Child objects read from a nested objects element and parsed recursively as this same class;
     * null when the element is absent.
     */
    @ElementList(required = false, name = "objects")
    private ArrayList<MagazinePageObject> mObjectList;

    /**
     * Not in the XML; set only by setUpContentBoxRelations on the parent, and left null for
     * top-level objects and for children that are not content boxes.
     */
    private MagazinePageObject mParentContentBox;

    @Attribute(name = "facebook", required = false)
    private Boolean mFacebook;
    @Attribute(name = "myspace", required = false)
    private Boolean mMyspace;
    @Attribute(name = "twitter", required = false)
    private Boolean mTwitter;
    @Attribute(name = "delicious", required = false)
    private Boolean mDelicious;
    @Attribute(name = "digg", required = false)
    private Boolean mDigg;
    @Attribute(name = "linkedin", required = false)
    private Boolean mLinkedin;
    @Attribute(name = "stumbleupon", required = false)
    private Boolean mStumbleupon;

    @Attribute(name = "page", required = false)
    private Integer mPage;

    @Attribute(name = "orientation", required = false)
    private RecommendOrientation mOrientation;

    @Attribute(name = "textColor", required = false)
    private Integer mTextColor;

    @Attribute(name = "moreText", required = false)
    private String mMoreText;

    @Attribute(name = "menu", required = false)
    private Boolean mMenu;

    public ObjectType getObjectType() {
        return mObjectType;
    }
    
    public int getId() {
    	return mId;
    }
    
    @Attribute(name = "id", required = false)
	private int mId;
    
    public float getX() {
		return mX;
	}
    
    public float getY() {
		return mY;
	}
    
    public float getScaleX() {
		return mScaleX;
	}

    public float getScaleY() {
		return mScaleY;
	}
    
    public float getAlpha() {
		return mAlpha;
	}
    
    /**
     * Returns the filename, and only the filename. So if the objectType is
     * audio, then the fileName may be blabla.mp3.
     */
    public String getFileName() {
		return mFileName;
	}
    
    public String getPreviewFileName() {
		return mPreviewFileName;
	}
    
    public String getLink() {
		return mLink;
	}

    public int getGotoDoublePage() {
    	return mGotoDoublePage;
	}

    public int getEffectColor() {
    	return mEffectColor;
	}

    public EffectType getEffectType() {
    	return mEffectType;
	}

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
		return mWidth;
	}

    public float getHeight() {
		return mHeight;
	}

    public String getText() {
		return mText;
	}

    public int getThickness() {
    	return mThickness;
    }

    public int getFontSize() {
    	return mFontSize;
    }

    public int getSharpness() {
    	return mSharpness;
    }

    public boolean getLoopAudio() {
    	return mLoopAudio != null ? mLoopAudio.booleanValue() : false;
	}

    public boolean getLoopVideo() {
        return mLoopVideo != null ? mLoopVideo.booleanValue() : false;
    }

    public boolean getShowPlayer() {
        return mShowPlayer != null ? mShowPlayer.booleanValue() : false;
    }

    public Boolean getShowControls() {
        return mShowControls;
    }

    public boolean isTransparentPdf() {
		return mIsTransparentPdf != null ? mIsTransparentPdf.booleanValue() : false;
	}
    
    public String getYoutubeLink() {
    	return mYoutubeLink;
    }
    
    public PlayerType getPlayerType() {
    	return mPlayerType;
    }
    
    public Boolean showVideoFullscreen() {
    	return mShowVideoFullscreen;
    }
    
    /**
     * Only the value 1 counts: an absent gallery attribute leaves 0, so an object with image
     * entries but no gallery="1" still reports false.
     */
    public boolean isGallery() {
    	return mGallery == 1;
    }
    
    public boolean isAnimated() {
    	return mAnimated == 1;
    }
    
    /**
     * Null when the element has no image children.
     */
    public List<MagazineGalleryObject> getGalleryImageList() {
    	return mGalleryImageObjects;
    }
    
    public int getDisplayColor() {
        return mDisplayColor;
    }

	public int getButtonColor() {
    	return mButtonColor;
    }

    public String getName() {
    	return mName;
    }
    
    public int getPlayerSize() {
        return mPlayerSize;
    }
    
    public boolean getAutoStart() {
        //autostart is Boolean. If it is not set, means it is null
    	return mAutostart != null ? mAutostart.booleanValue() : false;
    }
    public boolean getStopOnOther() {
        return mStopOnOther != null ? mStopOnOther.booleanValue() : false;
    }

    /**
     * Returns the color combined with an alpha derived from the
     * alpha attribute (0 to 100).
     */
    public int getColorWithAlpha() {

        // Scales the percentage to 0 to 255 and truncates: alpha 50 gives 0.5 * 255 = 127.5, which
        // the cast makes 127 (0x7F); alpha 100 gives 255.
        int alpha = (int) ((mAlpha/100f) * 255);
        // Moves the byte into bits 24 to 31; 255 << 24 sets the sign bit, so an opaque result is a
        // negative int, e.g. color 0x336699 with alpha 100 becomes 0xFF336699.
        alpha = alpha << 24;
        return mColor | alpha;
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    public void setUniqueID(String mUniqueID) {
        this.mUniqueID = mUniqueID;
    }

    public boolean getShowCloseButton() {
        return mShowCloseButton != null ? mShowCloseButton.booleanValue() : false;
    }

    public void setShowCloseButton(Boolean mShowCloseButton) {
        this.mShowCloseButton = mShowCloseButton;
    }

    public boolean getCloseOnClick() {
        return mCloseOnClick != null ? mCloseOnClick.booleanValue() : false;
    }

    public void setCloseOnClick(Boolean mCloseOnClick) {
        this.mCloseOnClick = mCloseOnClick;
    }

    public boolean getRemainOpen() {
        return mRemainOpen != null ? mRemainOpen.booleanValue() : false;
    }

    public void setRemainOpen(Boolean mRemainOpen) {
        this.mRemainOpen = mRemainOpen;
    }

    public boolean getStartWithContainer() {
        return mStartWithContainer != null ? mStartWithContainer.booleanValue() : false;
    }

    public void setStartWithContainer(Boolean mStartWithContainer) {
        this.mStartWithContainer = mStartWithContainer;
    }

    public int getStartOnPage() {
        return mStartOnPage;
    }

    public void setStartOnPage(int mStartOnPage) {
        this.mStartOnPage = mStartOnPage;
    }

    public String getStartOnPages() {
        return mStartOnPages;
    }

    public void setStartOnPages(String mStartOnPages) {
        this.mStartOnPages = mStartOnPages;
    }

    public String getRunItem() {
        return mRunItem;
    }

    public void setRunItem(String mRunItem) {
        this.mRunItem = mRunItem;
    }

    public ContentBoxTransition getTransition() {
        return mTransition;
    }

    public void setTransition(ContentBoxTransition mTransition) {
        this.mTransition = mTransition;
    }

    public ContentBoxTransitionDirection getDirection() {
        return mDirection;
    }

    public void setDirection(ContentBoxTransitionDirection mDirection) {
        this.mDirection = mDirection;
    }

    public ArrayList<MagazinePageObject> getObjectList() {
        return mObjectList;
    }

    public MagazinePageObject getParentContentBox() {
        return mParentContentBox;
    }

    public void setParentContentBox(MagazinePageObject mParentContentBox) {
        this.mParentContentBox = mParentContentBox;
    }

    /**
     * Walks nested objects depth first, giving each child content box this object as its parent
     * and then recursing into it; children of other types get no parent link, and their lists are
     * not visited. MagazinePage calls this only on its top-level content boxes, whose own parent
     * stays null.
     */
    public void setUpContentBoxRelations() {
        if (mObjectList != null) {
            for (MagazinePageObject curMagazinePageObject:mObjectList) {
                if (curMagazinePageObject.getObjectType() == ObjectType.CONTENTBOX) {
                    curMagazinePageObject.setParentContentBox(this);
                    curMagazinePageObject.setUpContentBoxRelations();
                }
            }
        }
    }

    /**
     * Tries startOnPage first, then the startOnPages list. Because an absent or zero startOnPage
     * matches pageNr 0, a call with 0 then returns true.
     */
    public boolean shouldStartOnPage(int pageNr) {
        boolean shouldStart;
        if(mStartOnPage == pageNr) {
            shouldStart = true;
        } else {
            // Parsed only once. Entries are trimmed, so "3, 5" reads as 3 and 5.
            if(mStartOnPagesArray == null && mStartOnPages != null) {
                // split drops trailing empty pieces, so "3,5," still gives two entries, but an
                // inner empty piece, as in "3,,5", makes parseInt throw NumberFormatException.
                String[] curPagesStrings = mStartOnPages.split(",");
                mStartOnPagesArray = new int[curPagesStrings.length];
                for(int i = 0; i < curPagesStrings.length; ++i) {
                    mStartOnPagesArray[i] = Integer.parseInt(curPagesStrings[i].trim());
                }
            }
            // Linear scan of the cached pages: with [3, 5] and pageNr 5, it stops at the second
            // entry with true.
            if(mStartOnPagesArray != null) {
                shouldStart = false;
                for(int i = 0; i < mStartOnPagesArray.length; ++i) {
                    if(mStartOnPagesArray[i] == pageNr) {
                        shouldStart = true;
                        break;
                    }
                }
            } else {
                // Reached only when startOnPages is absent, since otherwise the array was just
                // filled.
                shouldStart = false;
            }
        }
        return shouldStart;
    }

    public boolean getFacebook() {
        return mFacebook != null ? mFacebook.booleanValue() : false;
    }

    public boolean getMyspace() {
        return mMyspace != null ? mMyspace.booleanValue() : false;
    }

    public boolean getTwitter() {
        return mTwitter != null ? mTwitter.booleanValue() : false;
    }

    public boolean getDelicious() {
        return mDelicious != null ? mDelicious.booleanValue() : false;
    }

    public boolean getDigg() {
        return mDigg != null ? mDigg.booleanValue() : false;
    }

    public boolean getLinkedin() {
        return mLinkedin != null ? mLinkedin.booleanValue() : false;
    }

    public boolean getStumbleupon() {
        return mStumbleupon != null ? mStumbleupon.booleanValue() : false;
    }

    public int getPage() {
        return mPage;
    }

    public RecommendOrientation getOrientation() {
        return mOrientation;
    }

    /**
     * Forces full opacity by setting the top byte, so textColor 0x336699 is returned as
     * 0xFF336699.
     */
    public int getTextColor() {
        return mTextColor | (255 << 24);
    }

    public String getMoreText() {
        return mMoreText;
    }

    public boolean getMenu() {
        return mMenu != null ? mMenu.booleanValue() : false;
    }
}
