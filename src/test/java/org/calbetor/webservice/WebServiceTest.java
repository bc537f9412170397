/*
 * Runs a SOAP server on a free local port once for the class and calls its operations from a
 * hybrid page through the WebService plug-in. The arguments are the URL, namespace, method and a
 * parameter string. Tasks added stay in the shared server. The tests check a filtered lookup, a
 * service fault, an unreachable host and too few arguments.
 */
package org.calbetor.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import jxd.eim.AppCentre;
import jxd.eim.HybridPage;
import stubs.soap.SoapServer;

/** The hybrid app's page calls a SOAP operation through the WebService plug-in (callWebService). */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Shared by all tests of the class, so tasks added by one test remain for the next.
     */
    private static SoapServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SoapServer();
        // start(0) lets the system pick the port and returns it.
        url = "http://127.0.0.1:" + server.start(0) + "/TaskService.asmx";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String args(String url, String method, String paramValue) {
        // Order of the plug-in's arguments: service URL, namespace, operation name, parameter
        // value.
        return new JSONArray().put(url).put("http://tempuri.org/").put(method).put(paramValue).toString();
    }

    /** The reply text the page gets as the success value, parsed. */
    private static JSONObject reply(HybridPage page, String url, String method, String paramValue) throws Exception {
        JSONArray answer = page.call("WebService", "callWebService", args(url, method, paramValue));
        // Requires the plug-in's success flag; the message text is then parsed as the JSON reply.
        assertTrue(answer.getBoolean(1));
        return new JSONObject((String) HybridPage.message(answer));
    }

    @Test
    public void thePageAddsATaskAndFindsItByItsFields() throws Exception {
        HybridPage page = new HybridPage(AppCentre.openHybridApp());
        // The angle brackets and Chinese text must survive the SOAP round trip unchanged.
        JSONObject added = reply(page, url, "addTask", "{\"taskNo\":\"T1\",\"userCode\":\"zhangsan\",\"name\":\"<食品>抽检\"}");
        assertTrue(added.getBoolean("success"));
        // A task for another user, which the lookup below must leave out.
        reply(page, url, "addTask", "{\"taskNo\":\"T2\",\"userCode\":\"lisi\"}");

        JSONArray tasks = reply(page, url, "getTasks", "{\"userCode\":\"zhangsan\"}").getJSONArray("data");
        assertEquals(1, tasks.length());
        assertEquals("<食品>抽检", tasks.getJSONObject(0).getString("name"));
    }

    @Test
    public void badArgumentsAndAnUnreachableServiceAnswerAnError() throws Exception {
        HybridPage page = new HybridPage(AppCentre.openHybridApp());
        // the service's fault comes back as the plug-in's error text
        JSONObject fault = reply(page, url, "getTasks", "zhangsan");
        assertFalse(fault.getBoolean("success"));
        assertEquals("paramValue is not a JSON object", fault.getString("msg"));

        int closed;
        // Opens and at once closes a socket on a free port, leaving a port that nothing listens
        // on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Even an unreachable service gives a success flag, with the error carried in msg.
        JSONObject down = reply(page, "http://127.0.0.1:" + closed + "/TaskService.asmx", "getTasks", "{}");
        assertEquals("网络不通,请重试", down.getString("msg"));

        // too few arguments: the host reports the plug-in's JSON error
        JSONArray answer = page.call("WebService", "callWebService", "[\"" + url + "\"]");
        assertFalse(answer.getBoolean(1));
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), answer.getInt(2));
    }
}
