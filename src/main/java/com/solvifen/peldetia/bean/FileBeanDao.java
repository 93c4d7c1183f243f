/*
 * Maps FileBean objects to rows of the SQLite table FileBean for greenDAO, and rows back to
 * objects. The Properties class fixes each field's ordinal, Java type and column name. createTable
 * builds the columns in that same order. Both bindValues overloads write a field at its ordinal
 * plus one, and both readEntity methods read it at cursor offset plus ordinal, so all four must
 * change together. Primitive fields go to NOT NULL columns and are always bound, while String and
 * wrapper fields may be null and are bound only when present. The id column is the key: it stays
 * unbound when null so SQLite assigns one, and updateKeyAfterInsert copies that row id back into
 * the entity.
 */
package com.solvifen.peldetia.bean;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "FileBean".
 */
public class FileBeanDao extends AbstractDao<FileBean, Long> {

    /**
     * createTable and dropTable spell this table name literally in their SQL, so renaming the
     * table means editing those strings too.
     */
    public static final String TABLENAME = "FileBean";

    /**
     * Properties of entity FileBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (fourth argument true) and is stored in column _id. Each
         * ordinal is the cursor offset used by readEntity and one less than the bind position, so
         * latitude at ordinal 24 is read at offset + 24 and bound at position 25.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "Name");
        /**
         * Primitive types such as long here match NOT NULL columns in createTable, while wrapper
         * types such as the Integer fields from ordinal 17 on match nullable columns.
         */
        public final static Property duration = new Property(2, long.class, "duration", false, "Duration");
        public final static Property durationStr = new Property(3, String.class, "durationStr", false, "DurationStr");
        public final static Property size = new Property(4, String.class, "size", false, "Size");
        public final static Property filePath = new Property(5, String.class, "filePath", false, "FilePath");
        public final static Property createTime = new Property(6, String.class, "createTime", false, "CreateTime");
        public final static Property createTimeLong = new Property(7, long.class, "createTimeLong", false, "CreateTimeLong");
        public final static Property flag = new Property(8, int.class, "flag", false, "Flag");
        public final static Property coverPath = new Property(9, String.class, "coverPath", false, "CoverPath");
        /**
         * Boolean properties are stored in INTEGER columns as 1 or 0.
         */
        public final static Property isVideo = new Property(10, boolean.class, "isVideo", false, "IsVideo");
        public final static Property frameType = new Property(11, int.class, "frameType", false, "FrameType");
        public final static Property phoneOpen = new Property(12, boolean.class, "phoneOpen", false, "PhoneOpen");
        public final static Property mikeOpen = new Property(13, boolean.class, "mikeOpen", false, "MikeOpen");
        public final static Property secondMikeOpen = new Property(14, boolean.class, "secondMikeOpen", false, "SecondMikeOpen");
        public final static Property headsetOpen = new Property(15, boolean.class, "headsetOpen", false, "HeadsetOpen");
        public final static Property secondHeadsetOpen = new Property(16, boolean.class, "secondHeadsetOpen", false, "SecondHeadsetOpen");
        public final static Property phonePer = new Property(17, Integer.class, "phonePer", false, "PhonePer");
        public final static Property mikePer = new Property(18, Integer.class, "mikePer", false, "MikePer");
        public final static Property secondMikePer = new Property(19, Integer.class, "secondMikePer", false, "SecondMikePer");
        public final static Property headsetPer = new Property(20, Integer.class, "headsetPer", false, "HeadsetPer");
        public final static Property secondHeadsetPer = new Property(21, Integer.class, "secondHeadsetPer", false, "SecondHeadsetPer");
        public final static Property orientation = new Property(22, Integer.class, "orientation", false, "Orientation");
        public final static Property recognitionLanguage = new Property(23, Integer.class, "recognitionLanguage", false, "RecognitionLanguage");
        public final static Property latitude = new Property(24, Double.class, "latitude", false, "Latitude");
        public final static Property longitude = new Property(25, Double.class, "longitude", false, "Longitude");
        public final static Property subtitleTextSize = new Property(26, Integer.class, "subtitleTextSize", false, "SubtitleTextSize");
        public final static Property subtitleTextColor = new Property(27, String.class, "subtitleTextColor", false, "SubtitleTextColor");
        public final static Property subtitlePosition = new Property(28, Integer.class, "subtitlePosition", false, "SubtitlePosition");
        /**
         * recognitionResult has the last ordinal, 29, so a row spans 30 columns and bindValues
         * ends at position 30.
         */
        public final static Property recognitionResult = new Property(29, long.class, "recognitionResult", false, "RecognitionResult");
    }


    /**
     * This form builds the DAO without a session.
     */
    public FileBeanDao(DaoConfig config) {
        super(config);
    }

    /**
     * This is the form FileBeanDaoSession uses, linking the DAO to that session.
     */
    public FileBeanDao(DaoConfig config, FileBeanDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists. With
        // false, an existing table makes execSQL fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The column order here must match the Properties ordinals, because readEntity reads by
        // position, not by name. AUTOINCREMENT on _id keeps SQLite from reusing the row id of a
        // deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"FileBean\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"Name\" TEXT," + // 1: name
                "\"Duration\" INTEGER NOT NULL ," + // 2: duration
                "\"DurationStr\" TEXT," + // 3: durationStr
                "\"Size\" TEXT," + // 4: size
                "\"FilePath\" TEXT," + // 5: filePath
                "\"CreateTime\" TEXT," + // 6: createTime
                "\"CreateTimeLong\" INTEGER NOT NULL ," + // 7: createTimeLong
                "\"Flag\" INTEGER NOT NULL ," + // 8: flag
                "\"CoverPath\" TEXT," + // 9: coverPath
                "\"IsVideo\" INTEGER NOT NULL ," + // 10: isVideo
                "\"FrameType\" INTEGER NOT NULL ," + // 11: frameType
                "\"PhoneOpen\" INTEGER NOT NULL ," + // 12: phoneOpen
                "\"MikeOpen\" INTEGER NOT NULL ," + // 13: mikeOpen
                "\"SecondMikeOpen\" INTEGER NOT NULL ," + // 14: secondMikeOpen
                "\"HeadsetOpen\" INTEGER NOT NULL ," + // 15: headsetOpen
                "\"SecondHeadsetOpen\" INTEGER NOT NULL ," + // 16: secondHeadsetOpen
                "\"PhonePer\" INTEGER," + // 17: phonePer
                "\"MikePer\" INTEGER," + // 18: mikePer
                "\"SecondMikePer\" INTEGER," + // 19: secondMikePer
                "\"HeadsetPer\" INTEGER," + // 20: headsetPer
                "\"SecondHeadsetPer\" INTEGER," + // 21: secondHeadsetPer
                "\"Orientation\" INTEGER," + // 22: orientation
                "\"RecognitionLanguage\" INTEGER," + // 23: recognitionLanguage
                "\"Latitude\" REAL," + // 24: latitude
                "\"Longitude\" REAL," + // 25: longitude
                "\"SubtitleTextSize\" INTEGER," + // 26: subtitleTextSize
                "\"SubtitleTextColor\" TEXT," + // 27: subtitleTextColor
                "\"SubtitlePosition\" INTEGER," + // 28: subtitlePosition
                "\"RecognitionResult\" INTEGER NOT NULL );"); // 29: recognitionResult
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail;
        // FileBeanDevOpenHelper passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FileBean\"";
        db.execSQL(sql);
    }

    /**
     * Fills a statement from the entity using positions 1 to 30, each equal to the property
     * ordinal plus one. The SQLiteStatement overload must bind exactly the same positions.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FileBean entity) {
        // Null fields are skipped rather than bound, so clearing first makes them NULL. Without
        // it, a reused statement would keep the value bound for the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves position 1 as NULL, so on insert SQLite assigns the next AUTOINCREMENT
        // key.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // The Name column is filled from getName here and written back through setName when read.
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // duration is a primitive long in a NOT NULL column, so it is bound without a null check.
        stmt.bindLong(3, entity.getDuration());

        String durationStr = entity.getDurationStr();
        if (durationStr != null) {
            stmt.bindString(4, durationStr);
        }

        String size = entity.getSize();
        if (size != null) {
            stmt.bindString(5, size);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }

        // createTime goes to a nullable TEXT column and is skipped when null, while createTimeLong
        // just below is a primitive bound every time.
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(7, createTime);
        }
        stmt.bindLong(8, entity.getCreateTimeLong());
        stmt.bindLong(9, entity.getFlag());

        String coverPath = entity.getCoverPath();
        if (coverPath != null) {
            stmt.bindString(10, coverPath);
        }
        // Booleans are written as 1L or 0L; readEntity turns them back with getShort != 0.
        stmt.bindLong(11, entity.isVideoEnabled() ? 1L : 0L);
        stmt.bindLong(12, entity.getFrameType());
        stmt.bindLong(13, entity.isPhoneOpen() ? 1L : 0L);
        stmt.bindLong(14, entity.isMikeOpen() ? 1L : 0L);
        stmt.bindLong(15, entity.isSecondMikeOpen() ? 1L : 0L);
        stmt.bindLong(16, entity.isHeadsetOpen() ? 1L : 0L);
        stmt.bindLong(17, entity.isSecondHeadsetOpen() ? 1L : 0L);

        // From here the Integer and Double fields are nullable and follow the same skip-if-null
        // pattern; a null phonePer, for example, leaves position 18 unbound, so the column stores
        // NULL.
        Integer phonePer = entity.getPhonePer();
        if (phonePer != null) {
            stmt.bindLong(18, phonePer);
        }

        Integer mikePer = entity.getMikePer();
        if (mikePer != null) {
            stmt.bindLong(19, mikePer);
        }

        Integer secondMikePer = entity.getSecondMikePer();
        if (secondMikePer != null) {
            stmt.bindLong(20, secondMikePer);
        }

        Integer headsetPer = entity.getHeadsetPer();
        if (headsetPer != null) {
            stmt.bindLong(21, headsetPer);
        }

        Integer secondHeadsetPer = entity.getSecondHeadsetPer();
        if (secondHeadsetPer != null) {
            stmt.bindLong(22, secondHeadsetPer);
        }

        Integer orientation = entity.getOrientation();
        if (orientation != null) {
            stmt.bindLong(23, orientation);
        }

        Integer recognitionLanguage = entity.getRecognitionLanguage();
        if (recognitionLanguage != null) {
            stmt.bindLong(24, recognitionLanguage);
        }

        Double latitude = entity.getLatitude();
        if (latitude != null) {
            // The coordinates use bindDouble to fill the REAL columns.
            stmt.bindDouble(25, latitude);
        }

        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(26, longitude);
        }

        Integer subtitleTextSize = entity.getSubtitleTextSize();
        if (subtitleTextSize != null) {
            stmt.bindLong(27, subtitleTextSize);
        }

        String subtitleTextColor = entity.getSubtitleTextColor();
        if (subtitleTextColor != null) {
            stmt.bindString(28, subtitleTextColor);
        }

        Integer subtitlePosition = entity.getSubtitlePosition();
        if (subtitlePosition != null) {
            stmt.bindLong(29, subtitlePosition);
        }
        // recognitionResult is a primitive for a NOT NULL column and is always bound, at the last
        // position, 30.
        stmt.bindLong(30, entity.getRecognitionResult());

    }

    /**
     * Binds exactly as the DatabaseStatement overload does, but on Android's SQLiteStatement. Any
     * change to positions or null handling must be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FileBean entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getDuration());

        String durationStr = entity.getDurationStr();
        if (durationStr != null) {
            stmt.bindString(4, durationStr);
        }

        String size = entity.getSize();
        if (size != null) {
            stmt.bindString(5, size);
        }

        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }

        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(7, createTime);
        }
        stmt.bindLong(8, entity.getCreateTimeLong());
        stmt.bindLong(9, entity.getFlag());

        String coverPath = entity.getCoverPath();
        if (coverPath != null) {
            stmt.bindString(10, coverPath);
        }
        stmt.bindLong(11, entity.isVideoEnabled() ? 1L : 0L);
        stmt.bindLong(12, entity.getFrameType());
        stmt.bindLong(13, entity.isPhoneOpen() ? 1L : 0L);
        stmt.bindLong(14, entity.isMikeOpen() ? 1L : 0L);
        stmt.bindLong(15, entity.isSecondMikeOpen() ? 1L : 0L);
        stmt.bindLong(16, entity.isHeadsetOpen() ? 1L : 0L);
        stmt.bindLong(17, entity.isSecondHeadsetOpen() ? 1L : 0L);

        Integer phonePer = entity.getPhonePer();
        if (phonePer != null) {
            stmt.bindLong(18, phonePer);
        }

        Integer mikePer = entity.getMikePer();
        if (mikePer != null) {
            stmt.bindLong(19, mikePer);
        }

        Integer secondMikePer = entity.getSecondMikePer();
        if (secondMikePer != null) {
            stmt.bindLong(20, secondMikePer);
        }

        Integer headsetPer = entity.getHeadsetPer();
        if (headsetPer != null) {
            stmt.bindLong(21, headsetPer);
        }

        Integer secondHeadsetPer = entity.getSecondHeadsetPer();
        if (secondHeadsetPer != null) {
            stmt.bindLong(22, secondHeadsetPer);
        }

        Integer orientation = entity.getOrientation();
        if (orientation != null) {
            stmt.bindLong(23, orientation);
        }

        Integer recognitionLanguage = entity.getRecognitionLanguage();
        if (recognitionLanguage != null) {
            stmt.bindLong(24, recognitionLanguage);
        }

        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(25, latitude);
        }

        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(26, longitude);
        }

        Integer subtitleTextSize = entity.getSubtitleTextSize();
        if (subtitleTextSize != null) {
            stmt.bindLong(27, subtitleTextSize);
        }

        String subtitleTextColor = entity.getSubtitleTextColor();
        if (subtitleTextColor != null) {
            stmt.bindString(28, subtitleTextColor);
        }

        Integer subtitlePosition = entity.getSubtitlePosition();
        if (subtitlePosition != null) {
            stmt.bindLong(29, subtitlePosition);
        }
        stmt.bindLong(30, entity.getRecognitionResult());

    }

    /**
     * Reads only the key column; a NULL _id gives null rather than 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new FileBean from the row that starts at offset, passing all 30 values to the
     * constructor in ordinal order. The offset lets this row's columns follow other columns in the
     * same cursor.
     */
    @Override
    public FileBean readEntity(Cursor cursor, int offset) {
        // Nullable columns are checked with isNull so they map to null, while NOT NULL columns
        // such as duration at offset + 2 are read directly. Any nonzero boolean reads as true: a
        // stored 1 at offset + 10 gives isVideo true.
        FileBean entity = new FileBean( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.getLong(offset + 2), // duration
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // durationStr
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // size
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // filePath
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // createTime
                cursor.getLong(offset + 7), // createTimeLong
                cursor.getInt(offset + 8), // flag
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // coverPath
                cursor.getShort(offset + 10) != 0, // isVideo
                cursor.getInt(offset + 11), // frameType
                cursor.getShort(offset + 12) != 0, // phoneOpen
                cursor.getShort(offset + 13) != 0, // mikeOpen
                cursor.getShort(offset + 14) != 0, // secondMikeOpen
                cursor.getShort(offset + 15) != 0, // headsetOpen
                cursor.getShort(offset + 16) != 0, // secondHeadsetOpen
                cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // phonePer
                cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // mikePer
                cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // secondMikePer
                cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // headsetPer
                cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21), // secondHeadsetPer
                cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22), // orientation
                cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23), // recognitionLanguage
                cursor.isNull(offset + 24) ? null : cursor.getDouble(offset + 24), // latitude
                cursor.isNull(offset + 25) ? null : cursor.getDouble(offset + 25), // longitude
                cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // subtitleTextSize
                cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // subtitleTextColor
                cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28), // subtitlePosition
                cursor.getLong(offset + 29) // recognitionResult
        );
        return entity;
    }

    /**
     * Overwrites every field of an existing entity from the row, as when an instance is refreshed.
     * The offsets mirror the constructor-based readEntity and must stay in step with it.
     */
    @Override
    public void readEntity(Cursor cursor, FileBean entity, int offset) {
        // A NULL _id sets the id to null, matching readKey.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDuration(cursor.getLong(offset + 2));
        entity.setDurationStr(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSize(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFilePath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCreateTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCreateTimeLong(cursor.getLong(offset + 7));
        entity.setFlag(cursor.getInt(offset + 8));
        entity.setCoverPath(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // The IsVideo column is written back through setVideoFlag, the counterpart of
        // isVideoEnabled in bindValues.
        entity.setVideoFlag(cursor.getShort(offset + 10) != 0);
        entity.setFrameType(cursor.getInt(offset + 11));
        entity.setPhoneOpen(cursor.getShort(offset + 12) != 0);
        entity.setMikeOpen(cursor.getShort(offset + 13) != 0);
        entity.setSecondMikeOpen(cursor.getShort(offset + 14) != 0);
        entity.setHeadsetOpen(cursor.getShort(offset + 15) != 0);
        entity.setSecondHeadsetOpen(cursor.getShort(offset + 16) != 0);
        entity.setPhonePer(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setMikePer(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setSecondMikePer(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setHeadsetPer(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setSecondHeadsetPer(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setOrientation(cursor.isNull(offset + 22) ? null : cursor.getInt(offset + 22));
        entity.setRecognitionLanguage(cursor.isNull(offset + 23) ? null : cursor.getInt(offset + 23));
        entity.setLatitude(cursor.isNull(offset + 24) ? null : cursor.getDouble(offset + 24));
        entity.setLongitude(cursor.isNull(offset + 25) ? null : cursor.getDouble(offset + 25));
        entity.setSubtitleTextSize(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setSubtitleTextColor(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setSubtitlePosition(cursor.isNull(offset + 28) ? null : cursor.getInt(offset + 28));
        entity.setRecognitionResult(cursor.getLong(offset + 29));
    }

    /**
     * Called after an insert with the row id SQLite returned. Storing it in the entity lets a
     * later update or delete of the same object find its row; for example, the first insert into a
     * new table gives rowId 1, and id becomes 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(FileBean entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A null entity gives null instead of throwing, and so does an entity that has not been
     * inserted and still has a null id.
     */
    @Override
    public Long getKey(FileBean entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this dereferences the entity, so a null entity throws NullPointerException.
     * It returns true only once an id is set, either by the caller or by updateKeyAfterInsert.
     */
    @Override
    public boolean hasKey(FileBean entity) {
        return entity.getId() != null;
    }

    /**
     * Returning true allows update calls on FileBean rows.
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
