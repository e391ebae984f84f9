package com.zenratra.keosklib.cover;

import com.zenratra.keosklib.misc.Util;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Serializable metadata for one magazine issue. Identity, title, size, timestamp and cover URLs
 * are fixed at construction; counters and flags are set afterwards through setters.
 */
public class CoverItem implements Serializable {

    private int rating;
    private final String xlarge_cover_img_url;
    private int audio_count;
    private final int page_count;
    private final String large_cover_img_url;
    private final String magazine_title; // url decoded
    private boolean has_index;
    private final String medium_cover_img_url;
    private int link_count;
    private String group_external_id;
    private final String small_cover_img_url;
    private final int content_size;
    private String magazine_external_id;
    private String group_title;
    private int article_count;
    private int rating_count;
    private final int owner_id;
    private final String magazine_id;
    private final String description;
    private int download_count;
    private int video_count;
    private int group_id;
    private final long publish_timestamp; // Seconds
    private boolean has_other_issues;
    private final String xsmall_cover_img_url;
    private boolean articles_enabled;
    private boolean for_sale;
    private int gallery_count;

    public CoverItem(
            String magId, int ownerId, String title, String description, int numPages, int downloadSize, long publishTimestamp,
            String xsmallCoverUrl, String smallCoverUrl, String mediumCoverUrl, String largeCoverUrl, String xlargeCoverUrl) {

        this.magazine_id = magId;
        this.owner_id = ownerId;

        // The title is URL-decoded once here. The copy constructor takes the already decoded
        // value, so it is never decoded twice.
        this.magazine_title = Util.urlDecodeStr(title);
        this.page_count = numPages;
        this.content_size = downloadSize;
        this.publish_timestamp = publishTimestamp;
        this.xsmall_cover_img_url = xsmallCoverUrl;
        this.small_cover_img_url = smallCoverUrl;
        this.medium_cover_img_url = mediumCoverUrl;
        this.large_cover_img_url = largeCoverUrl;
        this.xlarge_cover_img_url = xlargeCoverUrl;
        this.description = description;
    }

    /**
     * The cover URLs, the title and the description of the source must be non-null, because new
     * String(null) throws NullPointerException. The external ids and group title come from
     * null-safe getters, so a copy holds "" where the source held null.
     */
    public CoverItem(CoverItem other) {
        // All fields (including primitives) are copied from another instance
        rating = other.getRating();
        xlarge_cover_img_url = new String(other.getXLargeCoverUrl());
        audio_count = other.getAudio();
        page_count = other.getNumPages();
        large_cover_img_url = new String(other.getLargeCoverUrl());
        magazine_title = new String(other.getTitle());
        has_index = other.hasIndex();
        medium_cover_img_url = new String(other.getMediumCoverUrl());
        link_count = other.getLink();
        group_external_id = new String(other.getGroupExternalId());
        small_cover_img_url = new String(other.getSmallCoverUrl());
        content_size = other.getDownloadSize();
        magazine_external_id = new String(other.getMagazineExternalId());
        group_title = new String(other.getGroupTitle());
        article_count = other.getArticleCount();
        rating_count = other.getRatingCount();
        owner_id = other.getOwnerId();
        magazine_id = other.getMagId();
        description = new String(other.getDescription());
        download_count = other.getDownload();
        video_count = other.getVideo();
        group_id = other.getGroupId();
        publish_timestamp = other.getPublishTimestamp();
        has_other_issues = other.hasEarlierIssues();
        xsmall_cover_img_url = new String(other.getXSmallCoverUrl());
        articles_enabled = other.isArticlesEnabled();
        for_sale = other.isForSale();
        gallery_count = other.getGallery();
    }

    /**
     * @return Rating points
     */
    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * @return Group external id or an empty string
     */
    public String getGroupExternalId() {
        // Null is mapped to "" so callers can use the value without a null check.
        return group_external_id == null ? "" : group_external_id;
    }

    public void setGroupExternalId(String group_external_id) {
        this.group_external_id = group_external_id;
    }

    /**
     * @return mag external id or an empty string
     */
    public String getMagazineExternalId() {
        return magazine_external_id == null ? "" : magazine_external_id;
    }

    public void setMagazineExternalId(String magazine_external_id) {
        this.magazine_external_id = magazine_external_id;
    }

    /**
     * @return Group title or an empty string if no group title is given
     */
    public String getGroupTitle() {
        return group_title == null ? "" : group_title;
    }

    public void setGroupTitle(String group_title) {
        this.group_title = group_title;
    }

    public int getArticleCount() {
        return article_count;
    }

    public void setArticleCount(int article_count) {
        this.article_count = article_count;
    }

    /**
     * @return How often this item has been rated
     */
    public int getRatingCount() {
        return rating_count;
    }

    public void setRatingCount(int rating_count) {
        this.rating_count = rating_count;
    }

    /**
     * @return boolean indicating whether the article view is enabled
     */
    public boolean isArticlesEnabled() {
        return articles_enabled;
    }

    public void setArticlesEnabled(boolean articles_enabled) {
        this.articles_enabled = articles_enabled;
    }

    /**
     * @return Id of the magazine
     */
    public String getMagId() {
        return magazine_id;
    }

    /**
     * @return Owner id of the magazine
     */
    public int getOwnerId() {
        return owner_id;
    }

    /**
     * @return Title of the magazine
     */
    public String getTitle() {
        return magazine_title;
    }

    /**
     * @return Number of pages
     */
    public int getNumPages() {
        return page_count;
    }

    /**
     * @return Group id
     */
    public int getGroupId() {
        return group_id;
    }

    /**
     * @return Size of the magazine in bytes
     */
    public int getDownloadSize() {
        return content_size;
    }

    /**
     * @return Publish timestamp in seconds
     */
    public long getPublishTimestamp() {
        return publish_timestamp;
    }

    /**
     * @return Short description consisting of: "date published" / "number of pages" / "download size"
     */
    public String getDescription() {
        // Builds the summary from the timestamp, page count and size, not from the description
        // field. It uses the default locale and time zone. A new SimpleDateFormat is created on
        // each call because that class is not thread-safe.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yy");
        Calendar calendar = Calendar.getInstance();
        // publish_timestamp is a long, so the product stays a long. Example: 1,000,000,000 s
        // becomes 1,000,000,000,000 ms, which would overflow an int.
        calendar.setTimeInMillis(this.publish_timestamp * 1000); // Transforms in milliseconds

        return new StringBuilder()
                .append(formatter.format(calendar.getTime()))
                .append(" / ")
                .append(this.page_count)
                .append(" Pages")
                .append(" / ")
                .append(Math.round(content_size / 1024f / 1024f))
                .append(" MB")
                .toString();
    }

    /**
     * @return true if this magazine has an Index
     */
    public boolean hasIndex() {
        return has_index;
    }


    /**
     * @return Returns true if this magazine has earlier issues
     */
    public boolean hasEarlierIssues() {
        return has_other_issues;
    }

    /**
     * @return Returns true if this item is for sale
     */
    public boolean isForSale() {
        return for_sale;
    }

    /**
     * @return Small cover image URL
     */
    public String getSmallCoverUrl() {
        return small_cover_img_url;
    }

    /**
     * @return Medium cover image URL
     */
    public String getMediumCoverUrl() {
        return medium_cover_img_url;
    }

    /**
     * @return Large cover image URL
     */
    public String getLargeCoverUrl() {
        return large_cover_img_url;
    }

    /**
     * @return Extra large cover image URL
     */
    public String getXLargeCoverUrl() {
        return xlarge_cover_img_url;
    }

    /**
     * @return Extra small cover image URL
     */
    public String getXSmallCoverUrl() {
        return xsmall_cover_img_url;
    }

    /**
     * @return Counter of videos inside this magazine
     */
    public int getVideo() {
        return video_count;
    }

    /**
     * @return Counter of audios inside this magazine
     */
    public int getAudio() {
        return audio_count;
    }

    /**
     * @return Counter of galleries inside this magazine
     */
    public int getGallery() {
        return gallery_count;
    }

    /**
     * @return Counter of downloads inside this magazine
     */
    public int getDownload() {
        return download_count;
    }

    /**
     * @return Counter of links inside this magazine
     */
    public int getLink() {
        return link_count;
    }

    /**
     * Setter for indicating whether there is an index page
     */
    public void setHasIndex(boolean hasIndex) {
        this.has_index = hasIndex;
    }

    /**
     * Setter to indicate if earlier issues exist.
     */
    public void setHasEarlierIssues(boolean hasEarlierIssues) {
        this.has_other_issues = hasEarlierIssues;
    }

    /**
     * Setter for allowing to buy this magazine in the store
     */
    public void setForSale(boolean forSale) {
        this.for_sale = forSale;
    }

    /**
     * Setter for group id
     */
    public void setGroupId(int groupId) {
        group_id = groupId;
    }

    @Override
    public String toString() {
        // Includes the formatted summary from getDescription rather than the raw description
        // field.
        StringBuilder builder = new StringBuilder()
                .append("Title: \"").append(getTitle()).append("\"")
                .append(", Mag ID: ").append(getMagId())
                .append(", Owner ID: ").append(getOwnerId())
                .append(", Has index: ").append(hasIndex())
                .append(",  For sale: ").append(isForSale())
                .append(", Desc: \"").append(getDescription()).append("\"")
                .append(", Size: ").append(getDownloadSize());
        return builder.toString();
    }
}
