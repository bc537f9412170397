// Stand-in for the portal's HTTP server (BaseConfig.WebUrl / TokenWebUrl): oauth/token and
// services/params with the business ids the app sends (J_U_0012 login, J_PUB_0002 apps,
// J_PUB_0007 app details, J_U_0013 version), upLoad/upload (multipart avatar upload) and download/download
// (avatars and app icons, tb=1 a thumbnail). Users, apps, the version, the RSA private key and the folder of
// stored images come from a data file (stubs/portal-data.json); uploads are kept in memory. Bodies of services/params are AES-encrypted both ways with the key
// the client sends RSA-encrypted in the "key" header, as jxd.eim.utils.EncrptyUtil does it.
// files/NAME serves the apps' downloads (hybrid zips, plug-in and update apks, web pages) from the
// folder portal-files beside the data file: a NAME.zip or NAME.apk is the folder NAME, zipped.
package stubs.portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class PortalServer {
    private final JsonObject data;
    private final PrivateKey privateKey;
    /** access token -> user code */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    /** images uploaded since the start: "companyId/type/id" -> bytes; before the stored files */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** stored files: the apps' downloads, and images as companyId/type/id.png */
    private final Path files;

    public PortalServer(Path dataFile) throws Exception {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        files = dataFile.resolveSibling(data.get("files").getAsString());
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(data.get("rsaPrivateKey").getAsString())));
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. Call once per port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/token", this::token);
        server.createContext("/services/params", this::params);
        server.createContext("/upLoad/upload", this::upload);
        server.createContext("/download/download", this::download);
        server.createContext("/files/", this::file);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** The live data: tests change it (a new version, an app's modifyTime) as an administrator would. */
    public JsonObject data() {
        return data;
    }

    /** Forgets every token handed out, as a server restart does. */
    public void revokeTokens() {
        tokens.clear();
    }

    private JsonObject user(String code) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** oauth/token, password grant: the password arrives as its SHA-256 hex. */
    private void token(HttpExchange ex) throws IOException {
        try {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject client = data.getAsJsonObject("client");
            JsonObject answer = new JsonObject();
            if (!client.get("id").getAsString().equals(f.get("client_id"))
                    || !client.get("secret").getAsString().equals(f.get("client_secret"))) {
                answer.addProperty("error", "invalid_client");
                send(ex, 401, answer.toString(), "application/json");
                return;
            }
            JsonObject user = user(f.get("username"));
            if (!"password".equals(f.get("grant_type")) || user == null || f.get("password") == null
                    || !sha256(user.get("password").getAsString()).equalsIgnoreCase(f.get("password"))) {
                answer.addProperty("error", "invalid_grant");
                answer.addProperty("error_description", "Bad credentials");
                send(ex, 400, answer.toString(), "application/json");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, f.get("username"));
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "bearer");
            answer.addProperty("scope", f.get("scope"));
            send(ex, 200, answer.toString(), "application/json");
        } catch (Exception e) {
            send(ex, 500, "{\"error\":\"server_error\"}", "application/json");
        }
    }

    /** services/params: decrypts the form, answers the business id, encrypts the answer. */
    private void params(HttpExchange ex) throws IOException {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            String hexKey = new String(rsa.doFinal(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("key"))), StandardCharsets.UTF_8);
            byte[] keyBytes = new byte[hexKey.length() / 2];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) Integer.parseInt(hexKey.substring(i * 2, i * 2 + 2), 16);
            }
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, key);
            String body = new String(aes.doFinal(Base64.getMimeDecoder().decode(ex.getRequestBody().readAllBytes())), StandardCharsets.UTF_8);
            JsonObject request = JsonParser.parseString(form(body).get("json")).getAsJsonObject();

            String query = ex.getRequestURI().getRawQuery();
            String code = query == null ? null : tokens.get(form(query).get("access_token"));
            JsonObject answer = code == null ? failure("登录已失效，请重新登录") : answer(code, request);
            if (answer.has("data")) {
                answer.add("data", withAddress(answer.get("data"), "http://" + ex.getRequestHeaders().getFirst("Host") + "/"));
            }

            aes.init(Cipher.ENCRYPT_MODE, key);
            send(ex, 200, Base64.getEncoder().encodeToString(aes.doFinal(answer.toString().getBytes(StandardCharsets.UTF_8))), "text/plain");
        } catch (Exception e) {
            send(ex, 400, "bad request", "text/plain");
        }
    }

    private static JsonObject failure(String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("msg", msg);
        return answer;
    }

    private JsonObject answer(String tokenUser, JsonObject request) throws Exception {
        JsonArray params = request.has("params") ? request.getAsJsonArray("params") : new JsonArray();
        JsonObject user = user(tokenUser);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        switch (request.get("businessID").getAsString()) {
            case "J_U_0012": {
                if (params.size() < 2 || !params.get(0).getAsString().equals(tokenUser)
                        || !sha256(user.get("password").getAsString()).equalsIgnoreCase(params.get(1).getAsString())) {
                    return failure("用户名或密码错误！");
                }
                JsonObject mobileUser = user.deepCopy();
                mobileUser.remove("password");
                mobileUser.remove("apps");
                answer.add("data", mobileUser);
                return answer;
            }
            case "J_PUB_0002": {
                JsonArray apps = new JsonArray();
                List<String> mine = new Gson().fromJson(user.get("apps"), List.class);
                for (JsonElement app : data.getAsJsonArray("apps")) {
                    if (mine != null && mine.contains(app.getAsJsonObject().get("pubID").getAsString())) {
                        apps.add(app);
                    }
                }
                answer.add("data", apps);
                return answer;
            }
            case "J_PUB_0007":
                for (JsonElement app : data.getAsJsonArray("apps")) {
                    if (params.size() > 0 && app.getAsJsonObject().get("pubID").getAsString().equals(params.get(0).getAsString())) {
                        answer.add("data", app);
                        return answer;
                    }
                }
                return failure("应用不存在");
            case "J_U_0013":
                answer.add("data", data.get("version"));
                return answer;
            default:
                return failure("未知业务：" + request.get("businessID").getAsString());
        }
    }

    /**
     * upLoad/upload: multipart parts id, type, companyId and file; a user stores images under his
     * own uid and company only. Answers {success,msg,data} in plain JSON.
     */
    private void upload(HttpExchange ex) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            String code = query == null ? null : tokens.get(form(query).get("access_token"));
            if (code == null) {
                send(ex, 200, failure("登录已失效，请重新登录").toString(), "application/json");
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = multipart(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9));
            JsonObject user = user(code);
            String id = parts.containsKey("id") ? new String(parts.get("id"), StandardCharsets.UTF_8) : "";
            String company = parts.containsKey("companyId") ? new String(parts.get("companyId"), StandardCharsets.UTF_8) : "";
            byte[] file = parts.get("file");
            if (!id.equals(user.get("uid").getAsString()) || !company.equals(user.get("compId").getAsString())) {
                send(ex, 200, failure("只能上传本人的图片").toString(), "application/json");
                return;
            }
            if (file == null || ImageIO.read(new ByteArrayInputStream(file)) == null) {
                send(ex, 200, failure("上传的文件不是图片").toString(), "application/json");
                return;
            }
            uploads.put(company + "/" + new String(parts.get("type"), StandardCharsets.UTF_8) + "/" + id, file);
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.addProperty("msg", "上传成功");
            answer.addProperty("data", true);
            send(ex, 200, answer.toString(), "application/json");
        } catch (Exception e) {
            send(ex, 400, "bad request", "text/plain");
        }
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headers = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headers);
            int content = text.indexOf("\r\n\r\n", headers);
            if (next < 0 || content < 0 || content > next) {
                break;
            }
            String head = text.substring(headers, content);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                parts.put(head.substring(name + 6, head.indexOf('"', name + 6)),
                        text.substring(content + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return parts;
    }

    /**
     * download/download?id=&type=&tb=&companyId=: the image last uploaded, else the stored file;
     * tb=1 answers a thumbnail of at most 120 px a side.
     */
    private void download(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
        String key = q.get("companyId") + "/" + q.get("type") + "/" + q.get("id");
        byte[] image = uploads.get(key);
        Path file = files.resolve(key + ".png").normalize();
        if (image == null && file.startsWith(files) && Files.isRegularFile(file)) {
            image = Files.readAllBytes(file);
        }
        if (image == null) {
            send(ex, 404, "not found", "text/plain");
            return;
        }
        if ("1".equals(q.get("tb"))) {
            BufferedImage full = ImageIO.read(new ByteArrayInputStream(image));
            double scale = Math.min(1, 120.0 / Math.max(full.getWidth(), full.getHeight()));
            BufferedImage thumb = new BufferedImage(Math.max(1, (int) (full.getWidth() * scale)), Math.max(1, (int) (full.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = thumb.createGraphics();
            g.drawImage(full, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(thumb, "png", out);
            image = out.toByteArray();
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, image.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(image);
        }
    }

    /** The data's paths under files/ are this server's: they get the address the client reached it at. */
    private static JsonElement withAddress(JsonElement e, String base) {
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            e.getAsJsonArray().forEach(item -> copy.add(withAddress(item, base)));
            return copy;
        }
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(field -> copy.add(field.getKey(), withAddress(field.getValue(), base)));
            return copy;
        }
        boolean local = e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("files/");
        return local ? new JsonPrimitive(base + e.getAsString()) : e;
    }

    /** files/NAME: the file portal-files/NAME, or for NAME.zip and NAME.apk the folder NAME zipped. */
    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path path = files.resolve(name).normalize();
        Path folder = files.resolve(name.replaceFirst("\\.(zip|apk)$", "")).normalize();
        if (!path.startsWith(files) || !Files.isRegularFile(path) && (folder.equals(path) || !Files.isDirectory(folder))) {
            send(ex, 404, "not found", "text/plain");
            return;
        }
        byte[] body = Files.isRegularFile(path) ? Files.readAllBytes(path) : zip(folder);
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> all = Files.walk(folder)) {
            for (Path f : (Iterable<Path>) all.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(folder.relativize(f).toString()));
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** java stubs.portal.PortalServer [data file] [port] [token port] (defaults stubs/portal-data.json 8086 7777) */
    public static void main(String[] args) throws Exception {
        PortalServer server = new PortalServer(Paths.get(args.length > 0 ? args[0] : "stubs/portal-data.json"));
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8086);
        int tokenPort = server.start(args.length > 2 ? Integer.parseInt(args[2]) : 7777);
        System.out.println("portal stand-in on 127.0.0.1:" + port + " (services) and 127.0.0.1:" + tokenPort + " (oauth)");
    }
}
