/*
 * Names the guides table and its seven columns as constants in the nested GuideEntry, one shared
 * spelling per name; unlike the coupon, pool, room, spa and voucher tables it has no category_id
 * column.
 */
package com.norrador.smartervegas_android.framework.contracts;

import android.provider.BaseColumns;

/**
 * Constant values for Guide table, columns within and any queries to apply to the table.
 */
public class GuideContract {
    private GuideContract() {
    }

    public static abstract class GuideEntry implements BaseColumns {
        public static final String TABLE_NAME = "guides";
        public static final String COLUMN_NAME_ID = "_ID";
        public static final String COLUMN_NAME_BLOCK_HASH = "block_hash";
        public static final String COLUMN_NAME_DESCRIPTION_TEXT = "description_text";
        public static final String COLUMN_NAME_SECTION = "section";
        public static final String COLUMN_NAME_BODY_HTML = "body_html";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_THUMBNAIL_URL = "thumbnail_url";
    }
}
