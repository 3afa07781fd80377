/*
 * Maps AbNormalECGPiece objects to rows of one SQLite table for greenDAO. The Properties class
 * gives each column's position, Java type and name, and createTable and dropTable manage the
 * schema. bindValues writes an entity's fields into a prepared statement, while readKey and
 * readEntity rebuild keys and entities from cursor columns. Column order 0 to 5 must match across
 * Properties, the CREATE TABLE text, the bind indices and the cursor offsets; bind indices are
 * 1-based, so column n binds at n + 1. After an insert, updateKeyAfterInsert copies the row id
 * back into the entity, and attachEntity hands the session to entities it attaches.
 */
package com.cynenix.micms.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "AB_NORMAL_ECGPIECE".
*/
public class AbNormalECGPieceDao extends AbstractDao<AbNormalECGPiece, Long> {

    public static final String TABLENAME = "AB_NORMAL_ECGPIECE";

    /**
     * Properties of entity AbNormalECGPiece.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary-key flag and the "_id" column match the INTEGER PRIMARY KEY AUTOINCREMENT
         * column, so SQLite picks the value when none is bound.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MDeviceAddress = new Property(1, String.class, "mDeviceAddress", false, "M_DEVICE_ADDRESS");
        public final static Property MUserFlag = new Property(2, String.class, "mUserFlag", false, "M_USER_FLAG");
        /**
         * A primitive int, so it can never be null; this matches the NOT NULL column and the
         * unconditional bind and read below.
         */
        public final static Property MCode = new Property(3, int.class, "mCode", false, "M_CODE");
        public final static Property MDataSrc = new Property(4, String.class, "mDataSrc", false, "M_DATA_SRC");
        /**
         * Stored as an INTEGER holding Date.getTime() milliseconds, so ordering by this column
         * orders by time.
         */
        public final static Property MDate = new Property(5, java.util.Date.class, "mDate", false, "M_DATE");
    }

    /**
     * Stays null when the single-argument constructor is used, and attachEntity then passes null
     * to each entity.
     */
    private DaoSession daoSession;


    public AbNormalECGPieceDao(DaoConfig config) {
        super(config);
    }
    
    public AbNormalECGPieceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the call can be repeated on a database that already has the table
        // without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"AB_NORMAL_ECGPIECE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"M_DEVICE_ADDRESS\" TEXT," + // 1: mDeviceAddress
                "\"M_USER_FLAG\" TEXT," + // 2: mUserFlag
                "\"M_CODE\" INTEGER NOT NULL ," + // 3: mCode
                "\"M_DATA_SRC\" TEXT," + // 4: mDataSrc
                "\"M_DATE\" INTEGER);"); // 5: mDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"AB_NORMAL_ECGPIECE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AbNormalECGPiece entity) {
        // Null fields are skipped rather than bound, so bindings are cleared first; otherwise a
        // reused statement would keep the previous entity's value where this one has null.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so the column gets NULL and SQLite assigns the next
        // autoincrement id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mDeviceAddress = entity.getMDeviceAddress();
        if (mDeviceAddress != null) {
            stmt.bindString(2, mDeviceAddress);
        }
 
        String mUserFlag = entity.getMUserFlag();
        if (mUserFlag != null) {
            stmt.bindString(3, mUserFlag);
        }
        stmt.bindLong(4, entity.getMCode());
 
        String mDataSrc = entity.getMDataSrc();
        if (mDataSrc != null) {
            stmt.bindString(5, mDataSrc);
        }
 
        java.util.Date mDate = entity.getMDate();
        if (mDate != null) {
            // For example, a Date one second after the epoch is stored as 1000.
            stmt.bindLong(6, mDate.getTime());
        }
    }

    /**
     * Same bindings as the DatabaseStatement variant above; any change to columns must be made in
     * both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, AbNormalECGPiece entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mDeviceAddress = entity.getMDeviceAddress();
        if (mDeviceAddress != null) {
            stmt.bindString(2, mDeviceAddress);
        }
 
        String mUserFlag = entity.getMUserFlag();
        if (mUserFlag != null) {
            stmt.bindString(3, mUserFlag);
        }
        stmt.bindLong(4, entity.getMCode());
 
        String mDataSrc = entity.getMDataSrc();
        if (mDataSrc != null) {
            stmt.bindString(5, mDataSrc);
        }
 
        java.util.Date mDate = entity.getMDate();
        if (mDate != null) {
            stmt.bindLong(6, mDate.getTime());
        }
    }

    @Override
    protected final void attachEntity(AbNormalECGPiece entity) {
        super.attachEntity(entity);
        // The base attach runs first, then the entity gets this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when this entity's columns start partway into a wider
        // cursor row; with offset 3 the id is column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public AbNormalECGPiece readEntity(Cursor cursor, int offset) {
        // Arguments follow the entity constructor's order. Nullable columns are checked with
        // isNull so a NULL becomes null rather than a number, while the NOT NULL mCode column is
        // read directly.
        AbNormalECGPiece entity = new AbNormalECGPiece( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mDeviceAddress
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mUserFlag
            cursor.getInt(offset + 3), // mCode
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // mDataSrc
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // mDate
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, AbNormalECGPiece entity, int offset) {
        // Refreshes an existing object in place, using the same column offsets as the constructing
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMDeviceAddress(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMUserFlag(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMCode(cursor.getInt(offset + 3));
        entity.setMDataSrc(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMDate(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(AbNormalECGPiece entity, long rowId) {
        // The SQLite row id becomes the entity's id; for example, the first insert into an empty
        // table returns 1 and the entity's id is set to 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(AbNormalECGPiece entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AbNormalECGPiece entity) {
        // Only the id decides this; the other fields play no part.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets this entity type be updated in place rather than only inserted.
        return true;
    }
    
}
