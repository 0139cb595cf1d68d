/*
 * Reads the device's contacts through the Contacts provider and returns each visible one as a
 * Contact carrying its id, lookup key, display name and an MD5 of its vCard. Visibility uses
 * IN_DEFAULT_DIRECTORY from Lollipop on and IN_VISIBLE_GROUP before, so the projection and the
 * per-row check switch on the same SDK test. Each visible contact costs one extra provider read to
 * export its vCard.
 */
package com.selrenix.valocloud.database.nodb;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.selrenix.valocloud.database.requests.BaseRequest;
import com.selrenix.valocloud.model.Contact;
import com.selrenix.valocloud.model.ContactList;
import com.selrenix.valocloud.upload.FileUploader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GetCurrentContactsList extends BaseRequest<ContactList> {

    private Context context;

    public GetCurrentContactsList(Context context) {
        super(ContactList.class);
        this.context = context;
    }

    @Override
    public ContactList loadDataFromNetwork() throws Exception {
        return getDeviceCurrentContactList();
    }

    private ContactList getDeviceCurrentContactList() {
        ContactList result = new ContactList();
        String[] PROJECTION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.IN_DEFAULT_DIRECTORY};
        } else {
            PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.IN_VISIBLE_GROUP};
        }        
        
        // With no selection or sort, every contact row comes back in provider order and is
        // filtered in code.
        String SELECTION = null;
        String[] SELECTION_ARGS = null;
        String SORT = null;
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS,
                SORT);

        try {
        // A null cursor or a cursor with zero rows yields an empty list.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            while (cursor.moveToNext()) {
                
                boolean visible = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                	// A value of 0 hides the contact, and any other value keeps it.
                	visible = cursor.getInt( cursor.getColumnIndex( ContactsContract.Contacts.IN_DEFAULT_DIRECTORY)) != 0; 
                } else {
                	visible = cursor.getInt( cursor.getColumnIndex( ContactsContract.Contacts.IN_VISIBLE_GROUP)) != 0;
                }
                
                if (visible) {

	                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
	                String fileName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                
	                Contact contact = new Contact(contactId, lookupKey, fileName);
	                // The checksum covers the exported vCard bytes, so a change to any field in
	                // the vCard changes it, not just a change to the name.
	                contact.setMd5(FileUploader.Util.md5(getContactVcfBytes(contact)));
	                result.add(contact);
                }
            }
        }
        } finally {
        // Runs from finally, so the cursor is closed even when a row's vCard read or hash throws.
        if (cursor != null) {
            cursor.close();
        }
        }
        return result;
    }

    /**
     * Fetches the vCard from CONTENT_VCARD_URI with the contact's lookup key appended. Returns
     * null when the descriptor can't be opened or reading fails, and the error is only printed.
     */
    private byte[] getContactVcfBytes(Contact contact) {
        byte[] result = null;
        Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.getLookup());
        try {
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(vcardUri, "r");
            FileInputStream fis = fd.createInputStream();
            // The stream is read to its end, whatever length the descriptor declares.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Bytes are copied in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            fis.close();
            result = bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
