/*
 * Represents one file or folder record that Jackson fills from JSON and NodeDao stores as a row of
 * the nodes table through greenDAO. Jackson maps the annotated fields by their snake_case keys and
 * skips unknown keys, while NodeDao builds instances through the 23-argument constructor or the
 * setters and then attaches a session so delete, refresh and update can reach the table. Identity
 * rests on the id alone, compared without regard to case in equals and hashCode. The comparators
 * place folders ahead of files. Fields such as permissions, currentVersion, driveId and key have
 * no column and live only in memory.
 */
package com.selrenix.valocloud.model;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selrenix.valocloud.backupnew.model.DaoSession;

import java.io.Serializable;
import java.util.Comparator;

import org.greenrobot.greendao.DaoException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Node implements Comparable<Node>, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    public byte status = 0;

    @JsonProperty("id")
    protected String id;

    /**
     * Starts at 0, but readEntity replaces it with null when the LAST_SYNC_TIME column is NULL, so
     * callers of getLastSyncTime must expect null.
     */
    private Long lastSyncTime = 0l;

    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("parent_id")
    private String parentId;

    @JsonProperty("user_id")
    private String userId;

    @JsonProperty("name")
    private String name;

    @JsonProperty("is_file")
    private boolean isFile;

    @JsonProperty("system_type")
    private String systemType;

    @JsonProperty("size")
    private long size;

    @JsonProperty("current_version")
    private NodeVersion currentVersion;

    @JsonProperty("permissions")
    private Permissions permissions;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("is_deleted")
    private boolean isDeleted;

    @JsonProperty("display_size")
    private long displaySize;

    @JsonProperty("total_files")
    private int totalFiles;

    @JsonProperty("total_dirs")
    private int totalDirs;

    @JsonProperty("has_shares")
    private boolean hasShares;

    @JsonProperty("has_public_links")
    private boolean hasPublicLink;

    @JsonProperty("has_my_shares")
    private boolean hasMyShares;

    @JsonProperty("drive_id")
    private String driveId;

    @JsonProperty("key")
    private String key;

    /**
     * Filled from the JSON key origin, although its column and accessors use the name sync.
     */
    @JsonProperty("origin")
    private String sync;

    /**
     * Ignored by Jackson, so it is set only locally. The int overloads isOffline and
     * setOffline(int) expose it as an int, while NodeDao uses the byte overloads.
     */
    @JsonIgnore
    private byte offline;

    @JsonProperty("is_shared")
    private boolean isShared;

    private byte downloadProgress;

    private boolean selected;


    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient NodeDao myDao;

    /**
     * Jackson uses this constructor to create an empty Node before it fills the annotated fields.
     * It leaves lastSyncTime at 0 and every other field at its default.
     */
    public Node() {
    }

    /**
     * Parameters follow the column order of NodeDao.Properties, ordinals 0 to 22, so readEntity
     * can pass cursor values straight through. currentVersion, permissions, driveId and key are
     * left null.
     */
    public Node(String id, String parentId, String userId, String name, boolean isFile, String systemType, long size, boolean isDeleted, boolean isShared, Long lastSyncTime, String createdAt, String updatedAt, long displaySize, int totalFiles, int totalDirs, boolean hasShares, boolean hasPublicLink, boolean hasMyShares, String sync, byte status, byte offline, byte downloadProgress, boolean selected) {
        this.id = id;
        this.parentId = parentId;
        this.userId = userId;
        this.name = name;
        this.isFile = isFile;
        this.systemType = systemType;
        this.size = size;
        this.isDeleted = isDeleted;
        this.isShared = isShared;
        this.lastSyncTime = lastSyncTime;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.displaySize = displaySize;
        this.totalFiles = totalFiles;
        this.totalDirs = totalDirs;
        this.hasShares = hasShares;
        this.hasPublicLink = hasPublicLink;
        this.hasMyShares = hasMyShares;
        this.sync = sync;
        this.status = status;
        this.offline = offline;
        this.downloadProgress = downloadProgress;
        this.selected = selected;
    }

    /**
     * Widens the stored byte to an int, so the result always lies between -128 and 127.
     */
    public int isOffline() {
        return offline;
    }

    /**
     * The cast keeps only the low 8 bits, so 258 is stored as 2 and 200 as -56.
     */
    public void setOffline(int offline) {
        this.offline = (byte) offline;
    }

    public byte getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(byte downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Node clone() throws CloneNotSupportedException {
        return (Node) super.clone();
    }

    /**
     * Static and not final, so any assignment changes the value seen through every Node.
     */
    public static int DISPLAY_NAME_LEN = 0;

    public static final int MODE_ONLINE = 0;
    public static final int MODE_OFFLINE = 1;
    public static final int MODE_DOWNLOADING = 2;

    /**
     * Returns null only if clone throws. Because Node implements Cloneable, super.clone does not
     * throw here.
     */
    public Node getCopy() {
        Node node = null;
        try {
            node = (Node) this.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return node;
    }

    public boolean isHasPublicLink() {
        return hasPublicLink;
    }

    public void setHasPublicLink(boolean hasPublicLink) {
        this.hasPublicLink = hasPublicLink;
    }

    public boolean isHasMyShares() {
        return hasMyShares;
    }

    public void setHasMyShares(boolean hasMyShares) {
        this.hasMyShares = hasMyShares;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public NodeVersion getCurrentVersion() {
        return currentVersion;
    }

    public boolean isHasShares() {
        return hasShares;
    }

    public boolean isFile() {
        return isFile;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public long getSize() {
        return size;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Creates a default Permissions on first access and keeps it, so callers never receive null.
     * After this call, toString shows the new object instead of null.
     */
    public Permissions getPermissions() {
        if (permissions == null) {
            permissions = new Permissions();
        }
        return permissions;
    }

    public String getSystemType() {
        return systemType;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDisplaySize(long displaySize) {
        this.displaySize = displaySize;
    }

    public void setTotalFiles(int totalFiles) {
        this.totalFiles = totalFiles;
    }

    public void setTotalDirs(int totalDirs) {
        this.totalDirs = totalDirs;
    }

    public void setCurrentVersion(NodeVersion currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setHasShares(boolean hasShares) {
        this.hasShares = hasShares;
    }

    /**
     * Writes the same field as setFile. NodeDao.readEntity uses this variant.
     */
    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public long getDisplaySize() {
        return displaySize;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public int getTotalDirs() {
        return totalDirs;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    /**
     * Same effect as setIsFile. Likewise, setDeleted and setIsDeleted both write isDeleted.
     */
    public void setFile(boolean file) {
        isFile = file;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * Orders only by kind: a folder before a file gives -1, a file before a folder gives 1, and
     * two folders or two files give 0. A stable sort such as Collections.sort therefore groups
     * folders first and keeps the existing order inside each group.
     */
    public int compareTo(@NonNull Node another) {
        if (!isFile() && another.isFile()) {
            return -1;
        }

        if (isFile() == another.isFile()) {
            return 0;
        }
        return 1;
    }

    public String getShortName() {
        return this.name;
    }

    /**
     * Places folders before files, then orders each group by name ignoring case. For example, a
     * folder named "b" sorts before a file named "a", and the files "Alpha" and "beta" compare as
     * alpha against beta.
     */
    public static final Comparator<Node> NAME_FOLDER_COMPARATOR = new Comparator<Node>() {
        @Override
        public int compare(final Node object1, final Node object2) {
            if (!object1.isFile() && object2.isFile()) {
                return -1;
            }

            if (object1.isFile() && !object2.isFile())
                return 1;

            String str1 = object1.getName();
            String str2 = object2.getName();
            return str1.compareToIgnoreCase(str2);
        }
    };

    /**
     * Compares the createdAt strings ignoring case, with the arguments swapped, so the larger
     * string sorts first and the order is descending.
     */
    public static final Comparator<Node> DATE_COMPARATOR = new Comparator<Node>() {
        @Override
        public int compare(final Node object1, final Node object2) {
            return object2.getCreatedAt().compareToIgnoreCase(object1.getCreatedAt());
        }
    };

    /**
     * Two nodes are equal when their ids match ignoring case, so "ABC" equals "abc". No other
     * field is compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        Node node = (Node) o;
        if (this.id.equalsIgnoreCase(node.id)) {
            return true;
        }
        return false;
    }

    /**
     * Folds each character to upper case and then to lower case, so ids that equalsIgnoreCase
     * treats as equal also get equal hashes. For "Ab": 'a' (97) gives h = 97, then 31 * 97 + 98 =
     * 3105. A null id hashes to 0.
     */
    @Override
    public int hashCode() {
        if (id == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    @Override
    public String toString() {
        return "Node{" +
                "id='" + id + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", parentId='" + parentId + '\'' +
                ", userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", isFile=" + isFile +
                ", systemType='" + systemType + '\'' +
                ", size=" + size +
                ", isDeleted=" + isDeleted +
                ", permissions=" + permissions +
                ", updatedAt='" + updatedAt + '\'' +
                ", hasShares=" + hasShares +
                ", currentVersion=" + currentVersion +
                '}';
    }

    public boolean getIsFile() {
        return this.isFile;
    }

    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsShared() {
        return this.isShared;
    }

    public void setIsShared(boolean isShared) {
        this.isShared = isShared;
    }

    public boolean getHasShares() {
        return this.hasShares;
    }

    public boolean getHasMyShares() {
        return this.hasMyShares;
    }

    public byte getStatus() {
        return this.status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public byte getOffline() {
        return this.offline;
    }

    public void setOffline(byte offline) {
        this.offline = offline;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public boolean getHasPublicLink() {
        return this.hasPublicLink;
    }

    /**
     * Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession. A Node made by Jackson or by the constructors, or
        // restored by Java serialization (the session fields are transient), throws here until
        // NodeDao attaches it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // NodeDao.attachEntity calls this method. A null session also clears myDao, after which
        // delete, refresh and update throw again.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getNodeDao() : null;
    }
}
