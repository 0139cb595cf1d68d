/*
 * ArrayList of Node whose toString concatenates each node's toString, one per line.
 */
package com.selrenix.valocloud.model;

import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;

public class NodeList extends ArrayList<Node> implements Serializable {
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Node node: this) {
            builder.append(node.toString());
            // System.lineSeparator needs API 19, so below that the entries run together
            // unseparated.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) builder.append(System.lineSeparator());
        }
        return builder.toString();
    }
}
