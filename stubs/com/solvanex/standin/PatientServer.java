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
import java.util.Base64;
import java.util.HashMap;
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
        route("/api/info/list", this::infoList);
        route("/api/ad/list", this::adList);
        http.createContext("/news/", this::newsFile);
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

    // news: health news and banners, with their pages and pictures

    /** The news items, newest first: id, title, body. */
    private final String[][] news = {
            {"12", "冬季如何预防心脑血管疾病", "天气转冷时血管收缩，血压容易升高。注意保暖，清淡饮食，按时服药，定期测量血压。"},
            {"11", "睡眠时打鼾可能是低氧的信号", "睡眠中反复憋醒、白天困倦，可能与睡眠呼吸暂停有关，可佩戴血氧仪做夜间监测。"},
            {"10", "正确测量血压的五个要点", "测量前静坐五分钟，袖带与心脏同高，不说话不活动，连测两次取平均值。"},
            {"9", "血氧饱和度多少算正常", "健康成人静息时血氧饱和度一般在95%以上，持续低于90%应及时就医。"},
            {"8", "慢阻肺患者的日常呼吸训练", "缩唇呼吸和腹式呼吸每天练习两到三次，每次十分钟，可改善通气。"},
            {"7", "心电贴的佩戴与注意事项", "佩戴前清洁皮肤，避免贴在骨骼突出处，佩戴期间避免剧烈出汗和洗澡。"},
            {"6", "高血压患者的饮食建议", "每日食盐不超过5克，多吃蔬菜水果，少吃腌制食品，限制饮酒。"},
            {"5", "肺功能检查前要做哪些准备", "检查前两小时不吸烟，不做剧烈运动，穿宽松衣服，按医生要求停用部分药物。"},
            {"4", "老年人如何科学运动", "以散步、太极等中低强度运动为主，每周五次，每次三十分钟，量力而行。"},
            {"3", "家用血压计怎么选", "优先选择经过验证的上臂式电子血压计，袖带大小要与臂围相符。"},
            {"2", "夜间心率偏快的常见原因", "发热、贫血、甲状腺功能亢进和焦虑都可能引起心率增快，需结合症状判断。"},
            {"1", "戒烟对肺功能的好处", "戒烟后咳嗽咳痰逐渐减少，肺功能下降速度减慢，任何年龄戒烟都有益处。"},
    };
    /** The banners: id of the news item each one links to, and its caption. */
    private final String[][] banners = {
            {"12", "冬季心脑血管健康"},
            {"9", "认识血氧饱和度"},
    };
    /** Seconds since 1970 of the newest item; each older item is a day earlier. */
    private static final long NEWEST_TIME = 1764460800L;

    /** One page of news: limit items from the start index; more is 1 while items remain after it. */
    private JsonObject infoList(Map<String, String> params) {
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int end = Math.min(news.length, start + Integer.parseInt(params.getOrDefault("limit", "10")));
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject item = new JsonObject();
            item.addProperty("id", Integer.parseInt(news[i][0]));
            item.addProperty("title", news[i][1]);
            item.addProperty("content", news[i][2]);
            item.addProperty("publish_time", NEWEST_TIME - i * 86400L);
            item.addProperty("url", url() + "/news/" + news[i][0] + ".html");
            item.add("pictures", pictures("n" + news[i][0]));
            page.add(item);
        }
        JsonObject reply = reply(200, "");
        reply.addProperty("more", end < news.length ? 1 : 0);
        reply.add("data", page);
        return reply;
    }

    private JsonObject adList(Map<String, String> params) {
        JsonArray ads = new JsonArray();
        for (int i = 0; i < banners.length; i++) {
            JsonObject ad = new JsonObject();
            ad.addProperty("id", i + 1);
            ad.addProperty("title", banners[i][1]);
            ad.addProperty("url", url() + "/news/" + banners[i][0] + ".html");
            ad.add("pictures", pictures("a" + (i + 1)));
            ads.add(ad);
        }
        JsonObject reply = reply(200, "");
        reply.add("data", ads);
        return reply;
    }

    private JsonObject pictures(String name) {
        JsonObject pictures = new JsonObject();
        pictures.addProperty("small", url() + "/news/pic/" + name + ".png");
        pictures.addProperty("medium", url() + "/news/pic/" + name + ".png");
        pictures.addProperty("big", url() + "/news/pic/" + name + ".png");
        return pictures;
    }

    /** /news/{id}.html is an article's page (its title and body); /news/pic/{name}.png is a picture drawn with its name. */
    private void newsFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/news/".length());
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (name.startsWith("pic/") && name.endsWith(".png")) {
            String label = name.substring(4, name.length() - 4);
            BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(label.startsWith("a") ? new Color(0x2E7D9A) : new Color(0x6A9A3C));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
            g.drawString(label, 24, 100);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
            type = "image/png";
        }
        for (String[] item : news) {
            if (name.equals(item[0] + ".html")) {
                body = ("<html><head><meta charset=\"utf-8\"><title>" + item[1] + "</title></head><body><h1>"
                        + item[1] + "</h1><p>" + item[2] + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
