/*
 * Reads a magazine's stored XML from the database by magazine id and turns it into a
 * MagazineContent. getMagazineXml looks up the Magazine row, takes its XML bytes and parses them
 * with a Simple XML Persister. The Persister is built with CustomEnumMatcher, which sends four
 * enum types used in the magazine model to transforms that call each enum's own get method. After
 * parsing, setUpContentBoxRelations runs on the result before it is returned. Any exception is
 * printed and the method returns null.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.util.CustomBooleanMatcher;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

public class MagazineOfflineCheck implements XmlModel {
    /**
     * The matcher is given to the Persister at construction, so every read through this serializer
     * uses the custom enum transforms.
     */
    private final Serializer mXmlSerializer = new Persister(new CustomEnumMatcher());
    private MagazineContent mMagazineContent = null;
    private final MagazineInterface mMagazineDAO;

    public MagazineOfflineCheck(Context context) {
        mMagazineDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
    }

    public MagazineContent getMagazineXml(boolean downloaded, long checksum, String magId, int ownerID, int groupID, int pages) {
        // Returns null when no magazine row exists or parsing fails, never a magazine read before.
        mMagazineContent = null;
        // The lookup uses only magId, and the row is fetched again in getMagazineXmlFromDatabase.
        if (mMagazineDAO.select(magId) != null) {
            try {
                mMagazineContent = localMagazineParsing(getMagazineXmlFromDatabase(magId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return mMagazineContent;
    }

    /**
     * Returns null when no row exists; a null here would make the ByteArrayInputStream constructor
     * throw, and getMagazineXml would catch it.
     */
    private byte[] getMagazineXmlFromDatabase(String magId) {

        Magazine magazine = mMagazineDAO.select(magId);
        byte[] xml = null;
        if (magazine != null)
            xml = magazine.getMagXML();

        return xml;
    }

    private MagazineContent localMagazineParsing(byte[] xmlBytes) throws Exception {
        InputStream is = new ByteArrayInputStream(xmlBytes);
        // Non-strict read: XML content with no matching field in MagazineContent is skipped.
        MagazineContent magazineContent = mXmlSerializer.read(MagazineContent.class, is, false);
        // Links nested content boxes to their parents, as MagazineXmlDownloader does.
        magazineContent.setUpContentBoxRelations();

        is.close();
        return magazineContent;
    }

    //////////////
    // Custom matcher and transform classes to support serialization of custom types
    ///////////

    /**
     * Matcher class implementation for custom types
     */
    private static class CustomEnumMatcher extends CustomBooleanMatcher {

        /**
         * The Persister calls this for each type it converts to or from text. The four listed
         * enums get their own transforms, checked by exact class identity, and every other type
         * falls through to CustomBooleanMatcher.
         */
        @Override
        public Transform<?> match(Class type) throws Exception {

            if (type == MagazineSettings.AnimationType.class) return new AnimationTypeTransform();
            else if (type == MagazinePageObject.ObjectType.class) return new ObjectTypeTransform();
            else if (type == MagazinePageObject.EffectType.class) return new EffectTypeTransform();
            else if (type == MagazinePageObject.PlayerType.class) return new PlayerTypeTransform();

            // Types not listed above are handled by the parent matcher, which may return null to
            // leave them to the Persister's defaults.
            return super.match(type);
        }

    }

    /**
     * Transform class implementation for AnimationType type
     */
    private static class AnimationTypeTransform implements Transform<MagazineSettings.AnimationType> {

        /**
         * Turns attribute or element text into the enum through AnimationType.get, so the accepted
         * spellings and the result for unknown text come from that method.
         */
        @Override
        public MagazineSettings.AnimationType read(final String value) throws Exception {
            return MagazineSettings.AnimationType.get(value);
        }

        @Override
        public String write(final MagazineSettings.AnimationType object) throws Exception {
            // Writes the enum with toString; the XML round-trips only if AnimationType.get accepts
            // what toString produces.
            return object.toString();
        }
    }

    /**
     * Transform class implementation for ObjectType type
     */
    private static class ObjectTypeTransform implements Transform<MagazinePageObject.ObjectType> {

        @Override
        public MagazinePageObject.ObjectType read(final String value) throws Exception {
            // Lookup comes from ObjectType.get, so the accepted text is decided there.
            return MagazinePageObject.ObjectType.get(value);
        }

        @Override
        public String write(final MagazinePageObject.ObjectType object) throws Exception {
            // Output uses toString, which must be text that ObjectType.get reads back.
            return object.toString();
        }
    }

    /**
     * Transform class implementation for  EffectType
     */
    private static class EffectTypeTransform implements Transform<MagazinePageObject.EffectType> {

        @Override
        public MagazinePageObject.EffectType read(final String value) throws Exception {
            // Lookup comes from EffectType.get, so the accepted text is decided there.
            return MagazinePageObject.EffectType.get(value);
        }

        @Override
        public String write(final MagazinePageObject.EffectType object) throws Exception {
            // Output uses toString, which must be text that EffectType.get reads back.
            return object.toString();
        }
    }

    /**
     * Transform class implementation for PlayerType
     */
    private static class PlayerTypeTransform implements Transform<MagazinePageObject.PlayerType> {

        @Override
        public MagazinePageObject.PlayerType read(final String value) throws Exception {
            // Lookup comes from PlayerType.get, so the accepted text is decided there.
            return MagazinePageObject.PlayerType.get(value);
        }

        @Override
        public String write(final MagazinePageObject.PlayerType object) throws Exception {
            // Output uses toString, which must be text that PlayerType.get reads back.
            return object.toString();
        }
    }
}
