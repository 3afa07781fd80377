/*
 * Lazily builds one shared greenDAO stack over the "rencare.db" file: an open helper, then a
 * DaoMaster on its writable database, then a DaoSession. It exposes insert, query and delete for
 * AbNormalECGPiece rows through one instance. getInstance must be called before the instance
 * methods, because it is what fills the DAO field. The static getters can also be called alone and
 * reuse whatever has already been created. Both the query and the delete filter on user flag and
 * device address together.
 */
package com.cynenix.micms.greendao;

import android.content.Context;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 数据库管理类
 * Hightlight: 可以根据需求添加对其他表（实体类）的操作
 */
public class DBManager {
    private static final String TAG = DBManager.class.getSimpleName();

    /** 默认数据库名 */
    public static final String DB_NAME = "rencare.db";
    /**
     * Static, so the master, helper and session are shared by every caller and are created at most
     * once per process.
     */
    private static DaoMaster mDaoMaster;
    private static DaoMaster.DevOpenHelper mHelper;
    private static DaoSession mDaoSession;

    private static DBManager mInstance = null;

    // 以下可以添加多个表的引用以实现相应操作
    private AbNormalECGPieceDao mAbNormalRhythmDao;

    private DBManager() {}

    /**
     * Only the first call builds the session and caches the DAO; later calls return the same
     * instance and ignore their context.
     */
    public static DBManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBManager();
            mDaoSession = getDaoSession(context);
            mInstance.mAbNormalRhythmDao = mDaoSession.getAbNormalECGPieceDao();
        }
        return mInstance;
    }

    /**
     * 获取DaoSession
     *
     * @return DaoSession
     */
    public static DaoSession getDaoSession(Context context) {
        // The master is built first if needed, since a session can only come from a master.
        if (mDaoSession == null) {
            if (mDaoMaster == null) {
                mDaoMaster = getDaoMaster(context);
            }
            mDaoSession = mDaoMaster.newSession();
        }
        return mDaoSession;
    }

    /**
     * 获取DaoMaster
     *
     * @param context 外部传入的上下文
     * @return DaoMaster
     */
    public static DaoMaster getDaoMaster(Context context) {
        if (mDaoMaster == null) {
            // The third argument is a null cursor factory; getWritableDatabase opens the file,
            // creating it if absent.
            mHelper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
            mDaoMaster = new DaoMaster(mHelper.getWritableDatabase());
        }
        return mDaoMaster;
    }

    /* ----------------- 以下可以添加多个表的熟知实现相应操作（可参考一下格式） ---------------------- */
    /**
     * 插入实体
     *
     * @param piece
     */
    public void insert(AbNormalECGPiece piece) {
        // On success the DAO writes the new row id back into piece.
        mAbNormalRhythmDao.insert(piece);
    }

    /**
     * 获取指定用户和设备的所有实体，创建时间倒序
     * @return  实体列表
     */
    public List<AbNormalECGPiece> loadAllPieces(String mUserFlag, String mDeviceAddress) {
        QueryBuilder<AbNormalECGPiece> queryBuilder = mAbNormalRhythmDao.queryBuilder();
        // Both conditions must hold; orderDesc on the millisecond date column puts the newest
        // pieces first.
        queryBuilder.where(AbNormalECGPieceDao.Properties.MUserFlag.eq(mUserFlag),AbNormalECGPieceDao.Properties.MDeviceAddress.eq(mDeviceAddress)).orderDesc(AbNormalECGPieceDao.Properties.MDate);
        return queryBuilder.list();
    }

    /**
     * 清除指定用户和设备的实体
     */
    public void clearAbNormalECGPiece(String mUserFlag, String mDeviceAddress) {
        QueryBuilder<AbNormalECGPiece> queryBuilder = mAbNormalRhythmDao.queryBuilder();
        queryBuilder.where(AbNormalECGPieceDao.Properties.MUserFlag.eq(mUserFlag),AbNormalECGPieceDao.Properties.MDeviceAddress.eq(mDeviceAddress));
        // Matching rows are loaded and then deleted in one transaction; when nothing matches, the
        // list is empty and nothing is deleted.
        List<AbNormalECGPiece> nor = queryBuilder.list();
        mAbNormalRhythmDao.deleteInTx(nor);
    }

}
