/*
 * A named list type of BackupItem that adds nothing to ArrayList.
 */
package com.selrenix.valocloud.backupnew.model;

import java.util.ArrayList;

public class BackupItemsList extends ArrayList<BackupItem> {

}
