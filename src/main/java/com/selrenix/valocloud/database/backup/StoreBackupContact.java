/*
 * Saves one Contact into backup_contacts, inserting it when its id is 0 and otherwise updating the
 * row with that id. After an insert the new row id is written back into the Contact, so a second
 * syncExecute on the same object updates the row instead of adding a duplicate. setContact lets
 * one instance store many contacts in turn, reusing its ContentValues.
 */
package com.selrenix.valocloud.database.backup;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.selrenix.valocloud.database.DbManager;
import com.selrenix.valocloud.database.ValoDataBaseHelper;
import com.selrenix.valocloud.model.Contact;

public class StoreBackupContact {
    private Contact contact;
    /**
     * Shared across calls and cleared at the start of each one, so values from a previous contact
     * never carry into the next.
     */
    private ContentValues cv = new ContentValues();

    public StoreBackupContact(Contact contact){
        this.contact = contact;
    }

    public void setContact(Contact contact){
        this.contact = contact;
    }

    public Contact syncExecute(){
        boolean error = false;

        SQLiteDatabase db = DbManager.getInstance().openDatabase();
        cv.clear();
        cv.put(ValoDataBaseHelper.TableContactsBackup._ANDROID_ID, contact.getAndroidId());
        cv.put(ValoDataBaseHelper.TableContactsBackup._NODE_ID, contact.getNodeId());
        cv.put(ValoDataBaseHelper.TableContactsBackup._LOOKUP, contact.getLookup());
        cv.put(ValoDataBaseHelper.TableContactsBackup._NAME, contact.getName());
        cv.put(ValoDataBaseHelper.TableContactsBackup._MD5, contact.getMd5());
        // vc_uri is always stored as an empty string, whatever the Contact holds.
        cv.put(ValoDataBaseHelper.TableContactsBackup._VC_URI, "");
        cv.put(ValoDataBaseHelper.TableContactsBackup._STATUS, contact.getStatus());

        if(contact.getID() == 0){
            long newId = db.insert(ValoDataBaseHelper.TableContactsBackup.TABLE_NAME, null, cv);
            // insert returns -1 on failure and AUTOINCREMENT ids start at 1, so any positive value
            // is a real new row.
            if(newId > 0){
                contact.setID(newId);
            }
            else{
                error = true;
            }
        }else{
            int res = db.update(ValoDataBaseHelper.TableContactsBackup.TABLE_NAME, cv
                    , ValoDataBaseHelper.TableContactsBackup._ID + " = ?"
                    , new String[] {String.valueOf(contact.getID())});

            // An update that touches no row, for example because the row was deleted, counts as a
            // failure.
            if( res != 1) {
                error = true;
            }
        }
        DbManager.getInstance().closeDatabase();

        // Returns the same Contact object on success, with its id set after an insert, and null on
        // failure.
        return (error == false)? contact : null;
    }
}
