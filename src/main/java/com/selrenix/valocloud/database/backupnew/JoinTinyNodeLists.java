/*
 * Appends joinList to mainList in place while holding mainList's monitor, so several such requests
 * can merge into one shared list. It returns joinList, not the merged list.
 */
package com.selrenix.valocloud.database.backupnew;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.metadata.TinyNodeList;

public class JoinTinyNodeLists extends BaseRequest<TinyNodeList> {

    private TinyNodeList mainList;
    private TinyNodeList joinList;

    public JoinTinyNodeLists(TinyNodeList mainList, TinyNodeList joinList) {
        super(TinyNodeList.class);
        this.mainList = mainList;
        this.joinList = joinList;
    }

    @Override
    public TinyNodeList loadDataFromNetwork() throws Exception {
        synchronized (mainList) {
            mainList.addAll(joinList);
        }
        return joinList;
    }
}
