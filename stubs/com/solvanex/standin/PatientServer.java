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
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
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
        route("/api/order/devlist", this::cashDevList);
        route("/api/order/deviceequ", this::cashDeviceEqu);
        route("/api/order/adddevice", this::cashAddDevice);
        route("/api/order/genorder", this::cashGenOrder);
        route("/api/order/patplist", this::cashOrderList);
        route("/api/order/orderdetail", this::cashOrderDetail);
        route("/api/order/orderaction", this::cashOrderAction);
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

    // Deposit and payment: the devices on offer, each user's orders, refunds.
    /** Device types on offer by id: name and deposit (rentalprice). */
    private final Map<String, String[]> cashTypes = new LinkedHashMap<>();
    /** Devices in stock by serial: {device_id, device_type_id}. */
    private final Map<String, String[]> cashDevices = new LinkedHashMap<>();
    /** Each account's orders by uid, oldest first. */
    private final Map<String, List<Order>> cashOrders = new HashMap<>();
    private int nextOrderId = 1;
    /** Key of the pay parameters' signature. */
    private final String cashPayKey = UUID.randomUUID().toString();

    /** One deposit order of one user for one device. */
    public static class Order {
        public final String id, code, deviceId, deviceSn, typeId, rentalprice, payName, ctime;
        /** "0" unpaid, "2" paid. */
        public String payStatus = "0";
        /** "0" none, "1" refund asked for. */
        public String backStatus = "0";
        public String paytime, sqctime, backOrderCode;

        Order(String id, String code, String deviceId, String deviceSn, String typeId, String rentalprice, String payName, String ctime) {
            this.id = id;
            this.code = code;
            this.deviceId = deviceId;
            this.deviceSn = deviceSn;
            this.typeId = typeId;
            this.rentalprice = rentalprice;
            this.payName = payName;
            this.ctime = ctime;
        }
    }

    /** Puts a device with this serial in stock, of a type on offer (added if new) at the type's deposit. */
    public synchronized void stockDevice(String sn, String typeId, String typeName, String rentalprice) {
        cashTypes.putIfAbsent(typeId, new String[]{typeName, rentalprice});
        cashDevices.put(sn, new String[]{String.valueOf(cashDevices.size() + 1), typeId});
    }

    /** The orders of the account with this mobile, oldest first. */
    public synchronized List<Order> ordersOf(String mobile) {
        return new ArrayList<>(cashOrders.getOrDefault(accounts.get(mobile).uid, new ArrayList<>()));
    }

    /** Marks an order paid, as the payment's notice would: there is no WeChat Pay here. */
    public synchronized void payOrder(String orderId) {
        for (List<Order> orders : cashOrders.values()) {
            for (Order order : orders) {
                if (order.id.equals(orderId)) {
                    order.payStatus = "2";
                    order.paytime = now();
                }
            }
        }
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static JsonObject reply(JsonElement data) {
        JsonObject reply = reply(200, "");
        reply.add("data", data);
        return reply;
    }

    private Order cashOrder(Account account, String orderId) {
        for (Order order : cashOrders.getOrDefault(account.uid, new ArrayList<>())) {
            if (order.id.equals(orderId)) {
                return order;
            }
        }
        return null;
    }

    private JsonObject cashOrderJson(Order order) {
        JsonObject json = new JsonObject();
        json.addProperty("order_id", order.id);
        json.addProperty("order_code", order.code);
        json.addProperty("device_id", order.deviceId);
        json.addProperty("device_sn", order.deviceSn);
        json.addProperty("device_type_id", order.typeId);
        json.addProperty("device_type_name", cashTypes.get(order.typeId)[0]);
        json.addProperty("rentalprice", order.rentalprice);
        json.addProperty("pay_name", order.payName);
        json.addProperty("pay_status", order.payStatus);
        json.addProperty("back_status", order.backStatus);
        json.addProperty("ctime", order.ctime);
        json.addProperty("paytime", order.paytime);
        json.addProperty("sqctime", order.sqctime);
        json.addProperty("back_order_code", order.backOrderCode);
        return json;
    }

    private synchronized JsonObject cashDevList(Map<String, String> params) {
        if (user(params) == null) {
            return reply(401, "请先登录");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String[]> type : cashTypes.entrySet()) {
            JsonObject json = new JsonObject();
            json.addProperty("device_type_id", type.getKey());
            json.addProperty("device_type_name", type.getValue()[0]);
            list.add(json);
        }
        return reply(list);
    }

    /** The user's paid deposits that are not being refunded: how many, and their sum. */
    private synchronized JsonObject cashDeviceEqu(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        int count = 0;
        BigDecimal amount = BigDecimal.ZERO;
        for (Order order : cashOrders.getOrDefault(account.uid, new ArrayList<>())) {
            if ("2".equals(order.payStatus) && "0".equals(order.backStatus)) {
                count++;
                amount = amount.add(new BigDecimal(order.rentalprice));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", String.valueOf(count));
        data.addProperty("allamount", amount.toPlainString());
        return reply(data);
    }

    /** The scanned device and its deposit; a code that is no device in stock is refused. */
    private synchronized JsonObject cashAddDevice(Map<String, String> params) {
        if (user(params) == null) {
            return reply(401, "请先登录");
        }
        String sn = params.get("device_sn");
        String[] device = sn == null ? null : cashDevices.get(sn);
        if (device == null) {
            return reply(404, "设备不存在");
        }
        String[] type = cashTypes.get(device[1]);
        JsonObject data = new JsonObject();
        data.addProperty("device_id", device[0]);
        data.addProperty("device_sn", sn);
        data.addProperty("device_type_id", device[1]);
        data.addProperty("device_type_name", type[0]);
        data.addProperty("rentalprice", type[1]);
        return reply(data);
    }

    /** Makes an unpaid order for a device in stock at its type's deposit, and the parameters to pay it. */
    private synchronized JsonObject cashGenOrder(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        String sn = params.get("device_sn");
        String[] device = sn == null ? null : cashDevices.get(sn);
        if (device == null || !device[0].equals(params.get("device_id"))) {
            return reply(404, "设备不存在");
        }
        String ctime = now();
        String id = String.valueOf(nextOrderId++);
        Order order = new Order(id, "YJ" + ctime + id, device[0], sn, device[1], cashTypes.get(device[1])[1],
                params.get("pay_name"), ctime);
        cashOrders.computeIfAbsent(account.uid, k -> new ArrayList<>()).add(order);
        Map<String, String> pay = new TreeMap<>();
        pay.put("prepayid", "wx" + ctime + id);
        pay.put("noncestr", randomText("0123456789abcdef", 32));
        pay.put("timestamp", ctime);
        pay.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        JsonObject data = new JsonObject();
        for (Map.Entry<String, String> field : pay.entrySet()) {
            signed.append(field.getKey()).append('=').append(field.getValue()).append('&');
            data.addProperty(field.getKey(), field.getValue());
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((signed + "key=" + cashPayKey).getBytes(StandardCharsets.UTF_8));
            data.addProperty("sign", String.format("%032X", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            return reply(400, "签名失败");
        }
        return reply(data);
    }

    /** The user's orders, newest first: type "0" all, "1" paid, "2" unpaid; page from 0. */
    private synchronized JsonObject cashOrderList(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        String type = params.get("type");
        List<Order> matching = new ArrayList<>();
        for (Order order : cashOrders.getOrDefault(account.uid, new ArrayList<>())) {
            boolean paid = "2".equals(order.payStatus);
            if ("0".equals(type) || ("1".equals(type) && paid) || ("2".equals(type) && !paid)) {
                matching.add(0, order);
            }
        }
        int limit = Integer.parseInt(params.get("limit"));
        int from = Math.min(matching.size(), Integer.parseInt(params.get("page")) * limit);
        JsonArray plist = new JsonArray();
        for (Order order : matching.subList(from, Math.min(matching.size(), from + limit))) {
            plist.add(cashOrderJson(order));
        }
        JsonObject data = new JsonObject();
        data.add("plist", plist);
        data.addProperty("count", String.valueOf(matching.size()));
        return reply(data);
    }

    private synchronized JsonObject cashOrderDetail(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        Order order = cashOrder(account, params.get("order_id"));
        if (order == null || !order.code.equals(params.get("order_code"))) {
            return reply(404, "订单不存在");
        }
        JsonArray progress = new JsonArray();
        if (order.sqctime != null) {
            JsonObject step = new JsonObject();
            step.addProperty("order_id", order.id);
            step.addProperty("back_order_id", order.backOrderCode);
            step.addProperty("status", order.backStatus);
            step.addProperty("ctime", order.sqctime);
            progress.add(step);
        }
        JsonObject data = new JsonObject();
        data.add("detail", cashOrderJson(order));
        data.add("progress_list", progress);
        return reply(data);
    }

    /** type "apply": asks for the refund of a paid order's deposit, once. */
    private synchronized JsonObject cashOrderAction(Map<String, String> params) {
        Account account = user(params);
        if (account == null) {
            return reply(401, "请先登录");
        }
        Order order = cashOrder(account, params.get("order_id"));
        if (order == null || !"apply".equals(params.get("type"))) {
            return reply(404, "订单不存在");
        }
        if (!"2".equals(order.payStatus)) {
            return reply(400, "订单未付款");
        }
        if (!"0".equals(order.backStatus)) {
            return reply(400, "已申请退款");
        }
        order.backStatus = "1";
        order.sqctime = now();
        order.backOrderCode = "TK" + order.code;
        return reply(new JsonObject());
    }
}
