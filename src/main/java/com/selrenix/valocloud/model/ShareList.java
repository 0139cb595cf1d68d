/*
 * Concrete ArrayList type for Share items, adding no behavior of its own.
 */
package com.selrenix.valocloud.model;

import java.util.ArrayList;

public class ShareList extends ArrayList<Share> {

}
