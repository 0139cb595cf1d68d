/*
 * Classifies every device contact against the server node list by file name and returns all of
 * them in a new list. A contact with no node gets status 0, and one whose MD5 equals the node's
 * current checksum gets 2. Any other match gets status 1 plus a reference to that node.
 */
package com.selrenix.valocloud.database.nodb;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Contact;
import com.selrenix.valocloud.model.ContactList;
import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.model.NodeList;

public class GenerateUploadContactsQueue extends BaseRequest<ContactList> {

    private NodeList serverNodeList;
    private ContactList deviceContactList;

    public GenerateUploadContactsQueue(NodeList serverNodeList, ContactList deviceContactList) {
        super(ContactList.class);
        this.serverNodeList = serverNodeList;
        this.deviceContactList = deviceContactList;
    }

    @Override
    public ContactList loadDataFromNetwork() throws Exception {
        return generateUploadList();
    }

    private ContactList generateUploadList() {
        ContactList contactList = new ContactList();
        for (Contact contact : deviceContactList) {
            Node node = lookForAppropriateNode(contact);
            if (node == null) {
                contact.setStatus(0);
            } else if (isSameVersions(contact, node)) {
                contact.setStatus(2);
            } else {
                contact.setAppropriateNode(node);
                contact.setStatus(1);
            }
            contactList.add(contact);
        }
        return contactList;
    }

    private boolean isSameVersions(Contact contact, Node node) {
        // A node without a current version never counts as the same, so its contact falls to
        // status 1.
        return node.getCurrentVersion() != null
                && contact.getMd5().equals(node.getCurrentVersion().getChecksum());
    }

    private Node lookForAppropriateNode(Contact contact) {
        Node result = null;
        // The first node whose name equals the contact's file name wins, and later duplicates are
        // ignored.
        for (Node n : serverNodeList) {
            if (n.getName().equals(contact.getFileName())) {
                result = n;
                break;
            }
        }
        return result;
    }
}
