/*
 * Upgrades the Room schema in steps: MIGRATION_1_2 rebuilds now_playing with a fixed seven-column
 * layout, and MIGRATION_2_3 adds the favorite_songs and last_played_songs tables with unique
 * song_id indexes. MIGRATION_1_3 runs both sets of statements, so a version 1 database reaches
 * version 3 in one step. Each migration only issues SQL on the database it is given and keeps no
 * state.
 */
package com.velmerix.music.database;

import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Room schema migrations between database versions 1, 2 and 3.
 */
public class DatabaseMigrations {

    /**
     * Rebuilds the now_playing table through a temporary copy.
     */
    public static final androidx.room.migration.Migration MIGRATION_1_2 = new androidx.room.migration.Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Renaming first keeps the old rows while the name is freed. The create, copy and drop
            // must follow in this order, or the create fails on the taken name or the rows are
            // lost.
            database.execSQL("ALTER TABLE `now_playing` RENAME TO `now_playing_tmp`");
            database.execSQL("CREATE TABLE `now_playing` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`song_id` TEXT NOT NULL, " +
                    "`title` TEXT NOT NULL, " +
                    "`album_id` TEXT, " +
                    "`album` TEXT, " +
                    "`artist` TEXT, " +
                    "`extra_shuffle` TEXT, " +
                    "PRIMARY KEY(`id`))");
            // SELECT * copies by column position, so the old table needs exactly these seven
            // columns in this order. A NULL in song_id or title fails the NOT NULL rule.
            database.execSQL("INSERT INTO `now_playing` SELECT * FROM `now_playing_tmp`");
            database.execSQL("DROP TABLE `now_playing_tmp`");
        }
    };

    /**
     * Runs the same rebuild as MIGRATION_1_2 and then the table and index creation of
     * MIGRATION_2_3.
     */
    public static final androidx.room.migration.Migration MIGRATION_1_3 = new androidx.room.migration.Migration(1, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE `now_playing` RENAME TO `now_playing_tmp`");
            database.execSQL("CREATE TABLE `now_playing` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`song_id` TEXT NOT NULL, " +
                    "`title` TEXT NOT NULL, " +
                    "`album_id` TEXT, " +
                    "`album` TEXT, " +
                    "`artist` TEXT, " +
                    "`extra_shuffle` TEXT, " +
                    "PRIMARY KEY(`id`))");
            database.execSQL("INSERT INTO `now_playing` SELECT * FROM `now_playing_tmp`");
            database.execSQL("DROP TABLE `now_playing_tmp`");

            database.execSQL("CREATE TABLE IF NOT EXISTS `favorite_songs` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`song_id` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))");
            // The unique index allows each song_id only once. It has no IF NOT EXISTS, so it
            // throws if an index with that name already exists.
            database.execSQL("CREATE UNIQUE INDEX `idx_favorite_songs_song_id` " +
                    "ON `favorite_songs` (`song_id`)");
            database.execSQL("CREATE TABLE IF NOT EXISTS `last_played_songs` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`song_id` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))");
            database.execSQL("CREATE UNIQUE INDEX `idx_last_played_songs_song_id` " +
                    "ON `last_played_songs` (`song_id`)");
        }
    };

    /**
     * Leaves now_playing as it is and only adds the two song-reference tables.
     */
    public static final androidx.room.migration.Migration MIGRATION_2_3 = new androidx.room.migration.Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `favorite_songs` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`song_id` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))");
            database.execSQL("CREATE UNIQUE INDEX `idx_favorite_songs_song_id` " +
                    "ON `favorite_songs` (`song_id`)");
            database.execSQL("CREATE TABLE IF NOT EXISTS `last_played_songs` " +
                    "(`id` INTEGER NOT NULL, " +
                    "`song_id` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))");
            database.execSQL("CREATE UNIQUE INDEX `idx_last_played_songs_song_id` " +
                    "ON `last_played_songs` (`song_id`)");
        }
    };
}
