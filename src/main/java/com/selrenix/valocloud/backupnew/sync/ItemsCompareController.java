/*
 * Fills one shared map of keys to CompareItem modification times from three sources (the server
 * listing, the device image list and the local backup database) and reports each result to a
 * listener. Each fill method hands the same modDateMap to DataBaseService or GreenDaoController
 * together with a callback. On success the matching per-source callback fires; on failure the
 * exception is kept and onFillError fires. The caller reads the merged times through getModDateMap
 * after the fills it started have reported back. Nothing in this class orders the three fills or
 * waits for all of them.
 */
package com.selrenix.valocloud.backupnew.sync;

import android.content.Context;

import com.selrenix.valocloud.backupnew.model.BackupItemsList;
import com.selrenix.valocloud.database.requests.DataBaseService;
import com.selrenix.valocloud.greendao.GreenDaoController;
import com.selrenix.valocloud.model.ImageList;
import com.selrenix.valocloud.model.NodeList;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ItemsCompareController {

    private Context mContext;
    private IItemsCompareController mListener;
    /**
     * Passed to every fill method, so all sources write into this one map instance.
     */
    private ConcurrentHashMap<String, CompareItem> modDateMap = new ConcurrentHashMap<String, CompareItem>();
    /**
     * Holds the exception of the most recent failed fill; a later failure overwrites it and a
     * later success does not clear it.
     */
    private SpiceException mSpiceException;

    public ConcurrentHashMap<String, CompareItem> getModDateMap() {
        return modDateMap;
    }

    /**
     * Returns null until some fill fails.
     */
    public SpiceException getSpiceException() {
        return mSpiceException;
    }

    public interface IItemsCompareController {
        public void onFillComplete(ItemsCompareController instance);

        public void onFillError(ItemsCompareController instance);

        public void onServerFillComplete(ItemsCompareController instance);

        public void onDeviceFillComplete(ItemsCompareController instance);

        public void onLocalDbFillComplete(ItemsCompareController instance);
    }

    public ItemsCompareController(Context context, IItemsCompareController listener) {
        mContext = context;
        mListener = listener;
    }

    public void fillFromServer(final HashMap<String, String> imagesIDList, NodeList serverList) {
        DataBaseService.getInstance().fillModifyDateMap(mContext, modDateMap, imagesIDList, serverList,
                new DataBaseService.BaseListener<Boolean>() {
                    @Override
                    public void onRequestSuccess(Boolean aBoolean) {
                        onServerFillFinished();
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        mSpiceException = spiceException;
                        onFillError();
                    }
                });
    }

    public void fillFromDevice(ImageList list) {
        DataBaseService.getInstance().fillModifyDateMap(mContext, modDateMap, list,
                new DataBaseService.BaseListener<Boolean>() {
                    @Override
                    public void onRequestSuccess(Boolean aBoolean) {
                        onDeviceFillFinished();
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        mSpiceException = spiceException;
                        onFillError();
                    }
                });
    }

    public void fillFromLocalDb(BackupItemsList itemsList) {
        GreenDaoController.getInstance().fillModifyDateMap(modDateMap, itemsList,
                new GreenDaoController.BaseListener<Boolean>() {
                    @Override
                    public void onRequestSuccess(Boolean aBoolean) {
                        onLocalDbFillFinished();
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        mSpiceException = spiceException;
                        onFillError();
                    }
                });

    }

    private void onServerFillFinished() {
        // Reads the listener into a local once, so the null check and the call use the same
        // reference; with no listener the result is dropped.
        IItemsCompareController l = mListener;
        if (l != null) {
            l.onServerFillComplete(this);
        }
    }

    private void onDeviceFillFinished() {
        IItemsCompareController l = mListener;
        if (l != null) {
            l.onDeviceFillComplete(this);
        }
    }

    private void onLocalDbFillFinished() {
        IItemsCompareController l = mListener;
        if (l != null) {
            l.onLocalDbFillComplete(this);
        }
    }

    private void onFillFinished() {
        IItemsCompareController l = mListener;
        if (l != null) {
            l.onFillComplete(this);
        }
    }

    /**
     * Called for a failure from any of the three sources; the listener can tell them apart only
     * through getSpiceException.
     */
    private void onFillError() {
        IItemsCompareController l = mListener;
        if (l != null) {
            l.onFillError(this);
        }
    }

}
