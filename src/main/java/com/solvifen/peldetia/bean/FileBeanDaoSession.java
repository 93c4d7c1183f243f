/*
 * Holds one FileBeanDao per session, built on the session's own copy of the registered DAO
 * configuration. Cloning that configuration before initIdentityScope gives each session a separate
 * entity cache, which clearIdentityScope empties.
 */
package com.solvifen.peldetia.bean;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session holding the DAO for {@link FileBean}.
 *
 * @see AbstractDaoSession
 */
public class FileBeanDaoSession extends AbstractDaoSession {

    private final DaoConfig config;
    private final FileBeanDao fileBeanDao;

    public FileBeanDaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> configMap) {
        super(db);

        config = configMap.get(FileBeanDao.class).clone();
        config.initIdentityScope(type);

        fileBeanDao = new FileBeanDao(config, this);

        // Registering links FileBean objects to this DAO for the session's generic operations.
        registerDao(FileBean.class, fileBeanDao);
    }

    public void clearIdentityScope() {
        config.clearIdentityScope();
    }

    public FileBeanDao getFileBeanDao() {
        return fileBeanDao;
    }

}
