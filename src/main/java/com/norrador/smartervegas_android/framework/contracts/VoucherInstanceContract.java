/*
 * Names the database table and column keys for stored voucher instances as constants, so database
 * code shares one spelling. The private constructor blocks instantiation, and the nested entry
 * class also inherits _ID and _COUNT from BaseColumns.
 */
package com.norrador.smartervegas_android.framework.contracts;

import android.provider.BaseColumns;

public class VoucherInstanceContract {
    private VoucherInstanceContract() {}

    public static abstract class VoucherInstanceEntry implements BaseColumns {
        public static final String TABLE_NAME = "voucher_instances";
        public static final String COLUMN_NAME_MANUAL_CODE = "manual_code";
        public static final String COLUMN_NAME_HASH_ID = "hash_id";
        public static final String COLUMN_NAME_VOUCHER_ID = "voucher_id";
        public static final String COLUMN_NAME_PURCHASED_AT = "purchased_at";
        public static final String COLUMN_NAME_REDEEMED_AT = "redeemed_at";
        public static final String COLUMN_NAME_STATUS = "status";
    }
}
