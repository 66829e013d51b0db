/*
 * Plain bean for one guide row, plus two static shortcuts that hand their work to
 * SmarterVegasDbHelper. The bean's fields are filled one by one through the setters, and the
 * static methods do no caching or filtering of their own.
 */
package com.norrador.smartervegas_android.framework.models;

import android.content.Context;

import com.norrador.smartervegas_android.framework.managers.SmarterVegasDbHelper;

import java.util.List;

/**
 * Guide row of the "guides" table; the static helpers read through the single SmarterVegasDbHelper
 * instance for the given context.
 */
public class Guide {

    /**
     * Zero until setId is called, since it is a primitive int.
     */
    private int id;
    private String blockHash;
    private String bodyHtml;
    private String descriptionText;
    private String name;
    private String section;
    private String thumbnailUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBlockHash() {
        return blockHash;
    }

    public void setBlockHash(String blockHash) {
        this.blockHash = blockHash;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * The helper returns null, not an empty list, when the table is empty.
     */
    public static List<Guide> getAll(Context context) {
        // A caller that iterates the result must check it for null first, or an empty table ends
        // in a NullPointerException.
        return SmarterVegasDbHelper.getInstance(context).getGuides();
    }

    /**
     * Passes straight through to the helper; the helper, not this method, decides which hashes
     * count as wrong.
     */
    public static void deleteAllWithWrongHashes(Context context) {
        SmarterVegasDbHelper.getInstance(context).deleteGuidesWithWrongHashes();
    }
}
