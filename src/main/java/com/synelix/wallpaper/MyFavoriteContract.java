/*
 * Defines the favorites table name and column names as constants, so the CREATE statement in
 * `MyFavoriteOpenHelper` and the queries in `MainActivity` use identical strings. `MyFavorite`
 * inherits `_ID` from `BaseColumns`, which serves as the row key.
 */
package com.synelix.wallpaper;

import android.provider.BaseColumns;

public class MyFavoriteContract {
    /**
     * The private constructors keep both classes from being instantiated; they only carry
     * constants.
     */
    private MyFavoriteContract() {}

    public static final class MyFavorite implements BaseColumns {
        private MyFavorite() {}

        public static final String TABLE_NAME = "myfavorite";

        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_IMAGE_URL = "image_url";
        public static final String COLUMN_AUTHOR_NAME = "author_name";
        public static final String COLUMN_ID_IN_SOURCE = "id_in_source";
        public static final String COLUMN_THUMBNAIL_URL = "thumbnail_url";
        public static final String COLUMN_AUTHOR_PORTFOLIO_URL = "author_portfolio_url";
        public static final String COLUMN_AUTHOR_PROFILE_IMAGE_URL = "author_profile_image_url";
        public static final String COLUMN_DOWNLOAD_URL = "download_url";
    }
}
