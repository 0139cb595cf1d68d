/*
 * A plain ArrayList of Device with no added behaviour.
 */
package com.selrenix.valocloud.model;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device> {

}
