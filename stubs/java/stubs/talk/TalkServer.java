// Stand-in for the talk module's data (SNS) server and its pre-config server, both of the form
// <path>/index.php?app=api&mod=X&act=Y with form-encoded posts and {status,msg,data} replies.
// Users, groups, members, admins, fences, plans, permissions, dictionaries and the server list come from a data
// file (stubs/talk-data.json). Oauth/authorize hands out a token for a user found by login and
// password, or by the user code and organisation of a portal login (tokenjwt fields); every other
// call must carry a token it handed out. Posts to calls it has no data for are kept and answered
// with status 1. Uploaded files (multipart, token in the query) are kept in memory and served back at
// download/NAME, beside the release packages (download/NAME.apk: the folder talk-files/NAME zipped); a
// JSON post without mod/act is the upgrade server's version check.
package stubs.talk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.portal.PortalServer;

public class TalkServer {
    private final JsonObject data;
    /** token -> uid */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "mod/act" and fields of every post without data of its own, in arrival order. */
    public final List<Map<String, String>> posted = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The newest release of each client category (data "releases"), offered by the version check. */
    public final JsonObject releases;
    /** Uploaded files by the name they are served under. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Path files;
    private String base;
    private HttpServer server;

    public TalkServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        releases = data.getAsJsonObject("releases");
        files = dataFile.toAbsolutePath().resolveSibling("talk-files").normalize();
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/download/", this::download);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/talk-data.json");
        int port = new TalkServer(file).start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("talk stand-in server on 127.0.0.1:" + port);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        in.transferTo(body);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> f = type.startsWith("multipart/")
                ? keep(PortalServer.multipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9)))
                : type.startsWith("application/json") ? fields(body.toString(StandardCharsets.UTF_8))
                : form(body.toString(StandardCharsets.UTF_8));
        q.forEach(f::putIfAbsent);
        String call = q.containsKey("mod") ? q.get("mod") + "/" + q.get("act") : "version";
        JsonObject reply;
        try {
            reply = dispatch(call, f);
        } catch (RuntimeException e) {
            reply = reply(0, "bad request: " + e, null);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> m = new HashMap<>();
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
        return m;
    }

    /** The parts of a multipart body, kept in uploads; each field holds the name its part is served under. */
    private Map<String, String> keep(Map<String, byte[]> parts) {
        Map<String, String> m = new HashMap<>();
        parts.forEach((name, bytes) -> {
            String stored = System.nanoTime() + "-" + name;
            uploads.put(stored, bytes);
            m.put(name, stored);
        });
        return m;
    }

    /** download/NAME: an uploaded file, or for NAME.apk the folder talk-files/NAME zipped. */
    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        Path folder = files.resolve(name.replaceFirst("\\.apk$", "")).normalize();
        byte[] out = uploads.containsKey(name) ? uploads.get(name)
                : name.endsWith(".apk") && folder.startsWith(files) && Files.isDirectory(folder) ? PortalServer.zip(folder) : null;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }

    private static JsonObject reply(int status, String msg, JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        if (d != null) {
            o.add("data", d);
        }
        return o;
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has(key) && u.get(key).getAsString().equals(value)) {
                return u;
            }
        }
        return null;
    }

    /** The user's public fields (login secrets left out). */
    private static JsonObject profile(JsonObject u) {
        JsonObject p = u.deepCopy();
        p.remove("login");
        p.remove("password");
        p.remove("user_code");
        p.remove("org_id");
        return p;
    }

    private JsonObject dispatch(String call, Map<String, String> f) {
        if (call.equals("Config/getServerConfig")) {
            return reply(1, "ok", data.get("serverConfig"));
        }
        if (call.equals("version")) {
            // the upgrade server: the category's release if it is newer than the client's version code
            JsonElement r = releases.get(f.getOrDefault("verCategory", ""));
            boolean newer = r != null && r.getAsJsonObject().get("verSort").getAsInt() > Integer.parseInt(f.getOrDefault("verCode", "0"));
            JsonObject o = new JsonObject();
            o.addProperty("result", newer ? "1" : "0");
            o.addProperty("msg", newer ? "ok" : "no newer version");
            o.add("data", newer ? r : new JsonPrimitive(""));
            return o;
        }
        if (call.equals("Oauth/authorize")) {
            JsonObject u = findUser("login", f.getOrDefault("login", ""));
            boolean ok = u != null && (f.containsKey("password") && !f.containsKey("user_code")
                    ? u.get("password").getAsString().equals(f.get("password"))
                    : u.get("user_code").getAsString().equals(f.get("user_code"))
                    && u.get("org_id").getAsString().equals(f.get("org_id")));
            if (!ok) {
                return reply(0, "account refused", null);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u.get("uid").getAsString());
            JsonObject t = new JsonObject();
            t.addProperty("oauth_token", token);
            t.addProperty("oauth_token_secret", Integer.toHexString(token.hashCode()));
            t.addProperty("uid", u.get("uid").getAsString());
            return reply(1, "ok", t);
        }
        String token = f.get("oauth_token");
        String uid = token == null ? null : tokens.get(token);
        if (uid == null || !Integer.toHexString(token.hashCode()).equals(f.get("oauth_token_secret"))) {
            return reply(0, "token refused", null);
        }
        switch (call) {
            case "MobileUser/info": {
                JsonObject u = findUser("uid", f.getOrDefault("user_id", uid));
                return u == null ? reply(0, "no such user", null) : reply(1, "ok", profile(u));
            }
            case "MobileUser/friends": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("users")) {
                    if (!e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                        list.add(profile(e.getAsJsonObject()));
                    }
                }
                return reply(1, "ok", list);
            }
            case "MobileUser/config":
                return reply(1, "ok", data.get("config"));
            case "MobilePermission/getPermission":
                return reply(1, "ok", data.get("permissions"));
            case "MobileUser/getManagerUser":
                return reply(1, "ok", data.get("admins"));
            case "MobileFence/findFenceByUid":
                return reply(1, "ok", data.get("fences"));
            case "Patrol/getPlanListByUserId":
                return reply(1, "ok", data.get("plans"));
            case "MobileGroup/find": {
                JsonArray list = new JsonArray();
                JsonObject members = data.getAsJsonObject("members");
                for (JsonElement e : data.getAsJsonArray("groups")) {
                    String gid = e.getAsJsonObject().get("groupId").getAsString();
                    for (JsonElement m : members.getAsJsonArray(gid)) {
                        if (m.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                            list.add(e);
                            break;
                        }
                    }
                }
                return reply(1, "ok", list);
            }
            case "MobileGroup/members": {
                JsonArray list = data.getAsJsonObject("members").getAsJsonArray(f.getOrDefault("groupId", ""));
                return list == null ? reply(0, "no such group", null) : reply(1, "ok", list);
            }
            // server broadcasts (announcements)
            case "MobileBroadCast/findAllBroadCastByUid":
                return reply(1, "ok", data.get("broadcasts"));
            // file upload: the file is kept, the report of it is kept
            case "MobileUserFileReport/uploadUserFile": {
                String stored = f.get("Filedata");
                if (stored == null) {
                    return reply(0, "no file", null);
                }
                JsonObject d = new JsonObject();
                d.addProperty("file_url", base + "download/" + stored);
                d.addProperty("save_path", "download/" + stored);
                d.addProperty("file_name", stored);
                d.addProperty("file_size", uploads.get(stored).length);
                return reply(1, "ok", d);
            }
            case "MobileUserFileReport/reportFile": {
                Map<String, String> kept = new HashMap<>(f);
                kept.put("call", call);
                posted.add(kept);
                JsonObject d = new JsonObject();
                d.addProperty("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return reply(1, "ok", new JsonPrimitive(d.toString()));
            }
            default: {
                Map<String, String> kept = new HashMap<>(f);
                kept.put("call", call);
                posted.add(kept);
                return reply(1, "ok", new JsonObject());
            }
        }
    }
}
