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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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
        route("/api/setting/regionallist", this::regions);
        route("/api/setting/getListHospital", this::hospitals);
        route("/api/doctors/searchdoctorandhospital", this::searchDoctorsAndHospitals);
        route("/api/doctors/doctorlist", this::hospitalDoctors);
        route("/api/doctors/mydoctor", this::myDoctors);
        route("/api/doctors/bindreportservice", this::bindDoctor);
        route("/api/doctors/cancelreportservice", this::cancelDoctor);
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

    // Doctors: cities, their hospitals and doctors, and each account's doctors.
    private static final String[][] REGIONS = {{"110100", "北京"}, {"310100", "上海"}, {"440100", "广州"}};
    /** id, name, area_id. */
    private static final String[][] HOSPITALS = {
            {"1", "北京第一人民医院", "110100"}, {"2", "北京中医医院", "110100"},
            {"3", "上海第六人民医院", "310100"}, {"4", "广州市胸科医院", "440100"}};
    /** uid, name, grade, department, hospital id, introduction. */
    private static final String[][] DOCTORS = {
            {"2001", "张明", "主任医师", "心内科", "1", "擅长高血压、冠心病的诊治"},
            {"2002", "李华", "副主任医师", "呼吸科", "1", "擅长慢阻肺、哮喘的诊治"},
            {"2003", "王芳", "主治医师", "心内科", "2", ""},
            {"2004", "赵强", "主任医师", "睡眠医学科", "3", "擅长睡眠呼吸暂停的诊治"},
            {"2005", "陈静", "副主任医师", "呼吸科", "4", "擅长肺功能检查与肺结节随访"}};
    /** Each account's doctors by its uid: doctor uid → order id, in the order they were added. */
    private final Map<String, Map<String, String>> myDoctors = new ConcurrentHashMap<>();
    private int nextOrder = 1;

    /** Binds the doctor to the account as the app's "添加" does and returns the order id. */
    public synchronized String addMyDoctor(String mobile, String doctorUid) {
        String orderId = String.valueOf(nextOrder++);
        myDoctors.computeIfAbsent(accounts.get(mobile).uid, k -> new LinkedHashMap<>()).put(doctorUid, orderId);
        return orderId;
    }

    /** The uids of the account's doctors. */
    public List<String> myDoctorUids(String mobile) {
        return new ArrayList<>(myDoctors.getOrDefault(accounts.get(mobile).uid, new HashMap<>()).keySet());
    }

    private static String[] row(String[][] table, int column, String value) {
        for (String[] row : table) {
            if (row[column].equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** One page (start, limit) of the items; more is 1 when items are left after it, no data when empty. */
    private static JsonObject page(List<JsonObject> items, Map<String, String> params) {
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int end = Math.min(items.size(), start + Integer.parseInt(params.getOrDefault("limit", "20")));
        JsonObject reply = reply(200, "");
        reply.addProperty("more", end < items.size() ? 1 : 0);
        if (start < end) {
            JsonArray data = new JsonArray();
            items.subList(start, end).forEach(data::add);
            reply.add("data", data);
        }
        return reply;
    }

    private JsonObject hospital(String[] h) {
        JsonObject o = new JsonObject();
        o.addProperty("hospital_id", h[0]);
        o.addProperty("hospital_name", h[1]);
        return o;
    }

    /** The doctor as the account sees it: bound ones carry status "1" and their order id. */
    private JsonObject doctor(String[] d, Account account) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", d[0]);
        o.addProperty("doctor_uid", d[0]);
        o.addProperty("doctor_name", d[1]);
        o.addProperty("grade", d[2]);
        o.addProperty("department", d[3]);
        o.addProperty("specialityList", d[3]);
        o.addProperty("hospital_name", row(HOSPITALS, 0, d[4])[1]);
        o.addProperty("content", d[5]);
        String orderId = myDoctors.getOrDefault(account.uid, new HashMap<>()).get(d[0]);
        if (orderId != null) {
            o.addProperty("status", "1");
            o.addProperty("order_id", orderId);
        }
        return o;
    }

    private JsonObject regions(Map<String, String> params) {
        if (user(params) == null) {
            return reply(401, "请先登录");
        }
        List<JsonObject> items = new ArrayList<>();
        for (String[] r : REGIONS) {
            JsonObject o = new JsonObject();
            o.addProperty("area_id", r[0]);
            o.addProperty("name", r[1]);
            items.add(o);
        }
        return page(items, params);
    }

    private JsonObject hospitals(Map<String, String> params) {
        if (user(params) == null) {
            return reply(401, "请先登录");
        }
        List<JsonObject> items = new ArrayList<>();
        for (String[] h : HOSPITALS) {
            if (h[2].equals(params.get("area_id"))) {
                items.add(hospital(h));
            }
        }
        return page(items, params);
    }

    /** type 1 finds doctors, type 2 hospitals, whose name holds the keyword. */
    private JsonObject searchDoctorsAndHospitals(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        String keyword = params.getOrDefault("keyword", "");
        List<JsonObject> items = new ArrayList<>();
        if ("1".equals(params.get("type"))) {
            for (String[] d : DOCTORS) {
                if (d[1].contains(keyword)) {
                    items.add(doctor(d, account));
                }
            }
        } else if ("2".equals(params.get("type"))) {
            for (String[] h : HOSPITALS) {
                if (h[1].contains(keyword)) {
                    items.add(hospital(h));
                }
            }
        } else {
            return reply(400, "搜索类型错误");
        }
        return page(items, params);
    }

    /** The doctors of hospital_id whose name holds doctor_name. */
    private JsonObject hospitalDoctors(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        List<JsonObject> items = new ArrayList<>();
        for (String[] d : DOCTORS) {
            if (d[4].equals(params.get("hospital_id")) && d[1].contains(params.getOrDefault("doctor_name", ""))) {
                items.add(doctor(d, account));
            }
        }
        return page(items, params);
    }

    private JsonObject myDoctors(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        List<JsonObject> items = new ArrayList<>();
        for (String uid : myDoctors.getOrDefault(account.uid, new HashMap<>()).keySet()) {
            items.add(doctor(row(DOCTORS, 0, uid), account));
        }
        return page(items, params);
    }

    private JsonObject bindDoctor(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        String doctorUid = params.get("doctor_uid");
        if (row(DOCTORS, 0, String.valueOf(doctorUid)) == null) {
            return reply(404, "医生不存在");
        }
        if (myDoctorUids(account.mobile).contains(doctorUid)) {
            return reply(418, "已添加该医生");
        }
        addMyDoctor(account.mobile, doctorUid);
        return reply(200, "添加成功");
    }

    private JsonObject cancelDoctor(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        Map<String, String> mine = myDoctors.getOrDefault(account.uid, new HashMap<>());
        if (!mine.values().remove(String.valueOf(params.get("order_id")))) {
            return reply(404, "订单不存在");
        }
        return reply(200, "解绑成功");
    }
}
