/*
 * Exposes the Android contacts provider to a Cordova web page through three actions: look up one
 * contact by exact display name, insert a new contact from a JSON string, and list every contact.
 * execute saves the call's arguments in fields and checks that both contact permissions are held.
 * It then runs the matching worker at once, or asks for permissions and lets
 * onRequestPermissionResult replay the saved call. Each worker reads or writes through the
 * activity's ContentResolver and reports back on the static callback. Every result is sent with
 * keepCallback set, so the JavaScript side can receive further results on the same callback.
 */
package org.calbetor.contact;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves all three actions, so the fields below describe only the most recent call; a
 * second call made while a permission prompt is open overwrites what the first one saved.
 */
public class Contact extends CordovaPlugin {

    /**
     * Replaced on every execute call; every result, including ones sent after a permission prompt,
     * goes to whichever callback was stored last.
     */
    public static CallbackContext cbCtx = null;
    /**
     * mName holds the display name from the latest name row read in getContactsByName, and data
     * rows read after it are checked against it; mNameIn keeps the requested name across a
     * permission prompt.
     */
    private String mName, mNameIn;
    /**
     * Whether photos should be loaded and Base64-encoded; saved so the replay after a permission
     * grant uses the caller's choice.
     */
    private boolean mIsNeedHeard;
    /**
     * Action code used by onRequestPermissionResult: 1 is name lookup, 2 is insert, 3 is list all.
     */
    private int whichMethods = 1;
    /**
     * Raw JSON text passed to addContacts; it is parsed only when the insert actually runs, which
     * may be after a permission prompt.
     */
    private String mAllData;
    /**
     * Read and write are always requested together, so even the read-only actions prompt for write
     * access.
     */
    private String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean flag = true;
        Contact.cbCtx = callbackContext;

        if (action.equals("getContactsByName")) {
            mNameIn = args.getString(0);
            mIsNeedHeard = args.getBoolean(1);
            this.whichMethods = 1;
            // With permissions missing, request code 0 is used and the work continues in
            // onRequestPermissionResult. The empty-name check below runs only on this direct path;
            // the replay calls getContactsByName straight away.
            if (!hasPermisssion()) {
                requestPermissions(0);
            } else {
                if (mNameIn == null || "".equals(mNameIn)) {
                    // Only a toast is shown here; no PluginResult is sent, so the JavaScript
                    // callback gets no reply for an empty name.
                    Toast.makeText(cordova.getActivity(), "姓名不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    getContactsByName(mNameIn, mIsNeedHeard);
                }
            }
        } else if (action.equals("addContacts")) {
            this.whichMethods = 2;
            // Stored before the permission check so that the replay after a grant can still parse
            // it.
            mAllData = args.getString(0);
            if (!hasPermisssion()) {
                requestPermissions(0);
            } else {
                addContacts();
            }
        } else if (action.equals("getContacts")) {
            this.whichMethods = 3;
            mIsNeedHeard = args.getBoolean(0);
            if (!hasPermisssion()) {
                requestPermissions(0);
            } else {
                getContacts(mIsNeedHeard);
            }
        } else {
            flag = false;
        }

        return flag;
    }

    @Override
    public boolean hasPermisssion() {
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // No callback has ever been stored, so there is nowhere to report and nothing to replay.
        if (cbCtx == null) {
            return;
        }

        // A single denied permission fails the whole request with ILLEGAL_ACCESS_EXCEPTION, and
        // the saved action is not run.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
                cbCtx.sendPluginResult(result);
                return;
            }
        }

        // Only request code 0 is issued by this class; whichMethods chooses the action to replay,
        // and any value other than 1 or 2 runs the full listing.
        switch (requestCode) {
            case 0:
                if (whichMethods == 1) {
                    getContactsByName(mNameIn, mIsNeedHeard);
                } else if (whichMethods == 2) {
                    addContacts();
                } else {
                    getContacts(mIsNeedHeard);
                }
                break;
        }
    }

    @Override
    public void requestPermissions(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Scans every contact in provider order and stops at the first one whose display name equals
     * name exactly (case-sensitive). For that contact it gathers data rows, the first
     * organization, its phones and, if asked, the photo, then sends one OK result. If no contact
     * matches, it sends an OK result that holds only a message.
     */
    private void getContactsByName(String name, boolean isNeedHeard) {
        ContentResolver resolver = cordova.getActivity().getContentResolver();
        // All contact ids, with no filter; each one costs at least one further query, so the time
        // grows with the size of the address book.
        Cursor cursor = resolver.query(
                Contacts.CONTENT_URI,
                new String[]{Contacts._ID},
                null,
                null,
                null
        );
        // Set once a match has been sent, so the not-found message is skipped.
        boolean temp = false;
        JSONObject obj = new JSONObject();
        JSONArray phoneArrs = new JSONArray();
        // name:姓名
        // phone ：手机，座机号码
        // email   email
        // postal  地址信息
        // birthday  生日
        // note  备注信息
        // jobTitle  工作类别
        // orgName   机构名
        // deptName  部门名
        // qq        qq
        // image     图片信息
        while (cursor.moveToNext()) {
            //获取Id
            String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
            //获取rawData中的name信息
            Cursor nameCur = resolver.query(
                    Data.CONTENT_URI,
                    new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1},
                    Data.CONTACT_ID + "=" + contactId,
                    null,
                    null
            );

            // Rows come in provider order, and a row that is not a name row is copied only while
            // mName, set by the latest name row, equals the wanted name. Later rows of the same
            // kind overwrite earlier ones, because JSONObject.put replaces the key.
            while (nameCur.moveToNext()) {
                String mimeStr = nameCur.getString(nameCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
                try {
                    // Mime types are matched by substring; for example
                    // "vnd.android.cursor.item/name" contains "/name". The column constants used
                    // in these branches all name the DATA1 column, which is why the three-column
                    // projection is enough.
                    if (mimeStr.contains("/name")) {
                        mName = nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
                        if (name.equals(mName)) {
                            obj.put("name", mName);
                        }
                    } else if (mimeStr.contains("/im")) {
                        // Every instant-messaging row is stored under "qq", whatever its protocol.
                        if (name.equals(mName)) {
                            obj.put("qq", nameCur.getString(nameCur.getColumnIndex(Data.DATA1)));
                        }
                    } else if (mimeStr.contains("/email")) {
                        if (name.equals(mName)) {
                            obj.put("email", nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA)));
                        }
                    } else if (mimeStr.contains("/postal")) {
                        if (name.equals(mName)) {
                            obj.put("postal", nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
                        }
                    } else if (mimeStr.contains("/group")) {
                        if (name.equals(mName)) {
                            // deptName receives the DATA1 value of the group membership row.
                            obj.put("deptName", nameCur.getString(nameCur.getColumnIndex(Data.DATA1)));
                        }
                    } else if (mimeStr.contains("/contact_event")) {
                        if (name.equals(mName)) {
                            // Any event row counts here, so with a birthday and an anniversary the
                            // one read last is kept.
                            obj.put("birthday", nameCur.getString(nameCur.getColumnIndex(Event.START_DATE)));
                        }
                    } else if (mimeStr.contains("/note")) {
                        if (name.equals(mName)) {
                            obj.put("note", nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached after all data rows of this contact; the match is judged by the last name
            // row read.
            if (name.equals(mName)) {
                //获取rawData中的organization信息
                String[] proj = new String[]{contactId, Organization.CONTENT_ITEM_TYPE};
                Cursor orgCursor = resolver.query(
                        Data.CONTENT_URI,
                        null,
                        Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
                        proj,
                        null);
                // Only the first organization row is used; a null company or title becomes "" so
                // both keys are always present when a row exists.
                if (orgCursor.moveToFirst()) {
                    String orgName = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    String jobTitle = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                    try {
                        if (orgName == null) orgName = "";
                        obj.put("orgName", orgName);
                        if (jobTitle == null) jobTitle = "";
                        obj.put("jobTitle", jobTitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                orgCursor.close();
                //获取对应名字的phone信息
                Cursor phoneCur = resolver.query(
                        Phone.CONTENT_URI,
                        null,
                        Phone.CONTACT_ID + " = " + contactId,
                        null,
                        null
                );
                // Phone DATA1 is the number and DATA2 the type code.
                while (phoneCur.moveToNext()) {

                    JSONObject phoneObj = new JSONObject();
                    String phoneStr = phoneCur.getString(phoneCur.getColumnIndex(Phone.DATA1));
                    String phonetype = phoneCur.getString(phoneCur.getColumnIndex(Phone.DATA2));
                    String phoneType = "";

                    // Codes 1, 2 and 3 are the provider's home, mobile and work phone types; any
                    // other type leaves the key empty, so the number is stored under "".
                    if ("1".equals(phonetype)) {
                        phoneType = "homeTypePhone";
                    } else if ("2".equals(phonetype)) {
                        phoneType = "mobileTypePhone";
                    } else if ("3".equals(phonetype)) {
                        phoneType = "workTypePhone";
                    }
                    try {
                        phoneObj.put(phoneType, phoneStr);
                        // Stored at the cursor's position, so the array indexes follow cursor
                        // order: 0, 1, 2 and so on.
                        phoneArrs.put(phoneCur.getPosition(), phoneObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    obj.put("phone", phoneArrs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Cursor photo = null;
                try {
                    // The photo is found in two steps: first the contact's PHOTO_ID, then the data
                    // row with that _id, whose DATA15 column holds the image blob.
                    if (isNeedHeard) {
                        String phoneNumQry = Contacts._ID + " = " + contactId;

                        Cursor contactCursor = resolver.query(
                                ContactsContract.Contacts.CONTENT_URI,
                                null,
                                phoneNumQry,
                                null,
                                null);
                        String thumbnailUri = null;
                        if (contactCursor.getCount() > 0) {
                            contactCursor.moveToFirst();
                            thumbnailUri = contactCursor.getString(contactCursor.getColumnIndex(Contacts.PHOTO_ID));
                        }
                        String[] proj1 = new String[]{ContactsContract.Data.DATA15};
                        // When the contact has no photo, thumbnailUri stays null and the clause
                        // becomes "_id = null", which matches no row in SQL; the count is 0 and no
                        // "image" key is added.
                        String whereClause = BaseColumns._ID + " = " + thumbnailUri;
                        photo = resolver.query(
                                ContactsContract.Data.CONTENT_URI,
                                proj1,
                                whereClause,
                                null,
                                null);
                        if (photo.getCount() > 0) {
                            photo.moveToFirst();
                            byte[] img = photo.getBlob(0);
                            // Base64.DEFAULT output includes line breaks, so the string sent to
                            // the page is wrapped.
                            obj.put("image", Base64.encodeToString(img, Base64.DEFAULT));
                            photo.close();
                        }
                    } else {
                        // An empty image string marks that the photo was not requested.
                        obj.put("image", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (photo != null) {
                        photo.close();
                    }
                }
                temp = true;
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                // keepCallback lets the same callback receive later results; the break below ends
                // the scan at the first match.
                pluginResult.setKeepCallback(true);
                cbCtx.sendPluginResult(pluginResult);
                phoneCur.close();
                nameCur.close();
                break;
            }
            // Closes the data cursor of a contact that did not match before moving to the next id.
            nameCur.close();
        }
        // The not-found case still uses status OK; the caller tells it apart by the "message" key.
        if (!temp) {
            try {
                obj.put("message", "联系人不存在！");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
            pluginResult.setKeepCallback(true);
            cbCtx.sendPluginResult(pluginResult);
        }
        cursor.close();

    }

    /**
     * 添加联系人
     */
    private void addContacts() {
        // Defaults for every field; the null checks further down also keep each insert from
        // putting a null value.
        String nameStr = "", jobTitleStr = "", orgNameStr = "", deptName = "", emailStr = "", qqStr = "", birthdayStr = "", noteStr = "";
        ContentValues values = new ContentValues();

        JSONArray phoneArrs = null;
        String phoneStr = "";
        String headImg = "";
        // An empty payload is reported as an OK result carrying a message string, not as an error,
        // and nothing is inserted.
        if (mAllData == null || "".equals(mAllData)) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "传入联系人数据为空！");
            pluginResult.setKeepCallback(true);
            cbCtx.sendPluginResult(pluginResult);
            return;
        }
        try {
            // All fields are read in one try; a missing key or text that is no JSON fails the
            // call, and no contact is written.
            JSONObject allObj = new JSONObject(mAllData);
            nameStr = allObj.getString("name");
            // phones is optional, but phone and each other key read below are required even when
            // phones is given. A valid payload therefore looks like
            // {"name":"A","phone":"1","jobTitle":"","orgName":"","deptName":"","email":"","qq":"","birthday":"","note":"","heardImg":""}.
            phoneArrs = allObj.optJSONArray("phones");
            phoneStr = allObj.getString("phone");
            jobTitleStr = allObj.getString("jobTitle");
            orgNameStr = allObj.getString("orgName");
            deptName = allObj.getString("deptName");
            emailStr = allObj.getString("email");
            qqStr = allObj.getString("qq");
            birthdayStr = allObj.getString("birthday");
            noteStr = allObj.getString("note");
            // The key is spelled "heardImg", and callers must send it with that spelling.
            headImg = allObj.getString("heardImg");
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            pluginResult.setKeepCallback(true);
            cbCtx.sendPluginResult(pluginResult);
            return;
        }
        //插入raw_contacts表，并获取_id属性
        Uri rawContactUri = cordova.getActivity().getContentResolver().insert(RawContacts.CONTENT_URI, values);
        // The raw contact is created from empty values, with no account columns; its new id is
        // parsed from the returned Uri and links every data row inserted below.
        long rawContactId = ContentUris.parseId(rawContactUri);
        // The same ContentValues is reused for each row, so it is cleared before each one; without
        // that, columns from the previous mime type would be written into the next row.
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        //内容类型
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        //联系人名字
        if (nameStr == null) nameStr = "";
        // Only the given name is written; the provider derives the display name from it.
        values.put(StructuredName.GIVEN_NAME, nameStr);
        //向联系人URI添加联系人名字
        cordova.getActivity().getContentResolver().insert(Data.CONTENT_URI, values);
        values.clear();

        // A non-empty phones array takes priority, and each element becomes its own mobile-type
        // row. For example, phones ["1","2"] inserts two rows and the single phone value is
        // ignored; phone is used only when phones is missing or empty.
        if (phoneArrs != null && phoneArrs.length() >= 1) {
            for (int i = 0; i < phoneArrs.length(); i++) {
                values.clear();
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
                try {
                    // If reading the element throws, the error is printed and the row is still
                    // inserted, just without a number.
                    values.put(Phone.NUMBER, phoneArrs.getString(i) == null ? "" : phoneArrs.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //联系人的电话类型
                values.put(Phone.TYPE, Phone.TYPE_MOBILE);
                //向联系人电话号码URI添加电话号码
                cordova.getActivity().getContentResolver().insert(
                        Data.CONTENT_URI,
                        values
                );
            }
        } else {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            if (phoneStr == null) phoneStr = "";
            values.put(Phone.NUMBER, phoneStr);
            //联系人的电话类型
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            //向联系人电话号码URI添加电话号码
            cordova.getActivity().getContentResolver().insert(
                    Data.CONTENT_URI,
                    values
            );
        }

        // The email, organization, event, IM and note rows are inserted whether or not the input
        // gave a value, so an empty field produces a row with an empty value.
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        if (emailStr == null) emailStr = "";
        values.put(Email.DATA, emailStr);
        //联系人的Email类型
        values.put(Email.TYPE, Email.TYPE_WORK);
        //向联系人Email URI添加Email数据
        cordova.getActivity().getContentResolver().insert(
                ContactsContract.Data.CONTENT_URI,
                values
        );


        values.clear();
        //添加组织名字和职位
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        //组织名（机构名）
        if (orgNameStr == null) orgNameStr = "";
        values.put(Organization.COMPANY, orgNameStr);
        //职位
        if (jobTitleStr == null) jobTitleStr = "";
        values.put(Organization.TITLE, jobTitleStr);
        //组织类型
        values.put(Organization.TYPE, Organization.TYPE_WORK);
        //向联系人Data URI添加组织数据
        cordova.getActivity().getContentResolver().insert(
                Data.CONTENT_URI,
                values);

        //插入"生日"
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        //内容类型
        values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
        if (birthdayStr == null) birthdayStr = "";
        // The birthday text is stored exactly as given, and no format check is done.
        values.put(Event.START_DATE, birthdayStr);   //生日
        //向联系人Data URI添加生日数据
        cordova.getActivity().getContentResolver().insert(
                Data.CONTENT_URI,
                values
        );

        //插入"QQ"
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        //内容类型
        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
        if (qqStr == null) qqStr = "";
        values.put(Im.DATA, qqStr);
        // The IM row is tagged with the provider's QQ protocol constant.
        values.put(Im.PROTOCOL, Im.PROTOCOL_QQ);// 设置QQ类型
        //向联系人Data URI添加QQ数据
        cordova.getActivity().getContentResolver().insert(
                Data.CONTENT_URI,
                values
        );
        //添加备注
        values.clear();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        //内容类型
        values.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
        if (noteStr == null) noteStr = "";
        values.put(Note.NOTE, noteStr);
        //向联系人Data URI添加备注数据
        cordova.getActivity().getContentResolver().insert(
                Data.CONTENT_URI,
                values
        );
        //添加头像
        byte[] buffer = Base64.decode(headImg, Base64.DEFAULT);
        // An empty heardImg decodes to zero bytes, so a photo row is still inserted. Text that is
        // not valid Base64 makes decode throw an unchecked exception after all other rows exist,
        // and then no success result is sent.
        if (buffer != null) {
            values.clear();
            values.put(Data.RAW_CONTACT_ID, rawContactId);
            //内容类型
            values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            values.put(Photo.PHOTO, buffer);
            //向联系人Data URI添加头像数据
            cordova.getActivity().getContentResolver().insert(
                    Data.CONTENT_URI,
                    values
            );

        }
        // Success is reported as boolean true once every insert call has been made; the return
        // values of the data inserts are not checked.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
        pluginResult.setKeepCallback(true);
        cbCtx.sendPluginResult(pluginResult);
    }

    /**
     * Builds every contact in two passes. The first pass reads the chosen data rows in one query
     * and groups them by contact id; the second reads all phone rows and appends them to the
     * matching object. The objects are then sent as one array, and any exception along the way
     * turns into a single ERROR result.
     */
    private void getContacts(boolean isNeedHeard) {

        Log.e("contactdbg", "getContactsstart");
        try {
            ContentResolver resolver = cordova.getActivity().getContentResolver();
            JSONArray dataArrs = new JSONArray();

            // LinkedHashMap keeps contacts in the order their first data row appeared, which is
            // the order of the output array.
            Map<String, JSONObject> objs = new LinkedHashMap<String, JSONObject>();
            String[] proj = null;
            String selection = null;
            if (isNeedHeard) {
                // DATA1 appears twice, which is harmless; DATA4 is there for the organization
                // title, and DATA15 holds photo blobs, which are fetched only when images are
                // requested.
                proj = new String[]{
                        Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA1, Data.DATA4, ContactsContract.CommonDataKinds.Phone.DATA15
                };
                // LIKE patterns do the same substring matching as getContactsByName; organization
                // uses its full mime type, and photo rows are selected only in this branch.
                selection = ContactsContract.Data.MIMETYPE + " like '%/name%' or " + ContactsContract.Data.MIMETYPE + " like '%/im%' or " + ContactsContract.Data.MIMETYPE + " like '%/email%' or "
                        + ContactsContract.Data.MIMETYPE + " like '%/postal%' or " + ContactsContract.Data.MIMETYPE + " like '%/group%' or "
                        + ContactsContract.Data.MIMETYPE + " like '%/contact_event%' or " + ContactsContract.Data.MIMETYPE + " like '%/note%' or "
                        + ContactsContract.Data.MIMETYPE + " like '%vnd.android.cursor.item/organization%'"
                        + " or " + ContactsContract.Data.MIMETYPE + " like '%/photo%'";
            } else {
                proj = new String[]{
                        Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA1, Data.DATA4
                };
                selection = ContactsContract.Data.MIMETYPE + " like '%/name%' or " + ContactsContract.Data.MIMETYPE + " like '%/im%' or " + ContactsContract.Data.MIMETYPE + " like '%/email%' or "
                        + ContactsContract.Data.MIMETYPE + " like '%/postal%' or " + ContactsContract.Data.MIMETYPE + " like '%/group%' or "
                        + ContactsContract.Data.MIMETYPE + " like '%/contact_event%' or " + ContactsContract.Data.MIMETYPE + " like '%/note%' or "
                        + ContactsContract.Data.MIMETYPE + " like '%vnd.android.cursor.item/organization%'";

            }

            Cursor dataCursor = resolver.query(
                    Data.CONTENT_URI,
                    proj,
                    selection,
                    null,
                    null
            );


            while (dataCursor.moveToNext()) {
                String contactId = dataCursor.getString(dataCursor.getColumnIndex(Data.CONTACT_ID));


                JSONObject dataObj;
                // Get-or-create: the first row seen for a contact creates its object, and later
                // rows add keys to it.
                if (objs.get(contactId) == null) {
                    dataObj = new JSONObject();
                    objs.put(contactId, dataObj);
                } else {
                    dataObj = objs.get(contactId);
                }
                String mimeStr = dataCursor.getString(dataCursor.getColumnIndex(Data.MIMETYPE));
                // Photo rows match none of the branches below, so this block is their only
                // handling; a null or empty blob adds no "image" key.
                if (isNeedHeard && mimeStr.contains("/photo")) {
                    byte[] photoBytes = null;
                    photoBytes = dataCursor.getBlob(dataCursor.getColumnIndex(ContactsContract.Data.DATA15));
                    if (photoBytes != null && photoBytes.length != 0) {
                        Log.e("contactdbg", "getContactsstart" + dataCursor.getString(dataCursor.getColumnIndex(Data.MIMETYPE)));
                        dataObj.put("image", Base64.encodeToString(photoBytes, Base64.DEFAULT));
                    }
                }
                // DATA1 of a structured-name row is the display name.
                if (mimeStr.contains("/name")) {
                    dataObj.put("name", dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1)));
                } else if (mimeStr.contains("/im")) {
                    dataObj.put("qq", dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1)));
                } else if (mimeStr.contains("/email")) {
                    dataObj.put("email", dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.DATA)));
                } else if (mimeStr.contains("/postal")) {
                    dataObj.put("postal", dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
                } else if (mimeStr.contains("/group")) {
                    dataObj.put("deptName", dataCursor.getString(dataCursor.getColumnIndex(Data.DATA1)));
                } else if (mimeStr.contains("/contact_event")) {
                    dataObj.put("birthday", dataCursor.getString(dataCursor.getColumnIndex(Event.START_DATE)));
                } else if (mimeStr.contains("/note")) {
                    dataObj.put("note", dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)));
                } else if (mimeStr.equals(Organization.CONTENT_ITEM_TYPE)) {
                    String orgName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    String jobTitle = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                    try {
                        if (orgName == null) orgName = "";
                        dataObj.put("orgName", orgName);
                        if (jobTitle == null) jobTitle = "";
                        dataObj.put("jobTitle", jobTitle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            dataCursor.close();

            // A separate query over all phone rows with no filter; the type column returns the
            // same 1, 2 and 3 codes as in getContactsByName.
            dataCursor = resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                    null, null, null
            );
            while (dataCursor.moveToNext()) {

                String contactId = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String phoneStr = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String phonetype = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                JSONObject objTemp = objs.get(contactId);
                String phoneType = "";
                JSONArray phoneArrs = null;
                JSONObject phoneObj = new JSONObject();
                if (objTemp == null) {
                    objTemp = new JSONObject();
                    objTemp.put("name", phoneStr);
                    phoneArrs = new JSONArray();
                    objTemp.put("phone", phoneArrs);
                } else if (objTemp != null && objTemp.has("phone")) {
                    phoneArrs = (JSONArray) objs.get(contactId).get("phone");
                } else {
                    // A contact known from the data query but with no phone yet gets a fresh array
                    // here.
                    phoneArrs = new JSONArray();
                    objTemp.put("phone", phoneArrs);
                }
                if ("1".equals(phonetype)) {
                    phoneType = "homeTypePhone";
                } else if ("2".equals(phonetype)) {
                    phoneType = "mobileTypePhone";
                } else if ("3".equals(phonetype)) {
                    phoneType = "workTypePhone";
                }
                try {
                    phoneObj.put(phoneType, phoneStr);
                    // Putting at index length() appends, so numbers stay in cursor order.
                    phoneArrs.put(phoneArrs.length(), phoneObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dataCursor.close();
            // Iterating the LinkedHashMap keeps the first-appearance order from the data query.
            for (String keys : objs.keySet()) {
                try {
                    dataArrs.put(objs.get(keys));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, dataArrs);
            pluginResult.setKeepCallback(true);
            cbCtx.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            pluginResult.setKeepCallback(true);
            cbCtx.sendPluginResult(pluginResult);
        }
        Log.e("contactdbg", "getContactsends");


    }



}
