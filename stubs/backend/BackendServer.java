/*
 * Stand-in for the app's server (the real one also commands other machines: the speakers and the
 * TV boxes). It is not to be had, so this is a small working replacement, kept plain: one HTTP
 * server on 127.0.0.1, state in memory, answering every path of NetUrl the app calls in the shapes
 * the app reads. Plain calls (TV/itf/*) reply {"code":20000,"data":...,"msg":"ok"} or another code
 * with the message the screens match; encoded calls (wxcm_tvspirit/*) take the form field "data"
 * encoded by the app's KeyUtils and reply KeyUtils-encoded {"done":...,"msg":...,"data":...}.
 * It also serves the pictures, pages and files its answers point at.
 */
package backend;

import com.brivoto.lxtvaudio.utils.KeyUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class BackendServer {
    private static final int OK = 20000;
    private static final int FAILED = 50000;
    private static final long SMS_CODE_LIFETIME = 5 * 60 * 1000;
    private static final int FIRST_FIRMWARE_VER = 2;
    private static final int OTA_POLLS = 2;
    private static final int APP_VERSION = 2;
    private static final int[] COLOURS = {0x2E86DE, 0xE67E22, 0x27AE60, 0x8E44AD, 0xC0392B};

    private final HttpServer server;
    private final String base;
    private final Random random = new SecureRandom();
    private final KeyUtils keyUtils = new KeyUtils();

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final JSONArray sections = new JSONArray();
    private final Map<String, String> pageTitles = new HashMap<>();

    private static class User {
        String name;
        String password;
        String nick = "";
        String devicecode;
        String token;
        String account = "";
        String sn = "";
        String fc = "";
        String pk = "";
        String sk = "";
    }

    private static class SmsCode {
        String code;
        long issued;
    }

    private static class Device {
        String fc;
        String pk;
        String sk;
        int ver = FIRST_FIRMWARE_VER;
        boolean online = true;
        List<String> keyCodes = new ArrayList<>();
        List<String> guideSteps = new ArrayList<>();
        JSONObject otaAck;
        int otaPollsLeft;
    }

    private BackendServer(int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + port() + "/";
        buildContent();
    }

    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer backend = start(port);
        System.out.println("backend on http://127.0.0.1:" + backend.port() + "/");
    }

    /** The key codes the TV remote sent for this speaker, oldest first. */
    public synchronized List<String> keyCodes(String sn) {
        Device device = devices.get(sn);
        return device == null ? Collections.<String>emptyList() : new ArrayList<>(device.keyCodes);
    }

    /** Switches the speaker off or on, as its own side does; a registered speaker is online. */
    public synchronized void setOnline(String sn, boolean online) {
        devices.get(sn).online = online;
    }

    /** The voice guide steps sent for this speaker, oldest first. */
    public synchronized List<String> guideSteps(String sn) {
        Device device = devices.get(sn);
        return device == null ? Collections.<String>emptyList() : new ArrayList<>(device.guideSteps);
    }

    /** The speaker's firmware version, 0 for a speaker never registered. */
    public synchronized int firmwareVer(String sn) {
        Device device = devices.get(sn);
        return device == null ? 0 : device.ver;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/TV/itf/")) {
                Map<String, String> params = params(exchange);
                String token = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject reply = plain(path.substring("/TV/itf/".length()), params, token);
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/wxcm_tvspirit/")) {
                Map<String, String> params = params(exchange);
                String reply = encoded(path.substring("/wxcm_tvspirit/".length()), params.get("data"));
                send(exchange, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else {
                file(exchange, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- plain calls ----

    private JSONObject plain(String name, Map<String, String> p, String token) throws Exception {
        switch (name) {
            case "newregister":
                return register(p);
            case "newlogin":
                return p.containsKey("code") ? loginByCode(p) : login(p);
            case "getSmsCode":
                return smsCode(p.get("phone"));
            case "judgeSmsCode": {
                String error = checkSmsCode(p.get("phone"), p.get("code"));
                return error != null ? fail(error) : ok(null);
            }
            case "gainNewToken":
                return gainToken(p);
            case "newlogout": {
                User user = users.get(p.get("username"));
                if (user == null) {
                    return fail("用户不存在");
                }
                user.token = null;
                return ok(null);
            }
            case "getCarouselAndContent":
                return ok(sections);
            case "checkAppVersion":
                return ok(new JSONObject()
                        .put("version", APP_VERSION)
                        .put("notes", "1. 新增电视遥控器\n2. 优化音箱配网流程")
                        .put("url", base + "app/update-" + APP_VERSION + ".apk"));
            case "getNewUserBinds":
            case "getNewUserInfo":
            case "editUserInfo":
            case "bindNewIptv":
            case "unboundNewIptv":
            case "bindNewSn":
            case "unboundNewSn":
            case "cancelNewUser":
                return authorized(name, p, token);
            default:
                return new JSONObject().put("code", 40400).put("data", JSONObject.NULL).put("msg", "接口不存在");
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String name = p.get("username");
        if (users.containsKey(name)) {
            return fail("该用户已注册");
        }
        User user = new User();
        user.name = name;
        user.password = value(p.get("pass"));
        user.nick = value(p.get("nick"));
        users.put(name, user);
        return signIn(user, p.get("devicecode"));
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        User user = users.get(p.get("username"));
        if (user == null) {
            return fail("该用户尚未注册");
        }
        if (!user.password.equals(p.get("pass"))) {
            return fail("密码错误");
        }
        return signIn(user, p.get("devicecode"));
    }

    private JSONObject loginByCode(Map<String, String> p) throws JSONException {
        String phone = p.get("phone");
        String error = checkSmsCode(phone, p.get("code"));
        if (error != null) {
            return fail(error);
        }
        User user = users.get(phone);
        if (user == null) {
            user = new User();
            user.name = phone;
            user.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            users.put(phone, user);
        }
        return signIn(user, p.get("devicecode"));
    }

    private JSONObject smsCode(String phone) throws JSONException {
        SmsCode sms = new SmsCode();
        sms.code = String.format("%06d", random.nextInt(1000000));
        sms.issued = System.currentTimeMillis();
        smsCodes.put(phone, sms);
        return ok(new JSONObject().put("code", sms.code));
    }

    /** Null when the code is the one issued for the phone and still valid, else the message. */
    private String checkSmsCode(String phone, String code) {
        SmsCode sms = smsCodes.get(phone);
        if (sms == null || !sms.code.equals(code)) {
            return "验证码错误";
        }
        if (System.currentTimeMillis() - sms.issued > SMS_CODE_LIFETIME) {
            return "验证码已失效";
        }
        return null;
    }

    private JSONObject gainToken(Map<String, String> p) throws JSONException {
        String name = value(p.get("username"));
        if (name.isEmpty()) {
            name = value(p.get("phone"));
        }
        User user = users.get(name);
        if (user == null) {
            return fail("用户不存在");
        }
        if (!user.password.equals(p.get("password"))) {
            return fail("密码错误");
        }
        if (!user.devicecode.equals(p.get("devicecode"))) {
            return fail("该账号已在其他设备登录");
        }
        return signIn(user, user.devicecode);
    }

    /** Remembers the device the user signs in from and issues a fresh token; older ones lapse. */
    private JSONObject signIn(User user, String devicecode) throws JSONException {
        user.devicecode = value(devicecode);
        user.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(user.token, user.name);
        return ok(new JSONObject().put("token", user.token).put("password", user.password));
    }

    /** The calls that send the user's token as the Authorization header. */
    private JSONObject authorized(String name, Map<String, String> p, String token) throws JSONException {
        String owner = token == null ? null : tokens.get(token);
        if (owner == null) {
            return fail("token已失效");
        }
        User user = users.get(owner);
        if (user == null) {
            return fail("用户不存在");
        }
        if (!token.equals(user.token)) {
            return fail("token已失效");
        }
        switch (name) {
            case "getNewUserBinds":
                return ok(new JSONObject().put("account", user.account).put("sn", user.sn)
                        .put("fc", user.fc).put("pk", user.pk).put("sk", user.sk));
            case "getNewUserInfo":
                return ok(new JSONObject().put("nick", user.nick));
            case "editUserInfo":
                user.nick = value(p.get("nick"));
                return ok(null);
            case "bindNewIptv":
                if (value(p.get("account")).trim().isEmpty()) {
                    return fail("二维码无效");
                }
                user.account = p.get("account").trim();
                return ok(null);
            case "unboundNewIptv":
                if (!user.account.equals(p.get("account"))) {
                    return fail("未绑定该IPTV账号");
                }
                user.account = "";
                clearSpeaker(user);
                return ok(null);
            case "bindNewSn":
                return bindSpeaker(user, p);
            case "unboundNewSn":
                if (user.sn.isEmpty() || !user.sn.equals(p.get("sn"))) {
                    return fail("未绑定该音箱");
                }
                clearSpeaker(user);
                return ok(null);
            case "cancelNewUser":
                users.remove(user.name);
                return ok(null);
            default:
                throw new IllegalArgumentException(name);
        }
    }

    private JSONObject bindSpeaker(User user, Map<String, String> p) throws JSONException {
        String sn = value(p.get("sn"));
        for (User other : users.values()) {
            if (!sn.isEmpty() && other.sn.equals(sn)) {
                return fail("请勿重复绑定");
            }
        }
        user.sn = sn;
        user.fc = value(p.get("fc"));
        user.pk = value(p.get("pk"));
        user.sk = value(p.get("sk"));
        return ok(null);
    }

    private void clearSpeaker(User user) {
        user.sn = "";
        user.fc = "";
        user.pk = "";
        user.sk = "";
    }

    private JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", OK).put("data", data == null ? JSONObject.NULL : data).put("msg", "ok");
    }

    private JSONObject fail(String msg) throws JSONException {
        return new JSONObject().put("code", FAILED).put("data", JSONObject.NULL).put("msg", msg);
    }

    // ---- encoded calls ----

    private String encoded(String name, String data) throws Exception {
        JSONObject request;
        try {
            request = new JSONObject(keyUtils.DecodeHttpData(data));
        } catch (Exception e) {
            return done("error", "数据解析失败", null);
        }
        String sn = request.optString("ak");
        Device device = devices.get(sn);
        if (device != null && !(device.fc.equals(request.optString("fc")) && device.pk.equals(request.optString("pk")))) {
            device = null;
        }
        if (name.equals("deviceReg")) {
            if (device == null) {
                device = new Device();
                devices.put(sn, device);
            }
            device.fc = request.optString("fc");
            device.pk = request.optString("pk");
            device.sk = request.optString("sk");
            return done("success", "设备注册成功", null);
        }
        if (device == null) {
            return done(name.equals("userGuide") ? "offline" : "error", "设备未注册", null);
        }
        switch (name) {
            case "getTVSpiritStatus": {
                JSONArray entries = new JSONArray();
                entries.put(new JSONObject().put("type", "status").put("body", new JSONObject().put("ver", device.ver)));
                entries.put(new JSONObject().put("type", device.online ? "online" : "offline"));
                if (device.otaAck != null) {
                    entries.put(device.otaAck);
                }
                return done("success", "ok", new JSONArray().put(entries));
            }
            case "userGuide":
                device.guideSteps.add(request.optString("step"));
                return done("success", "ok", null);
            case "epgControl":
                device.keyCodes.add(request.optString("keyCode"));
                return done("success", "ok", null);
            case "getOtaVersion": {
                int ver = device.ver + 1;
                JSONObject ota = new JSONObject()
                        .put("url", base + "firmware/" + device.pk + "_" + ver + ".bin")
                        .put("ver", ver)
                        .put("otaDesc", "固件版本 " + ver + "：提升语音识别准确率，修复已知问题");
                return done("success", "ok", new JSONArray().put(ota));
            }
            case "deviceOTA": {
                int ver = request.optInt("ver");
                int errcode = -2;
                if (ver > device.ver) {
                    device.ver = ver;
                    device.otaPollsLeft = OTA_POLLS;
                    errcode = 0;
                }
                device.otaAck = new JSONObject().put("type", "OTAACK")
                        .put("trannum", request.optString("trannum")).put("errcode", errcode);
                return done("success", "ok", null);
            }
            case "isDeviceInOta":
                if (device.otaPollsLeft > 0) {
                    device.otaPollsLeft--;
                    return done("yes", "设备升级中", null);
                }
                return done("no", "ok", null);
            default:
                return done("error", "接口不存在", null);
        }
    }

    private String done(String done, String msg, Object data) throws Exception {
        JSONObject reply = new JSONObject().put("done", done).put("msg", msg)
                .put("data", data == null ? JSONObject.NULL : data);
        return keyUtils.EncodeHttpDate(reply.toString());
    }

    // ---- home content and the files it points at ----

    private void buildContent() throws JSONException {
        JSONArray carousel = new JSONArray();
        String[] banners = {"智能音箱新品上市", "语音点播电视节目", "智能家居体验季"};
        for (int i = 0; i < banners.length; i++) {
            String page = "news/banner" + (i + 1) + ".html";
            pageTitles.put("/" + page, banners[i]);
            carousel.put(new JSONObject().put("link", base + page).put("pic", base + "img/banner" + (i + 1) + ".png"));
        }
        sections.put(new JSONObject().put("code", "carousel").put("name", "轮播").put("data", carousel));
        sections.put(section("news", "资讯", new String[][]{
                {"如何用语音切换频道", "news/voice-channel.html"},
                {"音箱固件升级说明", "news/firmware.html"}}));
        sections.put(section("guide", "使用指南", new String[][]{
                {"音箱配网步骤", "guide/wifi.html"},
                {"旧版遥控说明（已下线）", "missing/guide/old-remote.html"}}));
    }

    private JSONObject section(String code, String name, String[][] items) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < items.length; i++) {
            pageTitles.put("/" + items[i][1], items[i][0]);
            data.put(new JSONObject().put("title", items[i][0])
                    .put("pic", base + "img/" + code + (i + 1) + ".png")
                    .put("link", base + items[i][1]));
        }
        return new JSONObject().put("code", code).put("name", name).put("data", data);
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        if (path.startsWith("/missing/") || !(path.endsWith(".png") || path.endsWith(".html")
                || path.endsWith(".apk") || path.endsWith(".bin"))) {
            // Answered like an object store asked for an object it does not hold.
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><Key>" + path.substring(1) + "</Key></Error>";
            send(exchange, 404, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", png(COLOURS[Math.floorMod(path.hashCode(), COLOURS.length)]));
        } else if (path.endsWith(".html")) {
            String title = pageTitles.get(path);
            if (title == null) {
                title = path.substring(path.lastIndexOf('/') + 1, path.length() - ".html".length());
            }
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                    + "<body><h1>" + title + "</h1><p>" + title + "的详细内容。</p></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            String content = "file " + path + " from " + base;
            send(exchange, 200, "application/octet-stream", content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A picture of one colour, 16:9 like the banner. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- HTTP plumbing ----

    /** The query fields and, for a form POST, the body fields. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }
}
