package com.selrenix.valocloud.model;

/**
 * A phone contact in the contacts backup: its row id in the backup table (0 until stored), the
 * phone's contact id and lookup key, the server node of its vCard, the display name that names
 * the vCard file, the vCard's md5 and the backup status.
 */
public class Contact {

    private long id;
    private String androidId;
    private String nodeId;
    private String lookup;
    private String name;
    private String md5;
    private int status;
    private Node appropriateNode;

    public Contact(String contactId, String lookupKey, String fileName) {
        this.androidId = contactId;
        this.lookup = lookupKey;
        this.name = fileName;
    }

    public Contact(long id, String androidId, String nodeId, String lookup, String name, String md5, String vcUri, int status) {
        this.id = id;
        this.androidId = androidId;
        this.nodeId = nodeId;
        this.lookup = lookup;
        this.name = name;
        this.md5 = md5;
        this.status = status;
    }

    public long getID() {
        return id;
    }

    public void setID(long id) {
        this.id = id;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getLookup() {
        return lookup;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAppropriateNode(Node appropriateNode) {
        this.appropriateNode = appropriateNode;
    }
}
