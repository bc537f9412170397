// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric does
// not have: raw contacts and their data rows in an in-memory SQLite database, each raw contact its
// own contact (duplicates are not joined). It serves what the Contact plug-in (org.calbetor.contact)
// reads and writes: inserts into raw_contacts and data; queries of data, data/phones (the phone
// rows of data) and contacts (_id, display_name, photo_id). A name row without display_name gets
// its given name as display name; a photo row with a picture becomes its contact's photo_id.
// Tests register it as the device would have it:
// Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_id INTEGER)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i < 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL(data.append(", data15 BLOB)").toString());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uri.getPath()) {
            case "/contacts":
                qb.setTables("raw_contacts");
                break;
            case "/data/phones":
                qb.appendWhere(Data.MIMETYPE + " = ");
                qb.appendWhereEscapeString(Phone.CONTENT_ITEM_TYPE);
                // fall through: the phone rows of data
            case "/data":
                qb.setTables("data");
                break;
            default:
                throw new IllegalArgumentException("unknown URI " + uri);
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = uri.getPath();
        if ("/raw_contacts".equals(path)) {
            return ContentUris.withAppendedId(uri, db.insert("raw_contacts", "display_name", values));
        }
        if (!"/data".equals(path)) {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
        ContentValues row = new ContentValues(values);
        Long contact = values.getAsLong(Data.RAW_CONTACT_ID);
        row.put(Data.CONTACT_ID, contact);
        String mimetype = values.getAsString(Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && row.getAsString(StructuredName.DISPLAY_NAME) == null) {
            row.put(StructuredName.DISPLAY_NAME, row.getAsString(StructuredName.GIVEN_NAME));
        }
        long id = db.insert("data", null, row);
        ContentValues contactRow = new ContentValues();
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            contactRow.put(Contacts.DISPLAY_NAME, row.getAsString(StructuredName.DISPLAY_NAME));
        }
        byte[] photo = values.getAsByteArray(Photo.PHOTO);
        if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && photo != null && photo.length > 0) {
            contactRow.put(Contacts.PHOTO_ID, id);
        }
        if (contactRow.size() > 0) {
            db.update("raw_contacts", contactRow, "_id = ?", new String[]{String.valueOf(contact)});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub; the device's provider answers each URI's MIME type, such as
        // Contacts.CONTENT_TYPE.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This stub throws on update and delete; the device's contacts provider supports both.
        throw new UnsupportedOperationException("update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete " + uri);
    }
}
