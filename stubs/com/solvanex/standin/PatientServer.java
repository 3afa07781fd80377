/*
 * Stand-in for the app's server, written for this project (the real server can't be had here).
 * A small HTTP server on a loopback port, run in the same JVM as the app under Robolectric: it keeps
 * accounts and answers the app's requests in the envelope that com.solvanex.patient.data.Result
 * reads ({"code":..,"message":..,"data":..}), with HTTP 200 and a body code. BaseVolley is pointed
 * at it through the system property patient.server (see url()).
 */
package com.solvanex.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PatientServer {
    private final HttpServer http;
    private final Gson gson = new Gson();
    /** Accounts by user name (the mobile number). */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private int nextUid = 1000;
    /** Captcha text last drawn for each mobile, until it is checked. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** SMS code last sent to each mobile, until it is used. */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Random random = new Random();

    /** One patient account as the server keeps it. */
    public static class Account {
        final String uid;
        final String mobile;
        String password;
        String nickname;
        /** The token of the last login: requests carry it as oauth_token. */
        String token;

        Account(String uid, String mobile, String password, String nickname) {
            this.uid = uid;
            this.mobile = mobile;
            this.password = password;
            this.nickname = nickname;
        }
    }

    private PatientServer(HttpServer http) {
        this.http = http;
        route("/api/users/patientlogin", this::login);
        route("/api/users/verifyimage", this::verifyImage);
        route("/api/users/verifycode", this::verifyCode);
        route("/api/users/register", this::register);
        route("/api/users/forgetpassword", this::forgetPassword);
        route("/api/users/patientinfo", this::patientInfo);
        route("/api/users/savepatientinfo", this::savePatientInfo);
        route("/api/users/profile", this::updateProfile);
        route("/api/users/avatar", this::uploadAvatar);
        route("/api/users/healthfile", this::healthFile);
        route("/api/users/savehealthfile", this::saveHealthFile);
        route("/api/medicine/list", this::medicineList);
        route("/api/medicine/add", this::addMedicine);
        route("/api/medicine/edit", this::editMedicine);
        route("/api/medicine/delete", this::deleteMedicine);
        route("/api/medicine/labellist", this::labelList);
        route("/api/medicine/addlabel", this::addLabel);
        route("/api/medicine/editlabel", this::editLabel);
        route("/api/medicine/deletelabel", this::deleteLabel);
        http.createContext("/avatars/", this::avatarFile);
    }

    /** Starts a server on a free loopback port. */
    public static PatientServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        PatientServer server = new PatientServer(http);
        http.start();
        return server;
    }

    /** The base URL, the value for the system property patient.server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an account, as the register endpoint does. */
    public synchronized Account addAccount(String mobile, String password, String nickname) {
        Account account = new Account(String.valueOf(nextUid++), mobile, password, nickname);
        accounts.put(mobile, account);
        return account;
    }

    /** The text of the captcha last drawn for the mobile (what the user reads off the picture), or null. */
    public String captchaFor(String mobile) {
        return captchas.get(mobile);
    }

    /** The SMS code last sent to the mobile and not used yet, or null: there is no SMS here. */
    public String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The account whose last login gave the request's oauth_token, or null. */
    Account user(Map<String, String> params) {
        String token = params.get("oauth_token");
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.token)) {
                return account;
            }
        }
        return null;
    }

    private interface Endpoint {
        JsonObject handle(Map<String, String> params);
    }

    private void route(String path, Endpoint endpoint) {
        http.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = new HashMap<>();
                parse(exchange.getRequestURI().getRawQuery(), params);
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
                byte[] body = gson.toJson(endpoint.handle(params)).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static JsonObject reply(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    private JsonObject login(Map<String, String> params) {
        Account account = accounts.get(String.valueOf(params.get("username")));
        if (account == null) {
            return reply(411, "用户不存在");
        }
        if (!account.password.equals(params.get("password"))) {
            return reply(412, "用户名或密码不正确");
        }
        String token = UUID.randomUUID().toString();
        account.token = token;
        JsonObject user = new JsonObject();
        user.addProperty("uid", account.uid);
        user.addProperty("patient_uid", account.uid);
        user.addProperty("oauth_token", token);
        user.addProperty("oauth_token_secret", UUID.randomUUID().toString());
        user.addProperty("type", 1);
        user.addProperty("mobile", account.mobile);
        user.addProperty("nickname", account.nickname);
        user.addProperty("name", account.nickname);
        JsonObject realInfo = new JsonObject();
        realInfo.addProperty("mobile", account.mobile);
        realInfo.addProperty("name", account.nickname);
        user.add("real_info", realInfo);
        JsonObject reply = reply(200, "登录成功");
        reply.add("data", user);
        return reply;
    }

    /** Draws a new captcha for the mobile; data is the picture as a PNG data URI. */
    private JsonObject verifyImage(Map<String, String> params) {
        String text = randomText("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
        captchas.put(String.valueOf(params.get("mobile")), text);
        BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(text, 14, 32);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return reply(400, "验证码生成失败");
        }
        JsonObject reply = reply(200, "");
        reply.addProperty("data", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        return reply;
    }

    /** Checks the captcha (once) and "sends" a 6-digit SMS code: type 0 registers, 1 resets a password. */
    private JsonObject verifyCode(Map<String, String> params) {
        String mobile = String.valueOf(params.get("mobile"));
        String captcha = captchas.remove(mobile);
        if (captcha == null || !captcha.equalsIgnoreCase(params.get("sign"))) {
            return reply(415, "图形验证码错误");
        }
        boolean exists = accounts.containsKey(mobile);
        if ("0".equals(params.get("type")) && exists) {
            return reply(410, "用户已存在");
        }
        if ("1".equals(params.get("type")) && !exists) {
            return reply(411, "用户不存在");
        }
        smsCodes.put(mobile, randomText("0123456789", 6));
        JsonObject data = new JsonObject();
        data.addProperty("valid", "120");
        JsonObject reply = reply(200, "验证码已发送");
        reply.add("data", data);
        return reply;
    }

    private JsonObject register(Map<String, String> params) {
        String mobile = String.valueOf(params.get("mobile"));
        if (!useSmsCode(mobile, params.get("verifycode"))) {
            return reply(415, "验证码无效");
        }
        synchronized (this) {
            if (accounts.containsKey(mobile)) {
                return reply(410, "用户已存在");
            }
            Account account = addAccount(mobile, params.get("password"), mobile);
            JsonObject user = new JsonObject();
            user.addProperty("uid", account.uid);
            user.addProperty("mobile", account.mobile);
            JsonObject reply = reply(200, "注册成功");
            reply.add("data", user);
            return reply;
        }
    }

    private JsonObject forgetPassword(Map<String, String> params) {
        String mobile = String.valueOf(params.get("mobile"));
        Account account = accounts.get(mobile);
        if (account == null) {
            return reply(411, "用户不存在");
        }
        if (!useSmsCode(mobile, params.get("verifycode"))) {
            return reply(415, "验证码无效");
        }
        account.password = params.get("password");
        return reply(200, "密码已重置");
    }

    /** True when code is the SMS code sent to the mobile; a matching code is used up. */
    private boolean useSmsCode(String mobile, String code) {
        return code != null && smsCodes.remove(mobile, code);
    }

    private String randomText(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    // "Me" tab: each account's profile, avatar, health file, medicines and medicine tags.
    private static final String[] PROFILE_FIELDS = {"realname", "sex", "birthday", "country", "height", "weight", "bmi",
            "waist", "calibration_mpr", "is_smoke", "smoke_count", "smoke_year"};
    /** The health file's option groups (type, name, items): the same for every account. */
    private static final String[][] HEALTH_OPTIONS = {
            {"1", "睡眠情况", "打鼾", "夜间憋醒", "白天嗜睡", "失眠"},
            {"2", "伴随疾病", "高血压", "糖尿病", "冠心病", "脑卒中"},
            {"3", "其他情况", "饮酒", "高盐饮食", "缺乏运动"}};
    /** Tags that every account has (type 1); an account's own tags are type 2. */
    private static final String[] COMMON_TAGS = {"降压药", "降糖药", "其他"};
    private final Map<String, JsonObject> profiles = new ConcurrentHashMap<>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> healthFiles = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> medicines = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> tags = new ConcurrentHashMap<>();
    private int nextMedicineId = 1;
    private int nextTagId = COMMON_TAGS.length + 1;

    private static JsonObject reply(String message, JsonElement data) {
        JsonObject reply = reply(200, message);
        reply.add("data", data);
        return reply;
    }

    private JsonObject profile(Account account) {
        return profiles.computeIfAbsent(account.uid, uid -> {
            JsonObject profile = new JsonObject();
            profile.addProperty("patient_uid", uid);
            profile.addProperty("mobile", account.mobile);
            profile.addProperty("realname", account.nickname);
            profile.addProperty("sex", 1);
            return profile;
        });
    }

    /** The saved avatar picture of the account, or null. */
    public byte[] avatarOf(String mobile) {
        return avatars.get(accounts.get(mobile).uid);
    }

    private JsonObject patientInfo(Map<String, String> params) {
        Account account = user(params);
        return account == null ? reply(401, "请重新登录") : reply("", profile(account));
    }

    private JsonObject savePatientInfo(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        JsonObject profile = profile(account);
        for (String field : PROFILE_FIELDS) {
            if (params.containsKey(field)) {
                profile.addProperty(field, params.get(field));
            }
        }
        return reply(200, "保存成功");
    }

    /** Saves the fields that the data form sends; sex comes as 0 (man) or 1 (woman) here. */
    private JsonObject updateProfile(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        JsonObject profile = profile(account);
        account.nickname = params.get("nickname");
        profile.addProperty("realname", account.nickname);
        profile.addProperty("sex", "1".equals(params.get("sex")) ? 2 : 1);
        profile.addProperty("birthday", params.get("birthday"));
        profile.addProperty("height", params.get("height"));
        profile.addProperty("weight", params.get("weight"));
        JsonObject user = new JsonObject();
        user.addProperty("nickname", account.nickname);
        user.addProperty("sex", params.get("sex"));
        user.addProperty("birthday", params.get("birthday"));
        user.addProperty("height", params.get("height"));
        user.addProperty("weight", params.get("weight"));
        return reply("保存成功", user);
    }

    private JsonObject uploadAvatar(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        byte[] picture;
        try {
            picture = Base64.getDecoder().decode(String.valueOf(params.get("avatar")));
        } catch (IllegalArgumentException e) {
            picture = new byte[0];
        }
        if (picture.length == 0) {
            return reply(400, "图片无效");
        }
        avatars.put(account.uid, picture);
        String url = "/avatars/" + account.uid + "-" + Integer.toHexString(Arrays.hashCode(picture)) + ".jpg";
        profile(account).addProperty("avatar", url);
        JsonObject user = new JsonObject();
        user.addProperty("avatar", url);
        return reply("上传成功", user);
    }

    private void avatarFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/avatars/".length());
        byte[] picture = avatars.get(name.contains("-") ? name.substring(0, name.indexOf('-')) : name);
        exchange.sendResponseHeaders(picture == null ? 404 : 200, picture == null ? -1 : picture.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (picture != null) {
                out.write(picture);
            }
        }
    }

    private JsonObject healthFile(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        JsonObject file = healthFiles.getOrDefault(account.uid, new JsonObject());
        Set<String> chosen = new HashSet<>();
        if (file.has("option")) {
            for (JsonElement id : gson.fromJson(file.get("option").getAsString(), JsonArray.class)) {
                chosen.add(id.getAsString());
            }
        }
        JsonObject options = new JsonObject();
        int id = 1;
        for (String[] group : HEALTH_OPTIONS) {
            JsonArray items = new JsonArray();
            for (int i = 2; i < group.length; i++, id++) {
                JsonObject item = new JsonObject();
                item.addProperty("id", String.valueOf(id));
                item.addProperty("name", group[i]);
                item.addProperty("isselect", chosen.contains(String.valueOf(id)) ? "1" : "0");
                items.add(item);
            }
            JsonObject option = new JsonObject();
            option.addProperty("type", group[0]);
            option.addProperty("type_name", group[1]);
            option.add("item", items);
            options.add(group[0], option);
        }
        JsonObject other = new JsonObject();
        other.addProperty("uid", account.uid);
        for (String field : new String[]{"bloodpressure_data", "bloodsugar_data", "bloodfat_data"}) {
            other.addProperty(field, file.has(field) ? file.get(field).getAsString() : "");
        }
        JsonObject data = new JsonObject();
        data.add("medicine", gson.toJsonTree(medicinesOf(account, "1")));
        data.add("option", options);
        data.add("other", other);
        return reply("", data);
    }

    private JsonObject saveHealthFile(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        JsonObject file = new JsonObject();
        for (String field : new String[]{"option", "bloodsugar_data", "bloodpressure_data", "bloodfat_data"}) {
            file.addProperty(field, params.getOrDefault(field, ""));
        }
        healthFiles.put(account.uid, file);
        return reply(200, "保存成功");
    }

    /** The account's medicines, all of them for an empty type, else those of the tag with that id. */
    private synchronized List<JsonObject> medicinesOf(Account account, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject medicine : medicines.computeIfAbsent(account.uid, uid -> new ArrayList<>())) {
            if (type == null || type.isEmpty() || type.equals(medicine.get("label_id").getAsString())) {
                list.add(medicine);
            }
        }
        return list;
    }

    private JsonObject medicineList(Map<String, String> params) {
        Account account = user(params);
        return account == null ? reply(401, "请重新登录") : reply("", gson.toJsonTree(medicinesOf(account, params.get("type"))));
    }

    /** Adds one row for each dose time of the take array. */
    private synchronized JsonObject addMedicine(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        String name = params.get("medicine_name");
        JsonArray take = gson.fromJson(params.getOrDefault("take", "[]"), JsonArray.class);
        if (name == null || name.trim().isEmpty() || take == null || take.size() == 0 || findTag(account, params.get("label_id")) == null) {
            return reply(400, "用药信息不完整");
        }
        JsonArray added = new JsonArray();
        for (JsonElement dose : take) {
            JsonObject medicine = new JsonObject();
            medicine.addProperty("id", String.valueOf(nextMedicineId++));
            medicine.addProperty("uid", account.uid);
            medicine.addProperty("label_id", params.get("label_id"));
            medicine.addProperty("medicine_name", name);
            medicine.addProperty("take_time", dose.getAsJsonObject().get("take_time").getAsString());
            medicine.addProperty("take_dosage", dose.getAsJsonObject().get("take_dosage").getAsString());
            medicine.addProperty("unit", dose.getAsJsonObject().get("unit").getAsString());
            medicines.get(account.uid).add(medicine);
            added.add(medicine);
        }
        return reply("添加成功", added);
    }

    private synchronized JsonObject editMedicine(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        for (JsonObject medicine : medicinesOf(account, "")) {
            if (medicine.get("id").getAsString().equals(params.get("id"))) {
                for (String field : new String[]{"medicine_name", "take_time", "take_dosage", "label_id", "unit"}) {
                    medicine.addProperty(field, params.get(field));
                }
                return reply(200, "修改成功");
            }
        }
        return reply(404, "药品不存在");
    }

    private synchronized JsonObject deleteMedicine(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        boolean removed = medicines.getOrDefault(account.uid, new ArrayList<>())
                .removeIf(medicine -> medicine.get("id").getAsString().equals(params.get("id")));
        return removed ? reply(200, "删除成功") : reply(404, "药品不存在");
    }

    private synchronized List<JsonObject> tagsOf(Account account) {
        return tags.computeIfAbsent(account.uid, uid -> {
            List<JsonObject> list = new ArrayList<>();
            for (int i = 0; i < COMMON_TAGS.length; i++) {
                list.add(tag(String.valueOf(i + 1), uid, COMMON_TAGS[i], "1"));
            }
            return list;
        });
    }

    private static JsonObject tag(String id, String uid, String name, String type) {
        JsonObject tag = new JsonObject();
        tag.addProperty("id", id);
        tag.addProperty("uid", uid);
        tag.addProperty("name", name);
        tag.addProperty("type", type);
        return tag;
    }

    private JsonObject findTag(Account account, String id) {
        for (JsonObject tag : tagsOf(account)) {
            if (tag.get("id").getAsString().equals(id)) {
                return tag;
            }
        }
        return null;
    }

    private JsonObject labelList(Map<String, String> params) {
        Account account = user(params);
        return account == null ? reply(401, "请重新登录") : reply("", gson.toJsonTree(tagsOf(account)));
    }

    private synchronized JsonObject addLabel(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        String name = params.get("name");
        if (name == null || name.trim().isEmpty()) {
            return reply(400, "标签名称不能为空");
        }
        JsonObject tag = tag(String.valueOf(nextTagId++), account.uid, name, "2");
        tagsOf(account).add(tag);
        return reply("添加成功", tag);
    }

    /** Renames one of the account's own (type 2) tags. */
    private synchronized JsonObject editLabel(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        JsonObject tag = findTag(account, params.get("id"));
        if (tag == null || !"2".equals(tag.get("type").getAsString())) {
            return reply(404, "标签不存在");
        }
        tag.addProperty("name", params.get("name"));
        return reply(200, "修改成功");
    }

    private synchronized JsonObject deleteLabel(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请重新登录");
        }
        JsonObject tag = findTag(account, params.get("id"));
        if (tag == null || !"2".equals(tag.get("type").getAsString())) {
            return reply(404, "标签不存在");
        }
        tagsOf(account).remove(tag);
        return reply(200, "删除成功");
    }
}
