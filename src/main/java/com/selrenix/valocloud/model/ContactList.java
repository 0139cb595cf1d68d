/*
 * A plain ArrayList of Contact with no added behaviour.
 */
package com.selrenix.valocloud.model;

import java.util.ArrayList;

public class ContactList extends ArrayList<Contact> {

}
