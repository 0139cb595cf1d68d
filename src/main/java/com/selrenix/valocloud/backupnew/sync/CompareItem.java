/*
 * Holds one entry's server, device and local modification times, each 0 until a source sets it,
 * plus a nullable item id.
 */
package com.selrenix.valocloud.backupnew.sync;

public class CompareItem {
    public long serverModTime = 0L;
    public long deviceModTime = 0L;
    public long localModTime = 0L;
    public Long itemId;

}
