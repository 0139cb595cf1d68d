/*
 * Builds one DAO per table for one session. For each entity, the constructor clones the master's
 * DaoConfig, sets the requested identity scope on the clone, creates the DAO on it and registers
 * it under the entity class. Cloning keeps this session's identity cache apart from other sessions
 * made by the same DaoMaster. The getters return these DAOs, which live as long as the session.
 */
package com.selrenix.valocloud.backupnew.model;

import com.selrenix.valocloud.model.Device;
import com.selrenix.valocloud.model.DeviceDao;
import com.selrenix.valocloud.model.Drive;
import com.selrenix.valocloud.model.DriveDao;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeDao;
import com.selrenix.valocloud.model.NodeSyncTime;
import com.selrenix.valocloud.model.NodeSyncTimeDao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig nodeDaoConfig;
    private final DaoConfig driveDaoConfig;
    private final DaoConfig deviceDaoConfig;
    private final DaoConfig nodeSyncTimeDaoConfig;
    private final DaoConfig backupItemDaoConfig;

    private final NodeDao nodeDao;
    private final DriveDao driveDao;
    private final DeviceDao deviceDao;
    private final NodeSyncTimeDao nodeSyncTimeDao;
    private final BackupItemDao backupItemDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned before initIdentityScope so the master's config stays untouched for the next
        // newSession; a class not registered in DaoMaster gives null from get, and clone then
        // throws NullPointerException.
        nodeDaoConfig = daoConfigMap.get(NodeDao.class).clone();
        nodeDaoConfig.initIdentityScope(type);

        driveDaoConfig = daoConfigMap.get(DriveDao.class).clone();
        driveDaoConfig.initIdentityScope(type);

        deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        deviceDaoConfig.initIdentityScope(type);

        nodeSyncTimeDaoConfig = daoConfigMap.get(NodeSyncTimeDao.class).clone();
        nodeSyncTimeDaoConfig.initIdentityScope(type);

        backupItemDaoConfig = daoConfigMap.get(BackupItemDao.class).clone();
        backupItemDaoConfig.initIdentityScope(type);

        // Each DAO is built after all configs exist, with this session passed in.
        nodeDao = new NodeDao(nodeDaoConfig, this);
        driveDao = new DriveDao(driveDaoConfig, this);
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        nodeSyncTimeDao = new NodeSyncTimeDao(nodeSyncTimeDaoConfig, this);
        backupItemDao = new BackupItemDao(backupItemDaoConfig, this);

        // Registering by entity class lets session-level calls such as insert(entity) find the DAO
        // from the entity's class.
        registerDao(Node.class, nodeDao);
        registerDao(Drive.class, driveDao);
        registerDao(Device.class, deviceDao);
        registerDao(NodeSyncTime.class, nodeSyncTimeDao);
        registerDao(BackupItem.class, backupItemDao);
    }

    public NodeDao getNodeDao() {
        return nodeDao;
    }

    public DriveDao getDriveDao() {
        return driveDao;
    }

    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public NodeSyncTimeDao getNodeSyncTimeDao() {
        return nodeSyncTimeDao;
    }

    public BackupItemDao getBackupItemDao() {
        return backupItemDao;
    }

}
