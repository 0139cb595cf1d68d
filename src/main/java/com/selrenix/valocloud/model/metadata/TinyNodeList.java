/*
 * ArrayList of TinyNode entries under its own type name, adding nothing.
 */
package com.selrenix.valocloud.model.metadata;

import java.util.ArrayList;

public class TinyNodeList extends ArrayList<TinyNode> {

}
