package com.zenratra.keosklib.magazine;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.magazine.MagazinePageObject.EffectType;
import com.zenratra.keosklib.magazine.MagazinePageObject.ObjectType;
import com.zenratra.keosklib.magazine.MagazinePageObject.PlayerType;
import com.zenratra.keosklib.magazine.MagazineSettings.AnimationType;
import com.zenratra.keosklib.misc.Util;
import com.zenratra.keosklib.util.CustomBooleanMatcher;
import com.zenratra.keosklib.util.Log;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

/**
 * Downloads a magazine XML from server and parses it into a {@link com.zenratra.keosklib.magazine.MagazineContent} object.
 * 
 *
 */
public class MagazineXmlDownloader extends AbstractXmlDownloader<MagazineContent> implements XmlModel {
	/**
	 * The content xml should be cached for 5 minutes.
	 */
	private static final int CONTENT_XML_MAX_CACHE_FILE_AGE = 60 * 5;

	private final Serializer mXmlSerializer;
	private final MagazineInterface mMagazineInterface;

	public MagazineXmlDownloader(File fileCacheDir, Context context) {
		super(fileCacheDir, CONTENT_XML_MAX_CACHE_FILE_AGE, false);
        // The matcher sends the four string-keyed enum types to their own transforms. Every other
        // type goes to CustomBooleanMatcher.
        mXmlSerializer = new Persister( new CustomEnumMatcher() );
		mMagazineInterface = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
	}

	@Override
	protected MagazineContent deserializeFromInputStream(InputStream is)	throws Exception {
		// The whole body is read into memory so the same bytes can be both parsed and stored in
		// the database.
		byte[] xmlContent = Util.readBytes(is);
		Log.d(this.getClass().getSimpleName(), "magazine xml: " +  new String(xmlContent));
		InputStream input = new ByteArrayInputStream(xmlContent);
		// Non-strict read, so elements and attributes not mapped in the model are ignored.
		MagazineContent magazineContent =  mXmlSerializer.read(MagazineContent.class, input, false);
		// Links nested content boxes to their parents before the content is stored or returned.
		magazineContent.setUpContentBoxRelations();
		// The crc attribute must be a decimal number. Otherwise Long.parseLong throws and nothing
		// is written.
		insertIntoDatabase(magazineContent.getMagId(), magazineContent.getOwnerId(), magazineContent.getPageCount(),
				magazineContent.getGroupId(), Long.parseLong(magazineContent.getCrc()),xmlContent);
		input.close();
		return magazineContent;
	}

	/**
	 * Rows are keyed by magId. If the crc matches, nothing is written, even when the owner, group
	 * or page count has changed.
	 */
	private void insertIntoDatabase(String magId, int ownerID, int pages, int groupID, long checksum, byte[] xmlContent) {
		// Saves the content.xml to the database on first use, on later uses it checks
		// for a different crc and updates the database if the crc has changed
		Magazine existingMagazineEntry = mMagazineInterface.select(magId);
		// Check if the magazine with the id exits
		if (existingMagazineEntry != null) {
			long databaseCRC = existingMagazineEntry.getChecksum();
			// Checks if the crc's are equal
			if (checksum != databaseCRC) {
				// Not equal so update the database
				mMagazineInterface.update(checksum, groupID, magId, xmlContent, ownerID, pages);
			}
		} else {
			// Magazine not in database. Insert it with insert()
			mMagazineInterface.insert(checksum, groupID, magId, xmlContent, ownerID, pages, 0L);
		}
	}

	/**
	 * Creates a list of page groups. I.e. every list within this list may contain one or two pages, 
	 * depending on the magazine settings and how many actual pages and groups of pages there are in 
	 * the {@link com.zenratra.keosklib.magazine.MagazineContent} object.
	 */
	public static List< List<MagazinePage> > createPageGroupList(MagazineContent magazineContent) {
		// Requires at least one page, because an empty list throws IndexOutOfBoundsException at
		// the first get. Example with 5 pages: a two-page start gives [0,1][2,3][4], and a
		// one-page start gives [0][1,2][3,4].
		List< List<MagazinePage> > pageGroupList = new ArrayList<List<MagazinePage>>();
		boolean startsWith2Pages = magazineContent.getSettings().startsWith2Pages();
		List<MagazinePage> pageList = magazineContent.getPageList();
		int numberOfPages = pageList.size();
		int i = 0;
		
		// With only one page the two-page setting is ignored and a single one-page group is
		// produced.
		if (startsWith2Pages && numberOfPages > 1) {
//		If it starts with 2 pages, add the first 2 pages to the page group list.
			List<MagazinePage> pageGroup = new ArrayList<MagazinePage>(2);
			pageGroup.add(pageList.get(0));
			pageGroup.add(pageList.get(1));
			pageGroupList.add(pageGroup);
			
			i += 2;
			
		} else {
//		If it doesn't start with 2 pages, just add the first page as a page group.
			List<MagazinePage> pageGroup = new ArrayList<MagazinePage>(1);
			pageGroup.add(pageList.get(0));
			pageGroupList.add(pageGroup);
			
			i += 1;
		}
		
//		The rest of the pages are always displayed two by two.
		while (i < numberOfPages) {
			
			List<MagazinePage> curPageGroup = new ArrayList<MagazinePage>(2);
			curPageGroup.add(pageList.get(i));
			
//		At the end of the pageList it may be that there is an uneven nr of pages.
//		That's why we check if there is another two pages. If not just add one 
//		more page to the page group.
			if ((i+1) < numberOfPages) {
				curPageGroup.add(pageList.get(i+1));
				i += 2;
			} else {
				i += 1;
			}
			pageGroupList.add(curPageGroup);
		}
		
		return pageGroupList;
	}

	private static class CustomEnumMatcher extends CustomBooleanMatcher {

        @Override
        public Transform<?> match(Class type) throws Exception {
            if ( type == AnimationType.class ) {
                return new AnimationTypeTransform();
            } else if ( type == ObjectType.class ) {
            	return new ObjectTypeTransform();
            } else if ( type == EffectType.class ) {
            	return new EffectTypeTransform();
            } else if ( type == PlayerType.class ) {
            	return new PlayerTypeTransform();
            }

            return super.match(type);
        }

    }

	private static class AnimationTypeTransform implements Transform< AnimationType > {

		@Override
		public AnimationType read(String value) throws Exception {

			return AnimationType.get(value);
		}

		@Override
		public String write(AnimationType value) throws Exception {

			return value.toString();
		}

	}

	private static class ObjectTypeTransform implements Transform< ObjectType > {

		@Override
		public ObjectType read(String value) throws Exception {

			// Unknown strings give null rather than an exception, so the field ends up null.
			return ObjectType.get(value);
		}

		@Override
		public String write(ObjectType value) throws Exception {

			return value.toString();
		}

	}

	private static class EffectTypeTransform implements Transform< EffectType > {

		@Override
		public EffectType read(String value) throws Exception {

			return EffectType.get(value);
		}

		/**
		 * Writes the constant name, e.g. THREE_DIMENSION, not the XML string "3d". The lookup in
		 * read is keyed by the XML strings, so it does not map this output back.
		 */
		@Override
		public String write(EffectType value) throws Exception {

			return value.toString();
		}

	}

	private static class PlayerTypeTransform implements Transform< PlayerType > {

		@Override
		public PlayerType read(String value) throws Exception {

			return PlayerType.get(value);
		}

		@Override
		public String write(PlayerType value) throws Exception {

			return value.toString();
		}

	}

}
