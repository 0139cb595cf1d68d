package com.selrenix.valocloud.model;

import android.os.Build;

import java.util.ArrayList;

public class NodeVersionList extends ArrayList<NodeVersion> {
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (NodeVersion s : this) {
            builder.append(s.toString());

            // System.lineSeparator() exists only from API 19, so on older devices the entries are
            // not separated.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) builder.append(System.lineSeparator());
        }

        return builder.toString();
    }
}
