/*
 * Drawer entry marked as an action item, holding title and image resource ids; execute forwards
 * the context to a private helper.
 */
package com.selrenix.valocloud.drawer;

import android.content.Context;

public class ActionDrawerItem extends BaseDrawerItem {

    public ActionDrawerItem(int title, int res) {
        super(true, title, res);
    }

    public void execute(Context context) {
        openLogoutDialogListener(context);
    }

    private void openLogoutDialogListener(Context ctx) {
    }

}
