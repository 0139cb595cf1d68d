/*
 * Loads every row of backup_contacts into a ContactList and returns an empty list when the table
 * has no rows. It is not a BaseRequest, so it only runs through syncExecute, synchronously on the
 * caller's thread, and opens and closes the DbManager database itself.
 */
package com.selrenix.valocloud.database.backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.model.Contact;
import com.selrenix.valocloud.model.ContactList;

public class GetContactList {

    public GetContactList() {
    }

    public ContactList syncExecute(){
        ContactList contacts = new ContactList();
        SQLiteDatabase db = DbManager.getInstance().openDatabase();

        // Every column of backup_contacts is read, including vc_uri, which StoreBackupContact
        // always stores as an empty string.
        String columns[] = {ValoDataBaseHelper.TableContactsBackup._ID
                , ValoDataBaseHelper.TableContactsBackup._ANDROID_ID
                , ValoDataBaseHelper.TableContactsBackup._NODE_ID
                , ValoDataBaseHelper.TableContactsBackup._LOOKUP
                , ValoDataBaseHelper.TableContactsBackup._NAME
                , ValoDataBaseHelper.TableContactsBackup._MD5
                , ValoDataBaseHelper.TableContactsBackup._VC_URI
                , ValoDataBaseHelper.TableContactsBackup._STATUS};
        // There is no selection and no ORDER BY, so every row comes back in whatever order SQLite
        // chooses.
        Cursor cursor = db.query(ValoDataBaseHelper.TableContactsBackup.TABLE_NAME
                , columns, null, null, null, null, null);
        // moveToNext starts before the first row, so the loop visits each row once. The getCount
        // check only skips the loop for an empty cursor.
        if(cursor.getCount() > 0){
            while(cursor.moveToNext()){
                long id = cursor.getLong(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._ID));
                String android_id = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._ANDROID_ID));
                String node_id = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._NODE_ID));
                String lookup = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._LOOKUP));
                String name = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._NAME));
                String md5 = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._MD5));
                String vc_uri = cursor.getString(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._VC_URI));
                int status = cursor.getInt(cursor.getColumnIndex(ValoDataBaseHelper.TableContactsBackup._STATUS));

                // Contact takes id, android id, node id, lookup, name, md5, vc_uri and status in
                // that order. Swapping two of the String arguments would still compile, so the
                // order has to be kept by hand.
                Contact contact = new Contact(id, android_id, node_id, lookup, name, md5, vc_uri, status);
                contacts.add(contact);
            }
        }
        cursor.close();
        DbManager.getInstance().closeDatabase();
        return contacts;
    }
}
