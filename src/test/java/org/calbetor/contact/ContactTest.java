/*
 * Runs the Contact plug-in's addContacts, getContactsByName and getContacts actions from a hybrid
 * page under Robolectric, with a ContactsProvider registered for the contacts authority. Before
 * each test, setUp registers that provider, opens the hybrid app and wraps it in a page. Most
 * tests grant READ_CONTACTS and WRITE_CONTACTS up front, add contacts, then read them back as
 * JSON. The last test starts without the permissions and answers the activity's request by hand.
 * It then checks the status codes that come back for a denial, an empty argument list and an
 * incomplete contact.
 */
package org.calbetor.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import jxd.eim.AppCentre;
import jxd.eim.HybridPage;
import jxd.eim.activity.TestCordovaActivity;
import jxd.eim.base.BaseApplication;
import stubs.contacts.ContactsProvider;

/** The hybrid app's page adds, finds and lists the phone's contacts through the Contact plug-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * The permission test compares the permissions the activity requested with this array as
     * lists, so the order of the two entries matters.
     */
    private static final String[] CONTACTS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private TestCordovaActivity app;
    private HybridPage page;

    @Before
    public void setUp() throws Exception {
        // The provider is registered before the app opens, so contacts written by the plug-in
        // during a test are there for its later reads in the same test.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        app = AppCentre.openHybridApp();
        page = new HybridPage(app);
    }

    /**
     * The permissions are granted on the application's shadow, so only checks made after this call
     * see them as held. Each test that needs them calls this before its first plug-in call.
     */
    private void grant() {
        shadowOf(BaseApplication.getInstance()).grantPermissions(CONTACTS);
    }

    /** The contact as the page hands it to addContacts: every key, in the order the plug-in reads them. */
    private static String contact(String name, String... phones) throws Exception {
        return new JSONObject().put("name", name).put("phones", new JSONArray(phones)).put("phone", "")
                .put("jobTitle", "检验员").put("orgName", "质检所").put("deptName", "一科").put("email", name + "@example.cn")
                .put("qq", "12345").put("birthday", "1990-01-02").put("note", "备注").put("heardImg", "AQID").toString();
    }

    private Object add(String contact) throws Exception {
        // addContacts takes the contact's JSON as a string inside the argument array, so the
        // contact is serialised twice: once by contact() and once by this outer array.
        return HybridPage.message(page.call("Contact", "addContacts", new JSONArray().put(contact).toString()));
    }

    @Test
    public void thePageAddsAContact() throws Exception {
        grant();
        // A successful add answers with the plain boolean true as its message.
        assertEquals(true, add(contact("王五", "13800000001", "010-12345678")));

        // The lookup is called with true here, and the stored image comes back. In the next test
        // the flag is false and image is an empty string.
        JSONObject found = (JSONObject) HybridPage.message(page.call("Contact", "getContactsByName", "[\"王五\",true]"));
        assertEquals("王五", found.getString("name"));
        assertEquals("13800000001", found.getJSONArray("phone").getJSONObject(0).getString("mobileTypePhone"));
        assertEquals("010-12345678", found.getJSONArray("phone").getJSONObject(1).getString("mobileTypePhone"));
        assertEquals("质检所", found.getString("orgName"));
        assertEquals("检验员", found.getString("jobTitle"));
        assertEquals("王五@example.cn", found.getString("email"));
        assertEquals("12345", found.getString("qq"));
        assertEquals("1990-01-02", found.getString("birthday"));
        assertEquals("备注", found.getString("note"));
        // The image is trimmed so that whitespace around the returned text does not fail the
        // comparison.
        assertEquals("AQID", found.getString("image").trim());
    }

    @Test
    public void thePageFindsAContactByName() throws Exception {
        grant();
        add(contact("王五", "13800000001"));
        add(contact("赵六", "13800000002"));

        JSONObject found = (JSONObject) HybridPage.message(page.call("Contact", "getContactsByName", "[\"赵六\",false]"));
        assertEquals("赵六", found.getString("name"));
        assertEquals("13800000002", found.getJSONArray("phone").getJSONObject(0).getString("mobileTypePhone"));
        assertEquals("", found.getString("image"));

        // A name with no contact still gives a message object, here carrying the not-found text in
        // message.
        JSONObject missing = (JSONObject) HybridPage.message(page.call("Contact", "getContactsByName", "[\"孙七\",false]"));
        assertEquals("联系人不存在！", missing.getString("message"));
    }

    @Test
    public void thePageListsAllContacts() throws Exception {
        grant();
        add(contact("王五", "13800000001", "010-12345678"));
        add(contact("赵六", "13800000002"));

        // The list keeps the order in which the contacts were added, so the first entry still
        // holds both of its numbers.
        JSONArray all = (JSONArray) HybridPage.message(page.call("Contact", "getContacts", "[false]"));
        assertEquals(2, all.length());
        assertEquals("王五", all.getJSONObject(0).getString("name"));
        assertEquals(2, all.getJSONObject(0).getJSONArray("phone").length());
        assertEquals("赵六", all.getJSONObject(1).getString("name"));
        assertEquals("13800000002", all.getJSONObject(1).getJSONArray("phone").getJSONObject(0).getString("mobileTypePhone"));
        assertEquals("质检所", all.getJSONObject(1).getString("orgName"));
    }

    @Test
    public void withoutPermissionThePageIsAskedAndADenialOrABadArgumentAnswersAnError() throws Exception {
        // This test never calls grant() first, so the first getContacts has to make the activity
        // ask for the permissions.
        ShadowActivity host = shadowOf(app);
        // exec gives back a handle for the pending call; answer later collects its result once the
        // permission result has been delivered.
        String call = page.exec("Contact", "getContacts", "[false]");
        // The request is not recorded at once, so the test waits until the shadow activity holds
        // one.
        AppCentre.await(() -> host.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = host.getLastRequestedPermission();
        assertEquals(Arrays.asList(CONTACTS), Arrays.asList(request.requestedPermissions));
        // Both permissions are denied. The answer's element 1 is then false, and element 2 is the
        // ordinal of Cordova's ILLEGAL_ACCESS_EXCEPTION status.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        JSONArray denied = page.answer(call);
        assertFalse(denied.getBoolean(1));
        assertEquals(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal(), denied.getInt(2));

        // asked again, the user allows it: the list comes
        call = page.exec("Contact", "getContacts", "[false]");
        // The test waits for a request other than the first one; otherwise the earlier request
        // would end the wait at once. The result is still delivered with that first request's code
        // and permissions.
        AppCentre.await(() -> host.getLastRequestedPermission() != request);
        // The permissions are granted before the result is delivered, so any check the plug-in
        // makes on the granted path finds them held.
        grant();
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // No contact has been added in this test, so the granted call lists nothing.
        assertEquals(0, ((JSONArray) HybridPage.message(page.answer(call))).length());

        // An empty argument array makes the name lookup fail with the JSON_EXCEPTION status.
        JSONArray bad = page.call("Contact", "getContactsByName", "[]");
        assertFalse(bad.getBoolean(1));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), bad.getInt(2));

        // a contact that lacks a key is refused, and none is written
        assertFalse(page.call("Contact", "addContacts", new JSONArray().put(new JSONObject().put("name", "孙七").toString()).toString()).getBoolean(1));
        assertEquals(0, ((JSONArray) HybridPage.message(page.call("Contact", "getContacts", "[false]"))).length());
    }
}
