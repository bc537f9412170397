// Stand-in for the SOAP 1.1 web service that a hybrid app's page calls through the WebService plug-in
// (org.calbetor.webservice): it keeps inspection tasks in memory. A POSTed envelope's body element
// names the operation (namespace and SOAPAction aside) and its paramValue holds a JSON object:
// addTask stores that object as a task (taskNo required), getTasks answers the tasks whose fields
// equal all of its fields. The answer is the JSON text {"success":true,"data":...} in
// <opResponse><opResult>; an unknown operation or a paramValue that is no JSON object is a
// soap:Fault (HTTP 500).
package stubs.soap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapServer {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /** the tasks added since the start, in order */
    private final List<JsonObject> tasks = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port; any path is the service. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new SoapServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("SOAP stand-in server on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            // The envelope's namespace is never checked: an envelope of another SOAP version finds
            // no Body here and ends as a soap:Client fault. SOAP 1.1 instead answers a wrong
            // envelope namespace with a VersionMismatch fault. Headers are ignored, even
            // mustUnderstand ones, where SOAP 1.1 faults on a header it does not understand.
            Element call = firstElement(env.getElementsByTagNameNS(ENV, "Body").item(0));
            String op = call.getLocalName();
            String ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            Element param = (Element) call.getElementsByTagName("paramValue").item(0);
            JsonElement value;
            try {
                value = JsonParser.parseString(param == null ? "" : param.getTextContent());
            } catch (JsonParseException e) {
                value = null;
            }
            if (value == null || !value.isJsonObject()) {
                throw new IllegalArgumentException("paramValue is not a JSON object");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            reply.add("data", answer(op, value.getAsJsonObject()));
            send(ex, 200, "<" + op + "Response xmlns=\"" + escape(ns) + "\"><" + op + "Result>"
                    + escape(reply.toString()) + "</" + op + "Result></" + op + "Response>");
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "bad request";
            send(ex, 500, "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(msg)
                    + "</faultstring></soap:Fault>");
        }
    }

    private synchronized JsonElement answer(String op, JsonObject param) {
        if ("addTask".equals(op)) {
            if (!param.has("taskNo")) {
                throw new IllegalArgumentException("taskNo missing");
            }
            tasks.add(param);
            return param;
        }
        if ("getTasks".equals(op)) {
            JsonArray found = new JsonArray();
            for (JsonObject task : tasks) {
                boolean match = true;
                for (Map.Entry<String, JsonElement> field : param.entrySet()) {
                    match &= field.getValue().equals(task.get(field.getKey()));
                }
                if (match) {
                    found.add(task);
                }
            }
            return found;
        }
        throw new IllegalArgumentException("no operation " + op);
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("empty soap:Body");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
