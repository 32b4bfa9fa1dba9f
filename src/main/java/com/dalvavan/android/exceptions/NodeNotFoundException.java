/*
 * Checked exception holding the two ids of a failed node lookup. Its toString also reads the
 * content-server setting from Prefs when it is printed.
 */
package com.dalvavan.android.exceptions;

import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.util.Prefs;

public class NodeNotFoundException extends Exception {

    private int nId;
    private int _id;

    public NodeNotFoundException(int nId, int _id){
        this.nId = nId;
        this._id = _id;
    }

    @Override
    public String toString() {

        return "NodeNotFoundException when looking for " +
                "nId:"+nId+", _id:"+_id +
                " server: "+ Prefs.getString(ConfigDumpService.CMS_CONFIG.CONTENT_SERVER);
    }
}
