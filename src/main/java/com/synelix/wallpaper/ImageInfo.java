/*
 * Holds one wallpaper image's source, author and URL details. Gson fills it from JSON keys named
 * by the annotations, and Java serialization can also write it. getFileName combines the source
 * name and the source's own ID into a jpg file name.
 */
package com.synelix.wallpaper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ImageInfo implements Serializable {
    private static final long serialVersionUID = -7060210544600464481L;
    /**
     * Each annotation names the JSON key Gson reads into the field below, so JSON keys that differ
     * from the field names still map correctly.
     */
    @SerializedName("source")
    private String sourceName;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("author_name")
    private String authorName;
    @SerializedName("id_in_source")
    private String idInSourceUrl;
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;
    @SerializedName("author_portfolio_url")
    private String authorPortfolioUrl;
    @SerializedName("author_profile_image_url")
    private String authorProfileImageUrl;
    @SerializedName("download_url")
    private String downloadUrl;

    public String getAuthorProfileImageUrl() {
        return authorProfileImageUrl;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIdInSourceUrl() {
        return idInSourceUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAuthorPortfolioUrl() {
        return authorPortfolioUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Built from the source name and ID alone. Example: source "gallery" and ID "a1b2" give
     * "gallery_a1b2.jpg". A null field appears as the text "null", so two images whose ID is null
     * from the same source would get the same name.
     */
    public String getFileName() {
        return String.format("%s_%s.jpg", getSourceName(), getIdInSourceUrl());
    }

    /**
     * Gives Gson or other callers a way to create an instance with no arguments; all fields stay
     * null until they are filled.
     */
    public ImageInfo() {}

    public ImageInfo(String sourceName, String imageUrl, String authorName,
                     String idInSourceUrl, String thumbnailUrl, String authorPortfolioUrl,
                     String authorProfileImageUrl, String downloadUrl) {
        this.sourceName = sourceName;
        this.imageUrl = imageUrl;
        this.authorName = authorName;
        this.idInSourceUrl = idInSourceUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.authorPortfolioUrl = authorPortfolioUrl;
        this.authorProfileImageUrl = authorProfileImageUrl;
        this.downloadUrl = downloadUrl;
    }
}
