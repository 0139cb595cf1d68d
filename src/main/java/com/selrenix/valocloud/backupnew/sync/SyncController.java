/*
 * Declares an empty class with no fields or methods.
 */
package com.selrenix.valocloud.backupnew.sync;

public class SyncController {
}
