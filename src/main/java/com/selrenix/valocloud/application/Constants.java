/*
 * Shared key strings: the device SharedPreferences file name, a saved-state key, and the keys used
 * to put extras into intents and bundles.
 */
package com.selrenix.valocloud.application;

public interface Constants {
    String SHARED_PREFERENCES_DEVICE = "PREF_DEVICE";

    String STATE_INDEX = "index.state";

    /**
     * Each extra key has to stay unique, because a second value stored under the same key replaces
     * the first.
     */
    String EXTRA_INDEX = "index.extra";
    String EXTRA_PARENT_NODE = "parent.node.extra";
    String EXTRA_PARENT_NODE_ID = "parent.nodeId.extra";
    String EXTRA_SOURCE_PARENT_NODE_ID = "parent.source.nodeId.extra";
    String EXTRA_DRIVE_ID = "driveId.extra";
    String EXTRA_DRIVE = "drive.extra";
    String EXTRA_SECTION = "section.extra";
    String EXTRA_FRAGMENT_NAME = "name.fragment.extra";
    String EXTRA_FRAGMENT_ARGS = "args.fragment.extra";
    String EXTRA_START_AFTER_LOGIN = "start.after.login.extra";
    String EXTRA_SHOW_MESSAGE = "nodes.message.extra";
    String EXTRA_IDS_LIST = "nodes.ids.list";
    String EXTRA_NAMES_LIST = "nodes.names.list";
    String EXTRA_INT_VALUE = "extra.int.value";
}
