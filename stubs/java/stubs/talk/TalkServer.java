// Stand-in for the talk module's data (SNS) server and its pre-config server, both of the form
// <path>/index.php?app=api&mod=X&act=Y with form-encoded posts and {status,msg,data} replies.
// Users, groups, members, admins, fences, plans, permissions, dictionaries and the server list come from a data
// file (stubs/talk-data.json). Oauth/authorize hands out a token for a user found by login and
// password, or by the user code and organisation of a portal login (tokenjwt fields); every other
// call must carry a token it handed out. Posts to calls it has no data for are kept and answered
// with status 1. Uploaded files (multipart, token in the query) are kept in memory and served back at
// download/NAME, beside the release packages (download/NAME.apk: the folder talk-files/NAME zipped); a
// JSON post without mod/act is the upgrade server's version check.
// Under <path>/files/ it is a TUS 1.0 upload server (create, offset, append, and GET of the stored
// file), in memory.
// Group invitations (MobileGroup/addMember) add the users as members and push the group_diff that
// names them to the group's topic.
// Chat (MobileChatRoom): a group member's or a user's messages are kept in memory, listed per room or
// pair of users, and pushed over MQTT (the broker of the data's serverConfig) to the group's or the
// receiver's topic; an uploaded file (multipart, its fields in the query) is served under chatfiles/;
// each send's fields are kept with the other posts.
// The inspection calls (mod=Patrol) answer from the data file's "patrol": plans, routes (by point
// ids), points, check items by point, plan records, tasks and their feedback; reports and feedback
// are kept.
package stubs.talk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import stubs.portal.PortalServer;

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
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.portal.PortalServer;

public class TalkServer {
    /** The data file's contents, which the calls read and change (a test may add to them). */
    public final JsonObject data;
    /** token -> uid */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The inspection data (the data file's "patrol"); feedback that is posted is added to it. */
    private final JsonObject patrol;
    /** "mod/act" and fields of every post without data of its own, in arrival order. */
    public final List<Map<String, String>> posted = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The newest release of each client category (data "releases"), offered by the version check. */
    public final JsonObject releases;
    /** Uploaded files by the name they are served under. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Path releaseFolders;
    private String base;
    private HttpServer server;
    /** TUS uploads: id -> bytes received so far; their declared lengths. */
    private final Map<String, ByteArrayOutputStream> files = new ConcurrentHashMap<>();
    private final Map<String, Long> fileLengths = new ConcurrentHashMap<>();
    private final Map<String, String> fileUrls = new ConcurrentHashMap<>();
    /** Bytes of the next TUS append to take before the connection is dropped (-1: take all). */
    public volatile long cutNextAppendAfter = -1;
    /** The offset of every TUS append, in arrival order. */
    public final List<Long> appendOffsets = Collections.synchronizedList(new ArrayList<Long>());
    /** The offline videos reported after their upload (SharZj/uploadOfflineVideo). */
    private final JsonArray reportedVideos = new JsonArray();
    private long orderCodes;

    /** Chat messages in the order sent, and the files sent with them (chatfiles/N). */
    private final JsonArray chat;
    private final List<byte[]> chatFiles = Collections.synchronizedList(new ArrayList<byte[]>());

    public TalkServer(Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        releases = data.getAsJsonObject("releases");
        releaseFolders = dataFile.toAbsolutePath().resolveSibling("talk-files").normalize();
        chat = data.getAsJsonArray("chat").deepCopy();
        patrol = data.getAsJsonObject("patrol");
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/chatfiles/", this::chatFile);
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
        if (ex.getRequestURI().getPath().contains("/files/")) {
            tus(ex);
            return;
        }
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        in.transferTo(body);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = body.toString(StandardCharsets.UTF_8);
        Map<String, String> f = type.startsWith("multipart/")
                ? keep(PortalServer.multipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9)))
                : text.startsWith("{") ? fields(text) : form(text);
        // an upload's address carries the token in its query
        for (String k : new String[]{"oauth_token", "oauth_token_secret"}) {
            if (q.containsKey(k)) {
                f.putIfAbsent(k, q.get(k));
            }
        }
        String call = q.containsKey("mod") ? q.get("mod") + "/" + q.get("act") : "version";
        if (type.startsWith("multipart/") && "MobileChatRoom".equals(q.get("mod"))) {
            // a chat file: the message's fields in the query, the file served at chatfiles/N
            chatFiles.add(PortalServer.multipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9))
                    .values().iterator().next());
            f = new HashMap<>(q);
            f.put("attachUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/chatfiles/" + (chatFiles.size() - 1));
        }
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
        for (Map.Entry<String, JsonElement> e : JsonParser.parseString(json).getAsJsonObject().entrySet()) {
            m.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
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
        Path folder = releaseFolders.resolve(name.replaceFirst("\\.apk$", "")).normalize();
        byte[] out = uploads.containsKey(name) ? uploads.get(name)
                : name.endsWith(".apk") && folder.startsWith(releaseFolders) && Files.isDirectory(folder) ? PortalServer.zip(folder) : null;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (out != null) {
                os.write(out);
            }
        }
    }

    /** TUS 1.0: POST creates (Upload-Length), HEAD tells the offset, PATCH appends at it, GET gives the file. */
    private void tus(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf("/files/") + 7);
        // This stub never reads the request's Tus-Resumable header. A TUS 1.0 server answers 412
        // Precondition Failed to a version it does not support. An OPTIONS request falls through
        // to the GET branch here and gets 404, where a TUS server answers with its Tus-Version.
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : ex.getRequestMethod();
        ex.getResponseHeaders().set("Tus-Resumable", "1.0.0");
        ByteArrayOutputStream file = files.get(id);
        if (method.equals("POST") && id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            files.put(id, new ByteArrayOutputStream());
            // Upload-Length is parsed without a check in this stub. A TUS 1.0 server answers 400
            // to a creation that carries neither Upload-Length nor Upload-Defer-Length.
            fileLengths.put(id, Long.parseLong(ex.getRequestHeaders().getFirst("Upload-Length")));
            fileUrls.put(id, "http://" + ex.getRequestHeaders().getFirst("Host") + path + id);
            ex.getResponseHeaders().set("Location", id);
            ex.sendResponseHeaders(201, -1);
        } else if (file == null) {
            ex.sendResponseHeaders(404, -1);
        } else if (method.equals("HEAD")) {
            // This HEAD answer sets no Cache-Control header. TUS 1.0 requires Cache-Control:
            // no-store on it.
            ex.getResponseHeaders().set("Upload-Offset", String.valueOf(file.size()));
            ex.getResponseHeaders().set("Upload-Length", String.valueOf(fileLengths.get(id)));
            ex.sendResponseHeaders(200, -1);
        } else if (method.equals("PATCH")) {
            // The stub accepts a PATCH whatever its Content-Type. TUS 1.0 expects
            // application/offset+octet-stream and lets a server answer 415 to anything else.
            appendOffsets.add(Long.parseLong(ex.getRequestHeaders().getFirst("Upload-Offset")));
            if (Long.parseLong(ex.getRequestHeaders().getFirst("Upload-Offset")) != file.size()) {
                ex.sendResponseHeaders(409, -1);
            } else {
                long cut = cutNextAppendAfter;
                cutNextAppendAfter = -1;
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[8192];
                long taken = 0;
                int n;
                while ((cut < 0 || taken < cut) && (n = in.read(buf, 0, (int) (cut < 0 ? buf.length
                        : Math.min(buf.length, cut - taken)))) > 0) {
                    file.write(buf, 0, n);
                    taken += n;
                }
                if (cut >= 0) {
                    // the connection is lost in the middle of the append
                    ex.close();
                    return;
                }
                ex.getResponseHeaders().set("Upload-Offset", String.valueOf(file.size()));
                ex.sendResponseHeaders(204, -1);
            }
        } else {
            byte[] out = file.toByteArray();
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    /** The task's videos of the data file (live or recorded) and, recorded, those reported since. */
    private JsonArray videos(String taskNo, boolean live) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject();
            if (v.get("taskNo").getAsString().equals(taskNo) && v.get("live").getAsBoolean() == live) {
                list.add(v);
            }
        }
        synchronized (reportedVideos) {
            for (JsonElement e : reportedVideos) {
                if (!live && e.getAsJsonObject().get("taskNo").getAsString().equals(taskNo)) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    /** One page (1-based) of a list: {totalPages, nowPage, count, data}. */
    private static JsonObject page(JsonArray all, int page, int size) {
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++) {
            items.add(all.get(i));
        }
        JsonObject p = new JsonObject();
        p.addProperty("totalPages", String.valueOf(Math.max(1, (all.size() + size - 1) / size)));
        p.addProperty("nowPage", String.valueOf(page));
        p.addProperty("count", all.size());
        p.add("data", items);
        return p;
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

    /** The element of the list whose field key has this value (compared as text), or null. */
    private static JsonObject byId(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    public JsonObject findUser(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has(key) && u.get(key).getAsString().equals(value)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject findGroup(String groupId) {
        for (JsonElement e : data.getAsJsonArray("groups")) {
            if (e.getAsJsonObject().get("groupId").getAsString().equals(groupId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject findMember(String groupId, String uid) {
        JsonArray members = data.getAsJsonObject("members").getAsJsonArray(groupId);
        for (JsonElement e : members == null ? new JsonArray() : members) {
            if (e.getAsJsonObject().get("uid").getAsString().equals(uid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A user's row as a member of a group. */
    private static JsonObject member(String groupId, JsonObject user, int manageLevel) {
        JsonObject member = new JsonObject();
        member.addProperty("groupId", groupId);
        member.addProperty("uid", user.get("uid").getAsString());
        member.addProperty("bname", "");
        member.addProperty("uname", user.get("uname").getAsString());
        member.addProperty("rname", user.get("rname").getAsString());
        member.addProperty("manageLevel", manageLevel);
        member.addProperty("talkLevel", 1);
        member.addProperty("avatar_big", user.get("avatar_big").getAsString());
        return member;
    }

    /** A department of the company structure: its sub-departments and one page (20) of its users. */
    private JsonObject contacts(String departmentId, int page) {
        JsonObject dep = null;
        JsonArray child = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("departments")) {
            JsonObject d = e.getAsJsonObject();
            if (d.get("department_id").getAsString().equals(departmentId)) {
                dep = d;
            } else if (d.get("parent").getAsString().equals(departmentId)) {
                child.add(d);
            }
        }
        if (dep == null) {
            return reply(0, "no such department", null);
        }
        JsonArray users = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("department_id").getAsString().equals(departmentId)) {
                JsonObject m = new JsonObject();
                m.addProperty("memberid", u.get("uid").getAsString());
                m.addProperty("memberuname", u.get("uname").getAsString());
                m.addProperty("memberphone", u.has("phone") ? u.get("phone").getAsString() : "");
                m.addProperty("presence", u.get("presence").getAsString());
                m.addProperty("logo", u.get("avatar_big").getAsString());
                users.add(m);
            }
        }
        int pages = Math.max(1, (users.size() + 19) / 20);
        page = Math.min(Math.max(1, page), pages);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * 20; i < Math.min(users.size(), page * 20); i++) {
            list.add(users.get(i));
        }
        JsonObject members = new JsonObject();
        members.addProperty("nowPage", page);
        members.addProperty("totalPages", pages);
        members.add("data", list);
        JsonObject d = new JsonObject();
        d.addProperty("department_id", departmentId);
        d.addProperty("title", dep.get("title").getAsString());
        d.add("child", child);
        d.add("members", members);
        return reply(1, "ok", d);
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
            // a portal login (tokenjwt) names the account by its user code
            JsonObject u = f.containsKey("user_code") ? findUser("user_code", f.get("user_code"))
                    : findUser("login", f.getOrDefault("login", ""));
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
            case "MobileUser/getUserPresence": {
                JsonObject u = findUser("uid", f.getOrDefault("uid", ""));
                if (u == null) {
                    return reply(0, "no such user", null);
                }
                JsonObject d = new JsonObject();
                d.add("uid", u.get("uid"));
                d.add("presence", u.get("presence"));
                return reply(1, "ok", d);
            }
            case "MobileUser/config":
                return reply(1, "ok", data.get("config"));
            case "MobilePermission/getPermission":
                return reply(1, "ok", data.get("permissions"));
            case "MobileUser/getManagerUser":
                return reply(1, "ok", data.get("admins"));
            case "MobileFence/findFenceByUid":
                return reply(1, "ok", data.get("fences"));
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
            // messages: send, list a room's or a pair of users' messages
            case "MobileChatRoom/sendText":
            case "MobileChatRoom/sendFile": {
                Map<String, String> kept = new HashMap<>(f);
                kept.put("call", call);
                posted.add(kept);
                return sendMessage(uid, f);
            }
            case "MobileChatRoom/messageList":
            case "MobileChatRoom/messageO2OList":
                return listMessages(uid, f);
            // inspection (patrol): plans, routes, points, check items, plan records, tasks, feedback
            case "Patrol/getPlanListByUserId":
                return reply(1, "ok", patrol.get("plans"));
            case "Patrol/getLineInfoById": {
                JsonObject r = byId(patrol.getAsJsonArray("routes"), "id", f.getOrDefault("routerId", ""));
                if (r == null) {
                    return reply(0, "no such route", null);
                }
                JsonObject route = r.deepCopy();
                JsonArray list = new JsonArray();
                for (JsonElement id : r.getAsJsonArray("points")) {
                    JsonObject p = byId(patrol.getAsJsonArray("points"), "id", id.getAsString()).deepCopy();
                    list.add(p);
                }
                route.remove("points");
                route.add("list", list);
                return reply(1, "ok", route);
            }
            case "Patrol/getPointDetailByNfcId": {
                JsonObject p = byId(patrol.getAsJsonArray("points"), "nfcId", f.getOrDefault("nfcId", ""));
                if (p == null) {
                    return reply(0, "no point has this tag", null);
                }
                JsonObject point = p.deepCopy();
                point.add("point_remarks", point.remove("remark"));
                return reply(1, "ok", point);
            }
            case "Patrol/getInspectDetailByPointId": {
                JsonObject p = byId(patrol.getAsJsonArray("points"), "id", f.getOrDefault("pointId", ""));
                if (p == null) {
                    return reply(0, "no such point", null);
                }
                JsonObject checks = patrol.getAsJsonObject("inspects").getAsJsonObject(p.get("id").getAsString());
                JsonObject d = checks == null ? new JsonObject() : checks.deepCopy();
                d.add("id", p.get("id"));
                d.add("code", p.get("code"));
                d.add("name", p.get("name"));
                if (checks == null) {
                    d.addProperty("inspectId", 0);
                }
                return reply(1, "ok", d);
            }
            case "Patrol/getPlanRecordListlByUserId":
                return reply(1, "ok", patrol.get("records"));
            case "Patrol/patrolRecordToReport": {
                boolean planned = !"-1".equals(f.get("planId"));
                Map<String, String> kept = new HashMap<>(f);
                kept.put("call", call);
                posted.add(kept);
                return reply(1, planned ? "recorded" : "recorded outside a plan", null);
            }
            case "Patrol/getTaskListByUid": {
                JsonArray list = new JsonArray();
                for (JsonElement e : patrol.getAsJsonArray("tasks")) {
                    if (e.getAsJsonObject().get("task_executor").getAsString().equals(uid)) {
                        list.add(e);
                    }
                }
                JsonObject d = new JsonObject();
                d.add("list", list);
                return reply(1, "ok", d);
            }
            case "Patrol/getFeedBackListByTaskId": {
                JsonArray list = new JsonArray();
                for (JsonElement e : patrol.getAsJsonArray("feedbacks")) {
                    if (e.getAsJsonObject().get("task_id").getAsString().equals(f.get("task_id"))) {
                        list.add(e);
                    }
                }
                JsonObject d = new JsonObject();
                d.add("list", list);
                return reply(1, "ok", d);
            }
            case "Patrol/taskFeedBackAdd": {
                if (byId(patrol.getAsJsonArray("tasks"), "task_id", f.getOrDefault("task_id", "")) == null) {
                    return reply(0, "no such task", null);
                }
                JsonObject fb = new JsonObject();
                fb.addProperty("task_id", Long.parseLong(f.get("task_id")));
                fb.addProperty("feedback_text", f.getOrDefault("feedback_text", ""));
                fb.addProperty("feedback_image", f.getOrDefault("feedback_image", ""));
                fb.addProperty("feedback_time", System.currentTimeMillis());
                fb.addProperty("feedback_initiator", findUser("uid", uid).get("rname").getAsString());
                patrol.getAsJsonArray("feedbacks").add(fb);
                return reply(1, "ok", fb);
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
            // contacts and group management: company structure, user search, group create/edit/delete, members
            case "MobileUser/getUserContact":
                return contacts(f.getOrDefault("departmentId", ""), Integer.parseInt(f.getOrDefault("page", "1")));
            case "MobileUser/findByName": {
                JsonArray list = new JsonArray();
                String key = f.getOrDefault("key", "");
                for (JsonElement e : data.getAsJsonArray("users")) {
                    JsonObject u = e.getAsJsonObject();
                    if (list.size() < Integer.parseInt(f.getOrDefault("size", "100"))
                            && Long.parseLong(u.get("uid").getAsString()) >= Long.parseLong(f.getOrDefault("startUid", "0"))
                            && (u.get("uname").getAsString().contains(key) || u.get("rname").getAsString().contains(key))) {
                        list.add(profile(u));
                    }
                }
                JsonObject found = new JsonObject();
                found.addProperty("totalCount", list.size());
                found.add("list", list);
                return reply(1, "ok", found);
            }
            case "MobileGroup/create": {
                if (f.getOrDefault("displayName", "").isEmpty()) {
                    return reply(0, "a group needs a name", null);
                }
                JsonObject creator = findUser("uid", uid);
                JsonObject g = new JsonObject();
                int id = 0;
                int room = 0;
                for (JsonElement e : data.getAsJsonArray("groups")) {
                    id = Math.max(id, e.getAsJsonObject().get("groupId").getAsInt());
                    room = Math.max(room, e.getAsJsonObject().get("roomId").getAsInt());
                }
                g.addProperty("groupId", String.valueOf(id + 1));
                g.addProperty("roomId", room + 1);
                g.addProperty("displayName", f.get("displayName"));
                g.addProperty("sign", f.getOrDefault("sign", ""));
                g.addProperty("groupLevel", Integer.parseInt(f.getOrDefault("groupLevel", "1")));
                g.addProperty("channelCode", f.getOrDefault("channelCode", ""));
                g.addProperty("waveLength", f.getOrDefault("waveLength", ""));
                g.addProperty("creator", uid);
                g.addProperty("type", f.getOrDefault("type", "normal"));
                g.addProperty("creatoruname", creator.get("uname").getAsString());
                g.addProperty("creatorrname", creator.get("rname").getAsString());
                g.addProperty("logo", "");
                JsonArray members = new JsonArray();
                for (String m : (uid + "," + f.getOrDefault("uids", "")).split(",")) {
                    JsonObject u = m.isEmpty() ? null : findUser("uid", m.trim());
                    if (u != null) {
                        members.add(member(g.get("groupId").getAsString(), u, m.equals(uid) ? 1 : 0));
                    }
                }
                g.addProperty("memberCount", members.size());
                data.getAsJsonArray("groups").add(g);
                data.getAsJsonObject("members").add(g.get("groupId").getAsString(), members);
                return reply(1, "ok", g);
            }
            case "MobileGroup/addMember": {
                // Invited users join as plain members; the group's topic is told of them, with
                // their names, as a group_diff.
                String gid = f.getOrDefault("groupId", "");
                if (findMember(gid, uid) == null) {
                    return reply(0, "not a member of this group", null);
                }
                JsonArray members = data.getAsJsonObject("members").getAsJsonArray(gid);
                JsonArray users = new JsonArray();
                for (String m : f.getOrDefault("uids", "").split(",")) {
                    JsonObject u = findUser("uid", m.trim());
                    if (u != null && findMember(gid, m.trim()) == null) {
                        members.add(member(gid, u, 0));
                        JsonObject user = new JsonObject();
                        user.addProperty("user_id", m.trim());
                        user.addProperty("user_name", u.get("uname").getAsString());
                        user.addProperty("user_nickname", u.get("rname").getAsString());
                        user.addProperty("user_remarks", "");
                        user.addProperty("manage_level", 0);
                        user.addProperty("talk_level", 1);
                        user.addProperty("avatar_big", u.get("avatar_big").getAsString());
                        users.add(user);
                    }
                }
                JsonObject diff = new JsonObject();
                diff.addProperty("group_id", gid);
                diff.add("users", users);
                for (JsonElement e : users) {
                    e.getAsJsonObject().addProperty("member_count", members.size());
                }
                JsonObject push = new JsonObject();
                push.addProperty("type", "group_diff");
                push.addProperty("subtype", "group_member_add");
                push.addProperty("time", System.currentTimeMillis());
                push.add("data", diff);
                publish("quanonor/multicast/group@" + gid + "/", push.toString());
                return reply(1, "ok", null);
            }
            case "MobileGroup/info":
            case "MobileGroup/update":
            case "MobileGroup/delete": {
                JsonObject g = findGroup(f.getOrDefault("groupId", ""));
                if (g == null) {
                    return reply(0, "no such group", null);
                }
                if (!call.equals("MobileGroup/info") && !g.get("creator").getAsString().equals(uid)) {
                    return reply(0, "only the creator may change the group", null);
                }
                if (call.equals("MobileGroup/delete")) {
                    data.getAsJsonArray("groups").remove(g);
                    data.getAsJsonObject("members").remove(g.get("groupId").getAsString());
                    return reply(1, "ok", null);
                }
                for (String k : new String[] {"displayName", "sign", "logo"}) {
                    if (call.equals("MobileGroup/update") && f.containsKey(k)) {
                        g.addProperty(k, f.get(k));
                    }
                }
                return reply(1, "ok", g);
            }
            case "MobileGroup/quit":
            case "MobileGroup/changeManageLevel":
            case "MobileGroup/changeMemberName": {
                String gid = f.getOrDefault("groupId", "");
                JsonObject self = findMember(gid, uid);
                JsonObject target = call.equals("MobileGroup/quit") ? self : findMember(gid, f.getOrDefault("uid", ""));
                boolean manager = self != null && self.get("manageLevel").getAsInt() > 0;
                if (target == null) {
                    return reply(0, "not a member of this group", null);
                }
                if (call.equals("MobileGroup/quit")) {
                    data.getAsJsonObject("members").getAsJsonArray(gid).remove(target);
                } else if (call.equals("MobileGroup/changeManageLevel") && manager) {
                    target.addProperty("manageLevel", Integer.parseInt(f.get("manageLevel")));
                } else if (call.equals("MobileGroup/changeMemberName") && (manager || target == self)) {
                    target.addProperty("bname", f.getOrDefault("bname", ""));
                } else {
                    return reply(0, "no permission to change this member", null);
                }
                return reply(1, "ok", target);
            }
            case "MobileGroup/membersByPage": {
                JsonArray all = data.getAsJsonObject("members").getAsJsonArray(f.getOrDefault("groupId", ""));
                if (all == null) {
                    return reply(0, "no such group", null);
                }
                int size = Integer.parseInt(f.getOrDefault("size", "20"));
                int pages = Math.max(1, (all.size() + size - 1) / size);
                int page = Math.min(Math.max(1, Integer.parseInt(f.getOrDefault("page", "1"))), pages);
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
                    list.add(all.get(i));
                }
                JsonObject r = reply(1, "ok", list);
                r.addProperty("totalPages", pages);
                r.addProperty("nowPage", page);
                return r;
            }
            case "MobileGroup/search": {
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("groups")) {
                    if (e.getAsJsonObject().get("displayName").getAsString().contains(f.getOrDefault("key", ""))) {
                        list.add(e);
                    }
                }
                return reply(1, "ok", list);
            }
            // video: the video server, task streams, video lists, a group's live videos, offline video reports, order codes
            case "MobileUserMediaFile/getServerUrl":
                return reply(1, "ok", data.get("videoServer"));
            case "MobileUserMediaFile/findHistoryListByTaskNo":
                return reply(1, "ok", page(videos(f.getOrDefault("taskNo", ""), false),
                        Integer.parseInt(f.getOrDefault("page", "1")), Integer.parseInt(f.getOrDefault("size", "10"))));
            case "MobileUserMediaFile/findStreamingListByTaskNo":
                return reply(1, "ok", page(videos(f.getOrDefault("taskNo", ""), true), 1, 100));
            case "MobileUserMediaFile/findStreamingList": {
                // the live videos of the group's members, each as its device (uid), rtmp URL and work mode
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("videos")) {
                    JsonObject v = e.getAsJsonObject();
                    if (v.get("live").getAsBoolean() && findMember(f.getOrDefault("groupId", ""), v.get("deviceId").getAsString()) != null) {
                        JsonObject live = new JsonObject();
                        live.add("uid", v.get("deviceId"));
                        live.add("fileUrl", v.get("rtmpUrl"));
                        live.add("workmode", v.get("workmode"));
                        list.add(live);
                    }
                }
                JsonObject d = new JsonObject();
                d.add("list", list);
                return reply(1, "ok", d);
            }
            case "MobileUserMediaFile/synStreamingTask": {
                Map<String, String> kept = new HashMap<>(f);
                kept.put("call", call);
                posted.add(kept);
                JsonObject task = new JsonObject();
                task.addProperty("taskNo", f.get("taskNo"));
                return reply(1, "ok", task);
            }
            case "SharZj/uploadOfflineVideo": {
                String id = f.getOrDefault("file", "").replace(".mp4", "");
                if (!files.containsKey(id) || files.get(id).size() != fileLengths.get(id)) {
                    return reply(0, "no such upload", null);
                }
                JsonObject v = new JsonObject();
                v.addProperty("taskNo", f.get("sharTaskNo"));
                v.addProperty("deviceId", f.get("userId"));
                v.addProperty("sharUserCode", f.get("sharUserCode"));
                v.addProperty("sharUserName", f.get("name"));
                v.addProperty("timing", f.get("timing"));
                v.addProperty("fileSize", f.get("fileSize"));
                v.addProperty("ctime", f.get("ctime"));
                v.addProperty("uploadType", "offline");
                v.addProperty("downloadUrl", fileUrls.get(id));
                v.addProperty("liveName", f.get("livename"));
                synchronized (reportedVideos) {
                    reportedVideos.add(v);
                }
                return reply(1, "ok", v);
            }
            case "SharZj/getVideoOrderCode":
                synchronized (this) {
                    return reply(1, "ok", new JsonPrimitive(String.format("%013d%03d", System.currentTimeMillis(), ++orderCodes % 1000)));
                }
            // change password: the old one must match
            case "MobileUser/modifyPwd": {
                JsonObject u = findUser("uid", uid);
                if (!u.get("password").getAsString().equals(f.get("old_password"))) {
                    return reply(0, "原密码错误", null);
                }
                u.addProperty("password", f.get("password"));
                return reply(1, "ok", null);
            }
            default: {
                Map<String, String> kept = new HashMap<>(f);
                kept.put("call", call);
                posted.add(kept);
                return reply(1, "ok", new JsonObject());
            }
        }
    }

    /** The group of a room the user belongs to, or null. */
    private String memberGroup(String uid, String roomId) {
        for (JsonElement e : data.getAsJsonArray("groups")) {
            String group = e.getAsJsonObject().get("groupId").getAsString();
            if (e.getAsJsonObject().get("roomId").getAsString().equals(roomId) && findMember(group, uid) != null) {
                return group;
            }
        }
        return null;
    }

    /**
     * A message to a room of the sender's group (roomId) or to a user (to_uid): kept with its text
     * Base64-encoded, pushed to the others and answered to the sender as a list of one.
     */
    private JsonObject sendMessage(String uid, Map<String, String> f) {
        JsonObject m = new JsonObject();
        String to = f.get("to_uid");
        if (to == null) {
            String group = memberGroup(uid, f.getOrDefault("roomId", ""));
            if (group == null) {
                return reply(0, "not a member of the room", null);
            }
            m.addProperty("room_id", f.get("roomId"));
            m.addProperty("group_id", group);
        } else if (findUser("uid", to) == null) {
            return reply(0, "no such user", null);
        } else {
            m.addProperty("to_uid", to);
        }
        m.addProperty("messageID", chat.size() + 1);
        m.addProperty("from_uid", uid);
        m.addProperty("type", f.getOrDefault("type", "text"));
        m.addProperty("content", Base64.getEncoder().encodeToString(f.getOrDefault("content", "").getBytes(StandardCharsets.UTF_8)));
        m.addProperty("mTime", System.currentTimeMillis());
        for (String key : new String[]{"timing", "attachUrl", "latitude", "longitude", "address", "workmode"}) {
            if (f.containsKey(key)) {
                m.addProperty(key, f.get(key));
            }
        }
        chat.add(m);
        JsonObject push = new JsonObject();
        push.addProperty("type", "im");
        push.addProperty("subtype", to == null ? "im_group" : "im_one2one");
        push.addProperty("time", m.get("mTime").getAsLong());
        push.addProperty("workmode", f.getOrDefault("workmode", "no"));
        push.add("data", m);
        publish(to == null ? "quanonor/multicast/group@" + m.get("group_id").getAsString() + "/"
                : "quanonor/unicast/user@" + to + "/", push.toString());
        JsonArray list = new JsonArray();
        list.add(seenBy(uid, m));
        return reply(1, "ok", list);
    }

    /** A message as the user sees it: list_id (and room_id) is its room, or minus the other user's uid. */
    private static JsonObject seenBy(String uid, JsonObject m) {
        JsonObject c = m.deepCopy();
        if (!c.has("room_id")) {
            String other = c.get("from_uid").getAsString().equals(uid) ? c.get("to_uid").getAsString() : c.get("from_uid").getAsString();
            c.addProperty("room_id", "-" + other);
        }
        c.addProperty("list_id", Integer.parseInt(c.get("room_id").getAsString()));
        return c;
    }

    /** The messages of a room of the user's group (roomId) or between the user and to_uid, after msgId if given. */
    private JsonObject listMessages(String uid, Map<String, String> f) {
        String room = f.get("roomId");
        String to = f.get("to_uid");
        if (room != null && memberGroup(uid, room) == null) {
            return reply(0, "not a member of the room", null);
        }
        int after = Integer.parseInt(f.getOrDefault("msgId", "0"));
        JsonArray list = new JsonArray();
        for (JsonElement e : chat) {
            JsonObject m = e.getAsJsonObject();
            boolean ours = room != null ? m.has("room_id") && m.get("room_id").getAsString().equals(room)
                    : m.has("to_uid") && (m.get("from_uid").getAsString().equals(uid) && m.get("to_uid").getAsString().equals(to)
                    || m.get("from_uid").getAsString().equals(to) && m.get("to_uid").getAsString().equals(uid));
            if (ours && m.get("messageID").getAsInt() > after) {
                list.add(seenBy(uid, m));
            }
        }
        if (list.size() == 0) {
            JsonObject none = new JsonObject();
            none.addProperty("noData", "data_is_new");
            list.add(none);
        }
        JsonObject d = new JsonObject();
        d.add("list", list);
        return reply(1, "ok", d);
    }

    /** Pushes a message to an MQTT topic on the broker of the data's serverConfig. */
    private void publish(String topic, String message) {
        JsonObject broker = data.getAsJsonObject("serverConfig").getAsJsonArray("mqtt").get(0).getAsJsonObject();
        try {
            MQTT mqtt = new MQTT();
            mqtt.setHost(broker.get("ip").getAsString(), broker.get("port").getAsInt());
            BlockingConnection connection = mqtt.blockingConnection();
            connection.connect();
            connection.publish(topic, message.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
            connection.disconnect();
        } catch (Exception e) {
            System.err.println("talk stand-in: no push to " + topic + ": " + e);
        }
    }

    /** chatfiles/N: the N-th file sent with a message. */
    private void chatFile(HttpExchange ex) throws IOException {
        byte[] file = null;
        try {
            file = chatFiles.get(Integer.parseInt(ex.getRequestURI().getPath().substring("/chatfiles/".length())));
        } catch (RuntimeException e) {
            // no such file
        }
        ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (file != null) {
                os.write(file);
            }
        }
    }
}
