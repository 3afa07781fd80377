/*
 * Owns the single AbNormalECGPieceDao for one session. It clones the shared config so this session
 * gets its own identity scope, builds the DAO around this session, and registers it for the entity
 * class. clear() empties that scope.
 */
package com.cynenix.micms.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig abNormalECGPieceDaoConfig;

    private final AbNormalECGPieceDao abNormalECGPieceDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from other sessions built from the
        // same config map.
        abNormalECGPieceDaoConfig = daoConfigMap.get(AbNormalECGPieceDao.class).clone();
        abNormalECGPieceDaoConfig.initIdentityScope(type);

        abNormalECGPieceDao = new AbNormalECGPieceDao(abNormalECGPieceDaoConfig, this);

        registerDao(AbNormalECGPiece.class, abNormalECGPieceDao);
    }
    
    public void clear() {
        // Drops cached entities so later loads read fresh rows from the database.
        abNormalECGPieceDaoConfig.clearIdentityScope();
    }

    public AbNormalECGPieceDao getAbNormalECGPieceDao() {
        return abNormalECGPieceDao;
    }

}
