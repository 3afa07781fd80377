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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonArray;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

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
        route("/api/users/myyuyue", params -> bookings(params, appointments, false));
        route("/api/users/mytuwen", params -> bookings(params, consultations, true));
        route("/api/ascvd/submit", this::ascvdSubmit);
        route("/api/ascvd/result", this::ascvdResult);
        route("/api/ascvd/history", this::ascvdHistory);
        route("/api/ascvd/detail", this::ascvdDetail);
        route("/api/order/devlist", this::cashDevList);
        route("/api/order/deviceequ", this::cashDeviceEqu);
        route("/api/order/adddevice", this::cashAddDevice);
        route("/api/order/genorder", this::cashGenOrder);
        route("/api/order/patplist", this::cashOrderList);
        route("/api/order/orderdetail", this::cashOrderDetail);
        route("/api/order/orderaction", this::cashOrderAction);
        route("/api/info/list", this::infoList);
        route("/api/ad/list", this::adList);
        http.createContext("/news/", this::newsFile);
        route("/api/setting/regionallist", this::regions);
        route("/api/setting/getListHospital", this::hospitals);
        route("/api/doctors/searchdoctorandhospital", this::searchDoctorsAndHospitals);
        route("/api/doctors/doctorlist", this::hospitalDoctors);
        route("/api/doctors/mydoctor", this::myDoctors);
        route("/api/doctors/bindreportservice", this::bindDoctor);
        route("/api/doctors/cancelreportservice", this::cancelDoctor);
        route("/api/doctors/doctortuwen", this::doctorTuwen);
        route("/api/doctors/tuwensubscribe", this::tuwenSubscribe);
        route("/api/doctors/doctorsubscribe", this::doctorSubscribe);
        route("/api/device/newuploaddata", this::upload);
        route("/api/device/newuploadnewdata", this::upload);
        route("/api/report/bootpage", this::bootPage);
        route("/api/report/bpwbootpage", this::bpwBootPage);
        route("/api/report/bpwtrend", params -> trend(params, 23));
        route("/api/report/cms50strend", params -> trend(params, 24));
        http.createContext("/api/report/pdf", exchange -> sendPdf(exchange, reportPdf(exchange)));
        http.createContext("/adult_2020.pdf", exchange -> sendPdf(exchange, explanationPdf(false)));
        http.createContext("/children_2020.pdf", exchange -> sendPdf(exchange, explanationPdf(true)));
        route("/api/family/list", this::familyList);
        route("/api/family/add", this::familyAdd);
        route("/api/family/unbind", this::familyUnbind);
        route("/api/family/editname", this::familyEditName);
        route("/api/device/ftpdata", this::ftpData);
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
        route("/api/service/patientinfo", this::serviceInfo);
        route("/api/service/editpatientinfo", this::editServiceInfo);
        route("/api/service/historylist", this::serviceHistoryList);
        route("/api/service/historydetail", this::serviceHistoryDetail);
        route("/api/service/reportstat", this::serviceReportStat);
        route("/api/service/odi", this::serviceOdi);
        route("/api/device/devicestatus", this::deviceStatus);
        http.createContext("/avatars/", this::avatarFile);
        route("/api/users/editpassword", this::editPassword);
        route("/api/setting/feedback", this::feedback);
        route("/api/setting/version", this::version);
        http.createContext("/apk/", this::apkFile);
        route("/api/report/calendar", this::calendar);
        route("/api/report/list", this::dayReports);
        route("/api/users/getprofile", this::getProfile);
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
        if (ftp != null) {
            ftp.stop();
        }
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

    /** The account of the request's token; without one, the request is answered 401 with message. */
    private Account signedIn(Map<String, String> params, String message) {
        Account account = user(params);
        if (account == null) {
            throw new SignedOut(reply(401, message));
        }
        return account;
    }

    /** Ends an endpoint with the reply to a request of no signed-in account. */
    private static class SignedOut extends RuntimeException {
        final JsonObject reply;

        SignedOut(JsonObject reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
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
                JsonObject reply;
                try {
                    reply = endpoint.handle(params);
                } catch (SignedOut out) {
                    reply = out.reply;
                }
                byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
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
        user.add("ftpconfig", ftpConfig(account));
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

    // Appointments and consultations (yuyue)
    /** Each account's clinic appointments and text consultations, by uid, in the order added. */
    private final Map<String, List<JsonObject>> appointments = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> consultations = new ConcurrentHashMap<>();
    private int nextCid = 1;

    /** Books a clinic visit for the account of the mobile (no screen books one). */
    public JsonObject addAppointment(String mobile, long startTime, String doctorName, String status) {
        return addBooking(appointments, mobile, startTime, doctorName, status);
    }

    /** Books a text consultation for the account of the mobile (no screen books one). */
    public JsonObject addConsultation(String mobile, long startTime, String doctorName, String status) {
        return addBooking(consultations, mobile, startTime, doctorName, status);
    }

    private synchronized JsonObject addBooking(Map<String, List<JsonObject>> into, String mobile, long startTime,
                                               String doctorName, String status) {
        JsonObject booking = new JsonObject();
        booking.addProperty("cid", String.valueOf(nextCid++));
        booking.addProperty("start_time", String.valueOf(startTime));
        booking.addProperty("doctor_name", doctorName);
        booking.addProperty("status", status);
        booking.addProperty("ctime", String.valueOf(System.currentTimeMillis() / 1000));
        into.computeIfAbsent(accounts.get(mobile).uid, uid -> new CopyOnWriteArrayList<>()).add(booking);
        return booking;
    }

    /**
     * The page start..start+limit of the user's bookings of the type: "2" history (cancelled "3",
     * expired "4" or begun already), "1" the others. Consultations come as an array, appointments
     * as {"total", "list"}; none at all is data null.
     */
    private JsonObject bookings(Map<String, String> params, Map<String, List<JsonObject>> of, boolean asArray) {
        Account account = signedIn(params, "请重新登录");
        boolean history = "2".equals(params.get("type"));
        long now = System.currentTimeMillis() / 1000;
        JsonArray list = new JsonArray();
        for (JsonObject booking : of.getOrDefault(account.uid, new ArrayList<>())) {
            String status = booking.get("status").getAsString();
            boolean over = "3".equals(status) || "4".equals(status) || booking.get("start_time").getAsLong() < now;
            if (over == history) {
                list.add(booking);
            }
        }
        int start = Integer.parseInt(params.getOrDefault("start", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
        JsonArray page = new JsonArray();
        for (int i = start; i < list.size() && i < start + limit; i++) {
            page.add(list.get(i));
        }
        if (list.size() == 0) {
            return reply(200, history ? "暂无历史预约" : "暂无预约");
        }
        JsonObject reply = reply(200, "");
        reply.addProperty("more", start + limit < list.size() ? 1 : 0);
        if (asArray) {
            reply.add("data", page);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("total", list.size());
            data.add("list", page);
            reply.add("data", data);
        }
        return reply;
    }

    // Cardiovascular risk self-assessment (ascvd): the questions, the scoring and each user's history.

    /**
     * The questions: name, title, how the answer shows (radio: key is the code, value its text;
     * text: the number with its unit; text_radio_unit: the number with the unit chosen by the
     * answer named after the "|"), then the unit or the choices as code=text.
     */
    private static final String[][] ASCVD_QUESTIONS = {
            {"sex", "性别", "radio", "1=男", "2=女"},
            {"age", "年龄", "text", "岁"},
            {"region", "生活地区", "radio", "0=南方", "1=北方"},
            {"istv", "城乡", "radio", "1=城市", "0=农村"},
            {"waist", "腰围", "text", "cm"},
            {"issmoke", "吸烟", "radio", "1=是", "0=否"},
            {"total_ch", "总胆固醇", "text_radio_unit|ch_unit", "1=mg/dl", "2=mmol/L"},
            {"high_dl", "高密度脂蛋白", "text_radio_unit|dl_unit", "1=mg/dl", "2=mmol/L"},
            {"ismed", "服用降压药", "radio", "1=是", "0=否"},
            {"sp", "收缩压", "text", "mmHg"},
            {"isdiabetes", "糖尿病", "radio", "1=是", "0=否"},
            {"is_ascvd", "心脑血管病家族史", "radio", "1=有", "0=无"},
    };
    private final Map<String, List<Map<String, String>>> ascvdHistory = new ConcurrentHashMap<>();
    private int nextAscvdId = 1;

    /**
     * The text of choice code among the question's choices (from index 3); a code that none has
     * is the last choice, as the form shows a sex other than 1 as woman.
     */
    private static String ascvdChoice(String[] question, String code) {
        for (int i = 3; i < question.length; i++) {
            if (question[i].startsWith(code + "=")) {
                return question[i].substring(question[i].indexOf('=') + 1);
            }
        }
        return question[question.length - 1].substring(question[question.length - 1].indexOf('=') + 1);
    }

    /**
     * The risk in percent: 3 for each risk factor that the result screen flags (waist from 85 cm
     * for men and 80 cm for women, blood pressure medicine or systolic from 140, total cholesterol
     * from 200 mg/dl or 5.18 mmol/L, diabetes, smoking).
     */
    private static int ascvdPercent(Map<String, String> a) {
        double waist = Double.parseDouble(a.get("waist"));
        double ch = Double.parseDouble(a.get("total_ch"));
        boolean[] factors = {
                "1".equals(a.get("sex")) ? waist >= 85 : waist >= 80,
                "1".equals(a.get("ismed")) || Double.valueOf(a.get("sp")).intValue() >= 140,
                "1".equals(a.get("ch_unit")) ? ch >= 200 : ch >= 5.18,
                "1".equals(a.get("isdiabetes")),
                "1".equals(a.get("issmoke"))};
        int percent = 0;
        for (boolean factor : factors) {
            percent += factor ? 3 : 0;
        }
        return percent;
    }

    /** The level the screens show for a risk: from 10% high, from 5% middle, else low. */
    private static String ascvdLevel(int percent) {
        return percent >= 10 ? "高危" : percent >= 5 ? "中危" : "低危";
    }

    private JsonObject ascvdSubmit(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        Map<String, String> answers = new HashMap<>();
        for (String[] question : ASCVD_QUESTIONS) {
            String[] type = question[2].split("\\|");
            String value = params.get(question[0]);
            boolean answered;
            try {
                answered = "radio".equals(question[2]) ? Integer.parseInt(value) >= 0
                        : Double.parseDouble(value) > 0 && (type.length < 2 || Integer.parseInt(params.get(type[1])) > 0);
            } catch (NumberFormatException | NullPointerException e) {
                answered = false;
            }
            if (!answered) {
                return reply(400, "请回答：" + question[1]);
            }
            answers.put(question[0], value);
            if (type.length > 1) {
                answers.put(type[1], params.get(type[1]));
            }
        }
        int percent = ascvdPercent(answers);
        synchronized (this) {
            answers.put("id", String.valueOf(nextAscvdId++));
        }
        answers.put("uid", account.uid);
        answers.put("ctime", String.valueOf(System.currentTimeMillis() / 1000));
        answers.put("resnum", String.valueOf(percent / 100.0));
        answers.put("resname", ascvdLevel(percent));
        ascvdHistory.computeIfAbsent(account.uid, k -> new ArrayList<>()).add(answers);
        JsonObject data = new JsonObject();
        data.addProperty("id", answers.get("id"));
        JsonObject reply = reply(200, "提交成功");
        reply.add("data", data);
        return reply;
    }

    /** The user's assessment with the request's id, or null. */
    private Map<String, String> ascvdRecord(Account account, String id) {
        for (Map<String, String> record : ascvdHistory.getOrDefault(account.uid, new ArrayList<>())) {
            if (record.get("id").equals(id)) {
                return record;
            }
        }
        return null;
    }

    private JsonObject ascvdResult(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        Map<String, String> record = ascvdRecord(account, params.get("id"));
        if (record == null) {
            return reply(404, "评估不存在");
        }
        JsonObject reply = reply(200, "");
        reply.add("data", gson.toJsonTree(record));
        return reply;
    }

    private JsonObject ascvdHistory(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        List<Map<String, String>> records = new ArrayList<>(ascvdHistory.getOrDefault(account.uid, new ArrayList<>()));
        int limit = Integer.parseInt(params.get("limit"));
        int from = (Integer.parseInt(params.get("page")) - 1) * limit;
        JsonArray plist = new JsonArray();
        for (int i = records.size() - 1 - from; i >= 0 && i > records.size() - 1 - from - limit; i--) {
            JsonObject row = new JsonObject();
            row.addProperty("id", records.get(i).get("id"));
            row.addProperty("ctime", Long.parseLong(records.get(i).get("ctime")));
            row.addProperty("resnum", Double.parseDouble(records.get(i).get("resnum")));
            row.addProperty("resname", records.get(i).get("resname"));
            plist.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", records.size());
        data.add("plist", plist);
        JsonObject reply = reply(200, "");
        reply.add("data", data);
        return reply;
    }

    private JsonObject ascvdDetail(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        Map<String, String> record = ascvdRecord(account, params.get("id"));
        if (record == null) {
            return reply(404, "评估不存在");
        }
        int start = Integer.parseInt(params.get("start"));
        int end = Math.min(ASCVD_QUESTIONS.length, start + Integer.parseInt(params.get("limit")));
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) {
            String[] question = ASCVD_QUESTIONS[i];
            String[] type = question[2].split("\\|");
            String key = record.get(question[0]);
            JsonObject item = new JsonObject();
            item.addProperty("name", question[0]);
            item.addProperty("title", question[1]);
            item.addProperty("type", type[0]);
            item.addProperty("key", key);
            item.addProperty("value", "radio".equals(type[0]) ? ascvdChoice(question, key) : key);
            if ("text".equals(type[0])) {
                item.addProperty("unit", question[3]);
            } else if (type.length > 1) {
                item.addProperty("unit_value", ascvdChoice(question, record.get(type[1])));
            }
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", record.get("id"));
        data.addProperty("typeid", params.get("type"));
        data.addProperty("resnum", Double.parseDouble(record.get("resnum")));
        data.addProperty("resname", record.get("resname"));
        data.add("data", items);
        JsonObject reply = reply(200, "");
        reply.add("data", data);
        return reply;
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
        signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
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
        signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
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

    // Doctors: cities, their hospitals and doctors, and each account's doctors.
    private static final String[][] REGIONS = {{"110100", "北京"}, {"310100", "上海"}, {"440100", "广州"}};
    /** id, name, area_id. */
    private static final String[][] HOSPITALS = {
            {"1", "北京第一人民医院", "110100"}, {"2", "北京中医医院", "110100"},
            {"3", "上海第六人民医院", "310100"}, {"4", "广州市胸科医院", "440100"}};
    /**
     * uid, name, grade, department, hospital id, introduction, text-consultation slots (times of
     * day, each taken tomorrow), clinic half days (weekday 0-6 from Sunday - 0 morning, 1 afternoon).
     */
    private static final String[][] DOCTORS = {
            {"2001", "张明", "主任医师", "心内科", "1", "擅长高血压、冠心病的诊治", "09:00-09:30 15:00-15:30", "1-0 4-1"},
            {"2002", "李华", "副主任医师", "呼吸科", "1", "擅长慢阻肺、哮喘的诊治", "10:00-10:30", "2-0"},
            {"2003", "王芳", "主治医师", "心内科", "2", "", "14:00-14:30", "3-0 5-1"},
            {"2004", "赵强", "主任医师", "睡眠医学科", "3", "擅长睡眠呼吸暂停的诊治", "09:00-09:30 20:00-20:30", "1-0 3-1"},
            {"2005", "陈静", "副主任医师", "呼吸科", "4", "擅长肺功能检查与肺结节随访", "16:00-16:30", "2-1 5-0"}};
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
        signedIn(params, "请先登录");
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
        signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
        List<JsonObject> items = new ArrayList<>();
        for (String[] d : DOCTORS) {
            if (d[4].equals(params.get("hospital_id")) && d[1].contains(params.getOrDefault("doctor_name", ""))) {
                items.add(doctor(d, account));
            }
        }
        return page(items, params);
    }

    private JsonObject myDoctors(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        List<JsonObject> items = new ArrayList<>();
        for (String uid : myDoctors.getOrDefault(account.uid, new HashMap<>()).keySet()) {
            items.add(doctor(row(DOCTORS, 0, uid), account));
        }
        return page(items, params);
    }

    private JsonObject bindDoctor(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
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
        Account account = signedIn(params, "请先登录");
        Map<String, String> mine = myDoctors.getOrDefault(account.uid, new HashMap<>());
        if (!mine.values().remove(String.valueOf(params.get("order_id")))) {
            return reply(404, "订单不存在");
        }
        return reply(200, "解绑成功");
    }

    /** Start and end, in seconds, of the doctor's consultation slot i tomorrow. */
    private static long[] slotTimes(String[] d, int i) {
        String[] times = d[6].split(" ")[i].split("[-:]");
        long[] at = new long[2];
        for (int k = 0; k < 2; k++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[2 * k]));
            c.set(Calendar.MINUTE, Integer.parseInt(times[2 * k + 1]));
            c.set(Calendar.SECOND, 0);
            at[k] = c.getTimeInMillis() / 1000;
        }
        return at;
    }

    /** The account's booking, still to come, of the slot cid ("doctor uid-slot index"), or null. */
    private JsonObject slotBooking(Account account, String cid) {
        for (JsonObject booking : consultations.getOrDefault(account.uid, new ArrayList<>())) {
            if (booking.has("slot") && booking.get("slot").getAsString().equals(cid) && "0".equals(booking.get("status").getAsString())
                    && booking.get("start_time").getAsLong() > System.currentTimeMillis() / 1000) {
                return booking;
            }
        }
        return null;
    }

    /** The doctor and his consultation slots: those this account has booked carry status "0" and the booking's times. */
    private JsonObject doctorTuwen(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        String[] d = row(DOCTORS, 0, String.valueOf(params.get("doctor_uid")));
        if (d == null) {
            return reply(404, "医生不存在");
        }
        JsonObject data = new JsonObject();
        data.add("doctor_info", doctor(d, account));
        JsonArray reclist = new JsonArray();
        for (int i = 0; i < d[6].split(" ").length; i++) {
            JsonObject slot = new JsonObject();
            slot.addProperty("cid", d[0] + "-" + i);
            slot.addProperty("doctor_uid", d[0]);
            JsonObject booking = slotBooking(account, d[0] + "-" + i);
            long[] at = booking == null ? slotTimes(d, i)
                    : new long[]{booking.get("start_time").getAsLong(), booking.get("end_time").getAsLong()};
            slot.addProperty("start_time", clock(at[0], "MM-dd HH:mm"));
            slot.addProperty("end_time", clock(at[1], "HH:mm"));
            if (booking != null) {
                slot.addProperty("status", "0");
            }
            reclist.add(slot);
        }
        data.add("reclist", reclist);
        return reply(data);
    }

    /** status "0" books the slot uid for the account as a consultation, "3" cancels its booking of it. */
    private JsonObject tuwenSubscribe(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        String cid = String.valueOf(params.get("uid"));
        String[] d = row(DOCTORS, 0, cid.split("-")[0]);
        int slots = d == null ? 0 : d[6].split(" ").length;
        int i = cid.matches("\\d+-\\d+") ? Integer.parseInt(cid.split("-")[1]) : slots;
        JsonObject booking = slotBooking(account, cid);
        if (i >= slots) {
            return reply(404, "时段不存在");
        } else if ("0".equals(params.get("status"))) {
            if (booking != null) {
                return reply(418, "已预约该时段");
            }
            long[] at = slotTimes(d, i);
            booking = addBooking(consultations, account.mobile, at[0], d[1], "0");
            booking.addProperty("end_time", at[1]);
            booking.addProperty("doctor_uid", d[0]);
            booking.addProperty("slot", cid);
            return reply(200, "预约成功");
        } else if ("3".equals(params.get("status"))) {
            if (booking == null) {
                return reply(404, "预约不存在");
            }
            booking.addProperty("status", "3");
            return reply(200, "取消成功");
        }
        return reply(400, "状态错误");
    }

    /** The doctor (uid) and the half days he sees patients: day 0-6 from Sunday, ts_index "0" morning, "1" afternoon. */
    private JsonObject doctorSubscribe(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        String[] d = row(DOCTORS, 0, String.valueOf(params.get("uid")));
        if (d == null) {
            return reply(404, "医生不存在");
        }
        JsonObject data = new JsonObject();
        data.add("doctor_info", doctor(d, account));
        JsonArray calendar = new JsonArray();
        for (String half : d[7].split(" ")) {
            JsonObject o = new JsonObject();
            o.addProperty("uid", d[0]);
            o.addProperty("day", half.split("-")[0]);
            o.addProperty("ts_index", half.split("-")[1]);
            o.addProperty("location", row(HOSPITALS, 0, d[4])[1]);
            calendar.add(o);
        }
        data.add("calendar", calendar);
        return reply(data);
    }

    // Reports: device uploads, kept per user and device, and the reports made from them
    /** Thresholds the report screens name. */
    private static final int[] SPO2_CRIT = {95, 92, 90};
    /** The marks of an invalid SpO2 and pulse sample in the oximeters' protocol (cms50ew DevicePackManager). */
    private static final int SPO2_INVALID = 0x7f, PULSE_INVALID = 0xff;
    private static final int HYPOXEMIA_SPO2 = 90;
    /** Upper limits of blood pressure: 24 h, day, night (SBP/DBP), morning, morning surge; night dip range in %. */
    private static final int[] BP_LIMITS = {130, 80, 135, 85, 120, 70, 135, 85, 35};
    private static final int[] BP_DIP = {10, 20};

    /** The uploads of each user and device, by "uid/device_code". */
    private final Map<String, java.util.List<JsonObject>> uploads = new ConcurrentHashMap<>();
    private final Map<Integer, Report> reports = new ConcurrentHashMap<>();
    private int nextReportId = 1;

    /** One report made from one upload. */
    private static class Report {
        int id;
        String uid;
        int casetype;
        long startTime;
        JsonObject page;
        JsonObject trend;
        java.util.List<String> lines = new java.util.ArrayList<>();
        /** 0 to 3 (normal to severe) and its name, as the report lists show them. */
        int severity;
        String degree;
        boolean child;
        boolean childConfirmed;
    }

    /** The address of a report's PDF, as the report list gives it (reportfilename). */
    public String reportFile(String caseid) {
        return "https://dev.server.example/api/report/pdf?report_id=" + caseid;
    }

    /** The uploads the server keeps for a user's device. */
    public java.util.List<JsonObject> uploadsOf(String uid, String deviceCode) {
        return uploads.getOrDefault(uid + "/" + deviceCode, java.util.Collections.emptyList());
    }

    private JsonObject upload(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        String key;
        JsonObject record;
        try {
            byte[] raw = Base64.getMimeDecoder().decode(String.valueOf(params.get("body")));
            if ("1".equals(params.get("isgizp"))) {
                raw = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
            }
            JsonObject body = gson.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
            key = body.get("key").getAsString();
            record = body.getAsJsonObject(key);
        } catch (RuntimeException | IOException e) {
            record = null;
            key = null;
        }
        if (record == null) {
            return reply(400, "数据格式错误");
        }
        Report report = new Report();
        report.uid = account.uid;
        try {
            makeReport(report, key, record, params);
        } catch (RuntimeException e) {
            return reply(400, "数据格式错误");
        }
        if (report.page == null) {
            return reply(400, "不支持的数据");
        }
        JsonObject upload = new JsonObject();
        upload.addProperty("device_type", params.get("device_type"));
        upload.addProperty("case_type", params.get("case_type"));
        upload.addProperty("collect_time", params.get("collect_time"));
        upload.add(key, record);
        uploads.computeIfAbsent(account.uid + "/" + params.get("device_code"), k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(upload);

        synchronized (this) {
            report.id = nextReportId++;
        }
        report.page.addProperty("id", report.id);
        report.page.addProperty("uid", Integer.parseInt(account.uid));
        reports.put(report.id, report);
        JsonObject data = new JsonObject();
        data.addProperty("caseid", String.valueOf(report.id));
        JsonObject reply = reply(200, "上传成功");
        reply.add("data", data);
        return reply;
    }

    /** Makes the report of one upload's record by its key; leaves page null for a kind it does not know. */
    private void makeReport(Report report, String key, JsonObject record, Map<String, String> params) {
        JsonObject patient = record.has("PatientInfo") && record.get("PatientInfo").isJsonObject() ? record.getAsJsonObject("PatientInfo") : new JsonObject();
        if (key.equals("spos") || key.equals("spo2")) {
            int[] all = ints(record.getAsJsonArray("Data"));
            int[] spo2 = new int[all.length / 2];
            int[] pr = new int[all.length / 2];
            for (int i = 0; i < spo2.length; i++) {
                spo2[i] = all[2 * i];
                pr[i] = all[2 * i + 1];
            }
            report.casetype = "26".equals(params.get("case_type")) ? 26 : "17".equals(params.get("device_type")) ? 24 : 3;
            spo2Report(report, record.get("start_time").getAsLong(), spo2, pr, Double.NaN, patient);
        } else if (key.equals("dc")) {
            JsonObject head = record.getAsJsonObject("Data").getAsJsonObject("Head");
            int[] temp = ints(head.getAsJsonArray("temp"));
            double maxTemp = Double.NaN;
            for (int t : temp) {
                maxTemp = Double.isNaN(maxTemp) ? (t + 200) / 10.0 : Math.max(maxTemp, (t + 200) / 10.0);
            }
            report.casetype = Integer.parseInt(String.valueOf(params.get("case_type")));
            // a record whose start time the app could not read (0) dates from its upload
            long start = record.get("start_time").getAsLong();
            spo2Report(report, start > 0 ? start : Long.parseLong(params.get("upload_time")), ints(head.getAsJsonArray("spo2")), ints(head.getAsJsonArray("pr")), maxTemp, patient);
        } else if (key.equals("plum")) {
            report.casetype = 5;
            lungReport(report, record, patient);
        } else if (key.equals("BP")) {
            report.casetype = 23;
            bpReport(report, record, patient);
        } else if (key.equals("ecg")) {
            ecgReport(report, record, patient);
        } else if (key.equals("flp")) {
            JsonObject first = record.getAsJsonArray("Data").get(0).getAsJsonObject();
            report.casetype = 3;
            spo2Report(report, record.get("start_time").getAsLong(), ints(first.getAsJsonArray("Spo2List")), ints(first.getAsJsonArray("PulseList")), Double.NaN, patient);
        }
    }

    private static int[] ints(com.google.gson.JsonArray array) {
        int[] values = new int[array == null ? 0 : array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsInt();
        }
        return values;
    }

    private static String one(double value) {
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    private static String clock(long seconds, String pattern) {
        return new java.text.SimpleDateFormat(pattern).format(new java.util.Date(seconds * 1000));
    }

    private static JsonObject pair(String key, String value, String key2, String value2) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        object.addProperty(key2, value2);
        return object;
    }

    /**
     * The lowest value of each event, an event being a run of samples at least drop below the
     * mean of the minute before it (a negative drop finds rises).
     */
    private static java.util.List<Integer> events(int[] values, int drop) {
        java.util.List<Integer> nadirs = new java.util.ArrayList<>();
        boolean in = false;
        for (int i = 1; i < values.length; i++) {
            double base = 0;
            int from = Math.max(0, i - 60);
            for (int j = from; j < i; j++) {
                base += values[j];
            }
            base /= i - from;
            boolean out = drop > 0 ? values[i] <= base - drop : values[i] >= base - drop;
            if (out && !in) {
                nadirs.add(values[i]);
            } else if (out) {
                int last = nadirs.size() - 1;
                nadirs.set(last, drop > 0 ? Math.min(nadirs.get(last), values[i]) : Math.max(nadirs.get(last), values[i]));
            }
            in = out;
        }
        return nadirs;
    }

    /** Per cent of the samples for which test holds, and their time in seconds. */
    private static JsonObject share(int[] values, java.util.function.IntPredicate test) {
        int count = 0;
        for (int v : values) {
            count += test.test(v) ? 1 : 0;
        }
        return pair("pct", one(values.length == 0 ? 0 : 100.0 * count / values.length), "dur", String.valueOf(count));
    }

    /**
     * A report of an SpO2 and pulse series taken once a second from start (s), less the samples the
     * oximeter marks invalid; each kept sample keeps the second at which it was taken (at).
     */
    private void spo2Report(Report report, long start, int[] spo2, int[] pr, double maxTemp, JsonObject patient) {
        int n = 0;
        int[] at = new int[spo2.length];
        for (int i = 0; i < spo2.length; i++) {
            if (spo2[i] != SPO2_INVALID && pr[i] != PULSE_INVALID) {
                at[n] = i;
                spo2[n] = spo2[i];
                pr[n++] = pr[i];
            }
        }
        spo2 = java.util.Arrays.copyOf(spo2, n);
        pr = java.util.Arrays.copyOf(pr, n);
        double hours = Math.max(n, 1) / 3600.0;
        int min = 100, minAt = 0, hypoxemia = 0;
        double avgSpo2 = 0, avgPr = 0;
        java.util.List<JsonObject> minList = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (spo2[i] < min) {
                min = spo2[i];
                minAt = at[i];
            }
            if (spo2[i] < HYPOXEMIA_SPO2 && (i == 0 || spo2[i - 1] >= HYPOXEMIA_SPO2)) {
                hypoxemia++;
            }
            avgSpo2 += spo2[i] / (double) n;
            avgPr += pr[i] / (double) n;
            if (i == 0 || at[i] / 3600 != at[i - 1] / 3600) {
                minList.add(pair("value", String.valueOf(spo2[i]), "t", clock(start + at[i], "HH:mm:ss")));
            }
            JsonObject hourMin = minList.get(minList.size() - 1);
            if (spo2[i] < hourMin.get("value").getAsInt()) {
                minList.set(minList.size() - 1, pair("value", String.valueOf(spo2[i]), "t", clock(start + at[i], "HH:mm:ss")));
            }
        }
        java.util.List<Integer> odi3 = events(spo2, 3), odi4 = events(spo2, 4), bpm6 = events(pr, -6);
        double odi4Index = Double.parseDouble(one(odi4.size() / hours));
        int severity = odi4Index < 10 ? 0 : odi4Index < 20 ? 1 : odi4Index < 30 ? 2 : 3;
        String severityName = new String[]{"正常", "轻度", "中度", "重度"}[severity];
        int age = patient.has("Age") ? patient.get("Age").getAsInt() : 0;
        int mcgill = 0;
        if (age > 0 && age <= 12) {
            int[] below = new int[3];
            for (int nadir : odi4) {
                for (int k = 0; k < 3; k++) {
                    below[k] += nadir < 90 - 5 * k ? 1 : 0;
                }
            }
            mcgill = below[2] >= 3 ? 4 : below[1] >= 3 ? 3 : below[0] >= 3 ? 2 : 1;
        }
        String content = odi4.isEmpty() && hypoxemia == 0 ? "未见异常"
                : "氧减事件 " + odi4.size() + " 次，低氧 " + hypoxemia + " 次，最低血氧 " + min + "%";

        JsonObject event = new JsonObject();
        event.add("odi_3", pair("i", one(odi3.size() / hours), "num", String.valueOf(odi3.size())));
        event.add("odi_4", pair("i", one(odi4Index), "num", String.valueOf(odi4.size())));
        event.add("6bpm", pair("i", one(bpm6.size() / hours), "num", String.valueOf(bpm6.size())));
        JsonObject spo2Json = new JsonObject();
        spo2Json.addProperty("avg", one(avgSpo2));
        spo2Json.add("min", pair("value", String.valueOf(min), "t", clock(start + minAt, "HH:mm:ss")));
        spo2Json.add("min_list", gson.toJsonTree(minList));
        for (int crit : SPO2_CRIT) {
            spo2Json.add("crit_" + crit, share(spo2, v -> v < crit));
        }
        JsonObject pulse = new JsonObject();
        pulse.addProperty("avg", one(avgPr));
        pulse.add("pu40", share(pr, v -> v < 40));
        pulse.add("pu90", share(pr, v -> v > 90));
        pulse.add("pu40_90", share(pr, v -> v >= 40 && v <= 90));
        JsonObject hyp = new JsonObject();
        hyp.addProperty("minSpo2", String.valueOf(min));
        hyp.addProperty("avgSpo2", one(avgSpo2));
        hyp.addProperty("avgPR", one(avgPr));
        hyp.addProperty("hypoxemiaAlarmValue", String.valueOf(HYPOXEMIA_SPO2));
        hyp.addProperty("hypoxemiaCount", String.valueOf(hypoxemia));
        if (!Double.isNaN(maxTemp)) {
            hyp.addProperty("maxTemp", maxTemp);
        }
        JsonObject result = new JsonObject();
        result.addProperty("start_d", clock(start, "yyyy/MM/dd"));
        result.addProperty("start_t", clock(start, "HH:mm:ss"));
        result.addProperty("end_t", clock(start + (n == 0 ? 0 : at[n - 1] + 1), "HH:mm:ss"));
        result.addProperty("analy_dur", String.valueOf(n));
        result.add("event", event);
        result.add("spo2", spo2Json);
        result.add("pulse", pulse);
        result.add("hypoxemia", hyp);
        JsonObject diagnosis = new JsonObject();
        diagnosis.addProperty("content", content);
        diagnosis.addProperty("severity", severity);
        diagnosis.addProperty("mcgillscore", mcgill);
        diagnosis.add("result", result);
        JsonObject risk = new JsonObject();
        risk.addProperty("severity", severityName);
        risk.addProperty("spo2_min", "最低血氧 " + min + "%");
        risk.addProperty("pulse_summary", "平均脉率 " + Math.round(avgPr) + " 次/分");
        risk.add("risk_message", pair("severity", severityName, "spo2_min", String.valueOf(min)));
        report.page = new JsonObject();
        report.severity = severity;
        report.degree = severityName;
        report.child = age > 0 && age <= 12;
        report.page.addProperty("severity_name", severityName);
        report.page.addProperty("severity_new", severity);
        report.page.add("patientInfo", patient);
        report.page.add("diagnosis", diagnosis);
        report.page.add("risk_message", risk);
        report.startTime = start;
        report.trend = new JsonObject();
        report.trend.addProperty("start_time", String.valueOf(start));
        report.trend.addProperty("min", String.valueOf(min));
        report.trend.addProperty("crit_92", spo2Json.getAsJsonObject("crit_92").get("pct").getAsString());
        report.trend.addProperty("crit_90", spo2Json.getAsJsonObject("crit_90").get("pct").getAsString());
        report.trend.addProperty("odi_3", event.getAsJsonObject("odi_3").get("i").getAsString());
        report.trend.addProperty("odi_4", event.getAsJsonObject("odi_4").get("i").getAsString());
        report.trend.addProperty("6bpm", event.getAsJsonObject("6bpm").get("i").getAsString());
        report.lines.add("SpO2 report " + clock(start, "yyyy-MM-dd HH:mm:ss") + ", " + n + " samples");
        report.lines.add("SpO2 mean " + one(avgSpo2) + " %, min " + min + " %");
        report.lines.add("ODI3 " + one(odi3.size() / hours) + " /h, ODI4 " + one(odi4Index) + " /h (" + odi4.size() + " events)");
        report.lines.add("Hypoxemia (SpO2 < " + HYPOXEMIA_SPO2 + " %) " + hypoxemia + " times");
        report.lines.add("Pulse mean " + one(avgPr) + " /min" + (Double.isNaN(maxTemp) ? "" : ", max temperature " + maxTemp + " C"));
    }

    /** ECCS 1993 predicted values (height m, age y): FVC, FEV1, PEF, FEF2575, FEF25, FEF50, FEF75; men, then women. */
    private static final double[][] PREDICTED = {
            {5.76, -0.026, -4.34}, {4.30, -0.029, -2.49}, {6.14, -0.043, 0.15}, {1.94, -0.043, 2.70},
            {5.46, -0.029, -0.47}, {3.79, -0.031, -0.35}, {2.61, -0.026, -1.34},
            {4.43, -0.026, -2.89}, {3.95, -0.025, -2.60}, {5.50, -0.030, -1.11}, {1.25, -0.034, 2.92},
            {3.22, -0.025, 1.60}, {2.45, -0.025, 1.16}, {1.05, -0.025, 1.11}};

    /** A lung-function report of the best blow (largest FVC) of an upload. */
    private void lungReport(Report report, JsonObject record, JsonObject patient) {
        com.google.gson.JsonArray blows = record.getAsJsonArray("Data");
        JsonObject best = null;
        com.google.gson.JsonArray levels = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement blow : blows) {
            JsonObject param = blow.getAsJsonObject().getAsJsonObject("Paraminfo");
            double fet = Double.parseDouble(param.get("FET").getAsString());
            JsonObject level = new JsonObject();
            level.addProperty("level", fet >= 6 ? "A" : fet >= 3 ? "B" : "C");
            levels.add(level);
            if (best == null || param.get("FVC").getAsDouble() > best.get("FVC").getAsDouble()) {
                best = param;
            }
        }
        double height = Double.parseDouble(patient.get("Height").getAsString()) / 100;
        int age = patient.get("Age").getAsInt();
        int row = "1.0".equals(patient.get("Gender").getAsString()) || "1".equals(patient.get("Gender").getAsString()) ? 0 : 7;
        String[] names = {"fvc", "fev1", "pef", "fef2575", "fef25", "fef50", "fef75"};
        String[] params = {"FVC", "FEV1", "PEF", "FEF2575", "FEF25", "FEF50", "FEF75"};
        JsonObject items = new JsonObject();
        int[] percent = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            double measured = Double.parseDouble(best.get(params[i]).getAsString()) / 1000; // sent in mL, mL/s
            double[] c = PREDICTED[row + i];
            percent[i] = (int) Math.round(100 * measured / (c[0] * height + c[1] * age + c[2]));
            String unit = i < 2 ? "L" : "L/S";
            items.add(names[i] + "_r", pair("value", String.valueOf(measured), "unit", unit));
            items.add(names[i] + "_p", pair("value", String.valueOf(percent[i]), "unit", "%"));
            report.lines.add(params[i] + " " + measured + " " + unit + ", " + percent[i] + " % of predicted");
        }
        double ratio = 100 * best.get("FEV1").getAsDouble() / best.get("FVC").getAsDouble();
        items.add("fev1_fvc", pair("value", one(ratio), "unit", "%"));
        String type;
        String typename;
        if (ratio < 70) {
            type = percent[1] >= 80 ? "3" : percent[1] >= 50 ? "4" : "5";
            typename = (percent[1] >= 80 ? "轻度" : percent[1] >= 50 ? "中度" : "重度") + "阻塞性通气功能障碍";
        } else if (percent[0] < 80) {
            type = "2";
            typename = "限制性通气功能障碍";
        } else {
            type = "1";
            typename = "肺通气功能正常";
        }
        JsonObject zd = new JsonObject();
        zd.addProperty("type", type);
        zd.addProperty("typename", typename);
        zd.addProperty("content", "FEV1/FVC " + one(ratio) + "%，FEV1 占预计值 " + percent[1] + "%，" + typename);
        zd.add("analy_result", levels);
        report.page = new JsonObject();
        report.degree = typename;
        report.page.addProperty("version", "1");
        report.page.add("patientInfo", patient);
        report.page.add("zdresult", zd);
        report.page.add("items", items);
        report.startTime = blows.get(0).getAsJsonObject().get("start_time").getAsLong();
        report.lines.add(0, "Lung function report " + clock(report.startTime, "yyyy-MM-dd HH:mm:ss") + ", " + blows.size() + " blows");
        report.lines.add("FEV1/FVC " + one(ratio) + " %, type " + type);
    }

    /** An ambulatory blood-pressure report of readings "yyyy/MM/dd HH:mm:ss*SBP*DBP*PR". */
    private void bpReport(Report report, JsonObject record, JsonObject patient) {
        int nightStart = record.has("NightStart") ? record.get("NightStart").getAsInt() : 22;
        int nightEnd = record.has("NightEnd") ? record.get("NightEnd").getAsInt() : 6;
        double[][] sums = new double[4][3]; // all, day, night, morning: SBP, DBP, count
        double minNightSbp = Double.MAX_VALUE;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        com.google.gson.JsonArray data = record.getAsJsonArray("Data");
        long first = Long.MAX_VALUE;
        for (com.google.gson.JsonElement reading : data) {
            String[] part = reading.getAsString().split("\\*");
            java.util.Date time;
            try {
                time = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(part[0]);
            } catch (java.text.ParseException e) {
                continue;
            }
            first = Math.min(first, time.getTime() / 1000);
            int hour = Integer.parseInt(clock(time.getTime() / 1000, "H"));
            double sbp = Double.parseDouble(part[1]);
            double dbp = Double.parseDouble(part[2]);
            boolean night = nightStart > nightEnd ? hour >= nightStart || hour < nightEnd : hour >= nightStart && hour < nightEnd;
            boolean morning = hour >= nightEnd && hour < nightEnd + 2;
            for (int k : new int[]{0, night ? 2 : 1, morning ? 3 : -1}) {
                if (k >= 0) {
                    sums[k][0] += sbp;
                    sums[k][1] += dbp;
                    sums[k][2]++;
                }
            }
            if (night) {
                minNightSbp = Math.min(minNightSbp, sbp);
            }
            sx += sbp;
            sy += dbp;
            sxx += sbp * sbp;
            sxy += sbp * dbp;
        }
        double[][] mean = new double[4][2];
        for (int k = 0; k < 4; k++) {
            for (int j = 0; j < 2; j++) {
                mean[k][j] = sums[k][2] == 0 ? 0 : sums[k][j] / sums[k][2];
            }
        }
        double count = sums[0][2];
        double slope = count < 2 ? 0 : (count * sxy - sx * sy) / (count * sxx - sx * sx);
        JsonObject d = new JsonObject();
        String[] limitNames = {"SBP24hLimit", "DPB24hLimit", "DSBPLimit", "DDPBLimit", "NSBPLimit", "NDPBLimit", "MorningSBP", "MorningDBP", "MorningPeakBP"};
        for (int i = 0; i < limitNames.length; i++) {
            d.addProperty(limitNames[i], BP_LIMITS[i]);
        }
        d.addProperty("NightSBPBegin", BP_DIP[0]);
        d.addProperty("NightSBPEnd", BP_DIP[1]);
        d.addProperty("NightDBPBegin", BP_DIP[0]);
        d.addProperty("NightDBPEnd", BP_DIP[1]);
        d.addProperty("AASINormalRefValue", 0.5);
        d.addProperty("AllDaySBP", mean[0][0]);
        d.addProperty("AllDayDBP", mean[0][1]);
        d.addProperty("DaySBP", mean[1][0]);
        d.addProperty("DayDBP", mean[1][1]);
        d.addProperty("NightSBP", mean[2][0]);
        d.addProperty("NightDBP", mean[2][1]);
        d.addProperty("TS", mean[1][0] == 0 ? 0 : 100 * (mean[1][0] - mean[2][0]) / mean[1][0]);
        d.addProperty("TD", mean[1][1] == 0 ? 0 : 100 * (mean[1][1] - mean[2][1]) / mean[1][1]);
        d.addProperty("MorningSBPValue", mean[3][0]);
        d.addProperty("MorningDBPValue", mean[3][1]);
        d.addProperty("MorningPeakBPValue", sums[3][2] == 0 || sums[2][2] == 0 ? 0 : mean[3][0] - minNightSbp);
        d.addProperty("AASI", 1 - slope);
        d.addProperty("NightStart", nightStart);
        d.addProperty("NightEnd", nightEnd);
        d.addProperty("BPTreatment", record.has("BPTreatment") ? record.get("BPTreatment").getAsInt() : 0);
        d.addProperty("content", "24小时平均血压 " + Math.round(mean[0][0]) + "/" + Math.round(mean[0][1]) + " mmHg，共 " + (int) count + " 次测量");
        d.add("Data", data);
        JsonObject diagnostic = new JsonObject();
        diagnostic.add("diagnosis", d);
        report.startTime = first == Long.MAX_VALUE ? record.get("start_time").getAsLong() : first;
        report.degree = mean[0][0] < BP_LIMITS[0] && mean[0][1] < BP_LIMITS[1] ? "正常" : "偏高";
        JsonObject items = new JsonObject();
        items.addProperty("report_time", clock(report.startTime, "yyyy-MM-dd HH:mm"));
        items.addProperty("report_diagnostic", gson.toJson(diagnostic));
        report.page = new JsonObject();
        report.page.add("patientInfo", patient);
        report.page.add("items", items);
        report.trend = new JsonObject();
        report.trend.addProperty("start_time", String.valueOf(report.startTime));
        String[][] trendKeys = {{"AllDaySBP", "AllDayDBP"}, {"DaySBP", "DayDBP"}, {"NightSBP", "NightDBP"}, {"MorningSBP2", "MorningDBP2"}};
        for (int k = 0; k < 4; k++) {
            report.trend.addProperty(trendKeys[k][0], String.valueOf(Math.round(mean[k][0])));
            report.trend.addProperty(trendKeys[k][1], String.valueOf(Math.round(mean[k][1])));
        }
        report.trend.addProperty("TS", one(d.get("TS").getAsDouble()));
        report.trend.addProperty("TD", one(d.get("TD").getAsDouble()));
        report.lines.add("Blood pressure report " + items.get("report_time").getAsString() + ", " + (int) count + " readings");
        report.lines.add("24 h " + Math.round(mean[0][0]) + "/" + Math.round(mean[0][1]) + " mmHg, day " + Math.round(mean[1][0]) + "/" + Math.round(mean[1][1])
                + ", night " + Math.round(mean[2][0]) + "/" + Math.round(mean[2][1]));
        report.lines.add("Night dip " + one(d.get("TS").getAsDouble()) + " % / " + one(d.get("TD").getAsDouble()) + " %, AASI " + String.format(java.util.Locale.ROOT, "%.2f", 1 - slope));
    }

    private Report reportOf(String id) {
        try {
            return reports.get(Integer.parseInt(String.valueOf(id)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The caller's report of report_id, or null. */
    private Report ownReport(Map<String, String> params) {
        Account account = user(params);
        Report report = reportOf(params.get("report_id"));
        return account == null || report == null || !report.uid.equals(account.uid) ? null : report;
    }

    private JsonObject bootPage(Map<String, String> params) {
        Report report = ownReport(params);
        if (report == null || report.casetype == 23) {
            return reply(user(params) == null ? 401 : 404, "报告不存在");
        }
        JsonObject reply = reply(200, "成功");
        reply.add("data", report.page);
        return reply;
    }

    private JsonObject bpwBootPage(Map<String, String> params) {
        Report report = ownReport(params);
        if (report == null || report.casetype != 23) {
            return reply(user(params) == null ? 401 : 404, "报告不存在");
        }
        JsonObject reply = reply(200, "成功");
        reply.add("data", report.page);
        return reply;
    }

    /** The trend figures of the caller's reports of patient_uid of one casetype: blood pressure (23) or CMS50S (24). */
    private JsonObject trend(Map<String, String> params, int casetype) {
        Account account = signedIn(params, "请先登录");
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (Report report : reports.values()) {
            if (report.uid.equals(account.uid) && report.uid.equals(params.get("patient_uid")) && report.trend != null
                    && report.casetype == casetype) {
                JsonObject item = report.trend.deepCopy();
                item.addProperty("uid", report.uid);
                list.add(item);
            }
        }
        JsonObject reply = reply(200, "成功");
        reply.add("data", list);
        return reply;
    }

    private java.util.List<String> reportPdf(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        Report report = reportOf(params.get("report_id"));
        return report == null ? null : report.lines;
    }

    /** The interpretation of the figures, with the thresholds the reports use. */
    private static java.util.List<String> explanationPdf(boolean child) {
        return java.util.Arrays.asList(
                (child ? "Children's" : "Adult") + " SpO2 report: how to read it",
                "ODI4: drops of SpO2 by 4 % or more per hour. Under 10 normal, 10-20 mild, 20-30 moderate, 30 and over severe.",
                "T90/T92/T95: share of the time with SpO2 under 90/92/95 %.",
                "Hypoxemia: each time SpO2 falls under " + HYPOXEMIA_SPO2 + " %.",
                child ? "McGill score: 1 normal; 2, 3, 4 for three or more drops under 90, 85, 80 %." : "Pulse: share of the time under 40 and over 90 /min.");
    }

    /** Answers with a one-page PDF of the lines, in Helvetica; 404 without lines. */
    private static void sendPdf(HttpExchange exchange, java.util.List<String> lines) throws IOException {
        if (lines == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        byte[] body = pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // family: each user's family members, added by their account's user name and password
    /** Each account's family members by uid: the member's uid and the nickname given them, in the order added. */
    private final Map<String, Map<String, String>> families = new HashMap<>();

    /** The family of the account with this mobile: each member's user name and the nickname given them. */
    public synchronized Map<String, String> familyOf(String mobile) {
        Map<String, String> family = new LinkedHashMap<>();
        for (Map.Entry<String, String> member : families.getOrDefault(accounts.get(mobile).uid, new LinkedHashMap<>()).entrySet()) {
            family.put(accountByUid(member.getKey()).mobile, member.getValue());
        }
        return family;
    }

    private Account accountByUid(String uid) {
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private synchronized JsonObject familyList(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> member : families.getOrDefault(account.uid, new LinkedHashMap<>()).entrySet()) {
            JsonObject json = new JsonObject();
            json.addProperty("uid", account.uid);
            json.addProperty("family_uid", member.getKey());
            json.addProperty("nickname", member.getValue());
            json.addProperty("account", accountByUid(member.getKey()).mobile);
            json.addProperty("avatar", "");
            list.add(json);
        }
        return reply(list);
    }

    /** Adds the account of username as a member when password is its password; once only. */
    private synchronized JsonObject familyAdd(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        Account member = accounts.get(String.valueOf(params.get("username")));
        if (member == null) {
            return reply(411, "用户不存在");
        }
        if (!member.password.equals(params.get("password"))) {
            return reply(412, "用户名或密码不正确");
        }
        Map<String, String> family = families.computeIfAbsent(account.uid, uid -> new LinkedHashMap<>());
        if (family.containsKey(member.uid)) {
            return reply(418, "已添加");
        }
        family.put(member.uid, params.get("nickname"));
        return reply(200, "添加成功");
    }

    private synchronized JsonObject familyUnbind(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        if (families.getOrDefault(account.uid, new LinkedHashMap<>()).remove(String.valueOf(params.get("family_uid"))) == null) {
            return reply(404, "家人不存在");
        }
        return reply(200, "解绑成功");
    }

    private synchronized JsonObject familyEditName(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        Map<String, String> family = families.getOrDefault(account.uid, new LinkedHashMap<>());
        String uid = String.valueOf(params.get("family_uid"));
        if (!family.containsKey(uid)) {
            return reply(404, "家人不存在");
        }
        family.put(uid, params.get("name"));
        return reply(200, "修改成功");
    }

    // history: the FTP server beside this one, that FTPService sends a record's files to, and the records it reports
    private FtpServer ftp;
    private int ftpPort;
    private Path ftpRoot;
    private UserManager ftpUsers;
    /** Each account's FTP password, by uid. */
    private final Map<String, String> ftpPasswords = new ConcurrentHashMap<>();
    /** The records each account reported after sending their files, by uid: key, record, files. */
    private final Map<String, List<JsonObject>> ftpRecords = new ConcurrentHashMap<>();

    /** Runs an FTP server on a free loopback port: from then on a login gives the account an FTP user and folder. */
    public synchronized void startFtp() throws IOException, FtpException {
        ftpRoot = Files.createTempDirectory("ftp");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        ftpUsers = new PropertiesUserManagerFactory().createUserManager();
        factory.setUserManager(ftpUsers);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();
    }

    /** The file of that name in the account's FTP folder (it may not exist). */
    public Path ftpFile(String mobile, String name) {
        return ftpRoot.resolve(accounts.get(mobile).uid).resolve(name);
    }

    /** The records the account reported, oldest first. */
    public List<JsonObject> ftpRecords(String mobile) {
        return ftpRecords.getOrDefault(accounts.get(mobile).uid, new ArrayList<>());
    }

    /** The account's ftpconfig (user: its mobile, a password of its own, its own folder), or null with no FTP server. */
    private synchronized JsonObject ftpConfig(Account account) {
        if (ftp == null) {
            return null;
        }
        try {
            if (!ftpPasswords.containsKey(account.uid)) {
                String password = UUID.randomUUID().toString();
                BaseUser user = new BaseUser();
                user.setName(account.mobile);
                user.setPassword(password);
                user.setHomeDirectory(Files.createDirectories(ftpRoot.resolve(account.uid)).toString());
                user.setAuthorities(List.of(new WritePermission()));
                ftpUsers.save(user);
                ftpPasswords.put(account.uid, password);
            }
            JsonObject config = new JsonObject();
            config.addProperty("ip", "127.0.0.1");
            config.addProperty("port", String.valueOf(ftpPort));
            config.addProperty("user", account.mobile);
            config.addProperty("pass", ftpPasswords.get(account.uid));
            return config;
        } catch (IOException | FtpException e) {
            return null;
        }
    }

    /** Keeps a record whose files (names, comma-separated) are all in the account's FTP folder. */
    private JsonObject ftpData(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        JsonObject data = gson.fromJson(String.valueOf(params.get("data")), JsonObject.class);
        if (data == null || !data.has("key") || !data.has(data.get("key").getAsString())) {
            return reply(400, "数据格式错误");
        }
        JsonArray files = new JsonArray();
        for (String name : String.valueOf(params.get("files")).split(",")) {
            if (ftpRoot == null || name.isEmpty() || !Files.isRegularFile(ftpFile(account.mobile, name))) {
                return reply(404, "文件不存在");
            }
            files.add(name);
        }
        String key = data.get("key").getAsString();
        JsonObject record = new JsonObject();
        record.addProperty("key", key);
        record.add("record", data.get(key));
        record.add("files", files);
        ftpRecords.computeIfAbsent(account.uid, k -> new CopyOnWriteArrayList<>()).add(record);
        return reply(200, "上传成功");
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
        return reply("", profile(signedIn(params, "请重新登录")));
    }

    private JsonObject savePatientInfo(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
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
        Account account = signedIn(params, "请重新登录");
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
        Account account = signedIn(params, "请重新登录");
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
        Account account = signedIn(params, "请重新登录");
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
        Account account = signedIn(params, "请重新登录");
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
        return reply("", gson.toJsonTree(medicinesOf(signedIn(params, "请重新登录"), params.get("type"))));
    }

    /** Adds one row for each dose time of the take array. */
    private synchronized JsonObject addMedicine(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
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
        Account account = signedIn(params, "请重新登录");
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
        Account account = signedIn(params, "请重新登录");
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
        return reply("", gson.toJsonTree(tagsOf(signedIn(params, "请重新登录"))));
    }

    private synchronized JsonObject addLabel(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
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
        Account account = signedIn(params, "请重新登录");
        JsonObject tag = findTag(account, params.get("id"));
        if (tag == null || !"2".equals(tag.get("type").getAsString())) {
            return reply(404, "标签不存在");
        }
        tag.addProperty("name", params.get("name"));
        return reply(200, "修改成功");
    }

    private synchronized JsonObject deleteLabel(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        JsonObject tag = findTag(account, params.get("id"));
        if (tag == null || !"2".equals(tag.get("type").getAsString())) {
            return reply(404, "标签不存在");
        }
        tagsOf(account).remove(tag);
        return reply(200, "删除成功");
    }

    // bpw: a device counts as activated once the user's deposit order for its serial is paid
    private synchronized JsonObject deviceStatus(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        int status = 0;
        for (Order order : cashOrders.getOrDefault(account.uid, new ArrayList<>())) {
            if ("2".equals(order.payStatus) && order.deviceSn.equals(params.get("sn"))) {
                status = 1;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("status_id", status);
        return reply(data);
    }

    // Settings: password change, feedback, the published app version and its package.
    /** Feedback texts each account sent, by uid, in the order sent. */
    private final Map<String, List<String>> feedbacks = new ConcurrentHashMap<>();
    /** The published version: name, description, code, and the package served at /apk/. */
    private String appVersionName;
    private String appDescription;
    private int appVersionCode;
    private byte[] appPackage;

    /** Publishes an app version on the server, with the package file that is downloaded for it. */
    public synchronized void publishApp(int versionCode, String versionName, String description, byte[] apk) {
        appVersionCode = versionCode;
        appVersionName = versionName;
        appDescription = description;
        appPackage = apk;
    }

    /** The feedback texts that the account of the mobile sent. */
    public List<String> feedbackOf(String mobile) {
        return feedbacks.getOrDefault(accounts.get(mobile).uid, new ArrayList<>());
    }

    private synchronized JsonObject editPassword(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        if (!account.password.equals(params.get("oldpassword"))) {
            return reply(412, "原密码不正确");
        }
        String password = params.get("password");
        if (password == null || password.isEmpty()) {
            return reply(400, "新密码不能为空");
        }
        account.password = password;
        return reply(200, "密码修改成功");
    }

    private JsonObject feedback(Map<String, String> params) {
        Account account = signedIn(params, "请先登录");
        String content = params.get("content");
        if (content == null || content.trim().isEmpty()) {
            return reply(400, "意见不能为空");
        }
        feedbacks.computeIfAbsent(account.uid, uid -> new CopyOnWriteArrayList<>()).add(content);
        return reply(200, "提交成功");
    }

    private synchronized JsonObject version(Map<String, String> params) {
        if (appPackage == null) {
            return reply(404, "暂无版本");
        }
        JsonObject data = new JsonObject();
        data.addProperty("name", appVersionName);
        data.addProperty("description", appDescription);
        data.addProperty("version", appVersionName);
        data.addProperty("versionCode", appVersionCode);
        data.addProperty("downloadUrl", url() + "/apk/patient-" + appVersionCode + ".apk");
        data.addProperty("forceupdate", "0");
        JsonObject reply = reply(200, "");
        reply.add("data", data);
        return reply;
    }

    /** Serves the published package, whole or the byte range that a Range header asks for. */
    private void apkFile(HttpExchange exchange) throws IOException {
        byte[] apk;
        synchronized (this) {
            apk = appPackage;
        }
        if (apk == null || !exchange.getRequestURI().getPath().equals("/apk/patient-" + appVersionCode + ".apk")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        int from = 0;
        int to = apk.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-");
            from = Integer.parseInt(bounds[0]);
            if (bounds.length > 1 && !bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(apk, from, to - from + 1);
        }
    }

    // calendar: the days that have reports, and one day's reports of some kinds, page by page
    /** The names of the kinds of report by casetype. */
    private static final Map<Integer, String> KIND_NAMES = new HashMap<>();

    static {
        for (int casetype : new int[]{3, 20, 22, 24}) {
            KIND_NAMES.put(casetype, "动态血氧");
        }
        KIND_NAMES.put(5, "肺功能");
        KIND_NAMES.put(23, "动态血压");
        KIND_NAMES.put(25, "多参监护");
        KIND_NAMES.put(26, "低氧血症");
        KIND_NAMES.put(27, "体征监测");
    }

    /** A doctor confirms a child's report, which its owner can then open. */
    public void confirmChildReport(String id) {
        reportOf(id).childConfirmed = true;
    }

    /** The reports of params' uid, the caller's own or a family member's, from start (s, inclusive) to end (exclusive), oldest first; null without a login. */
    private synchronized java.util.List<Report> reportsOf(Map<String, String> params, long start, long end) {
        Account account = user(params);
        if (account == null) {
            return null;
        }
        java.util.List<Report> found = new java.util.ArrayList<>();
        for (Report report : reports.values()) {
            if ((report.uid.equals(account.uid) || families.getOrDefault(account.uid, Map.of()).containsKey(report.uid)) && report.uid.equals(params.get("uid")) && report.startTime >= start && report.startTime < end) {
                found.add(report);
            }
        }
        found.sort((a, b) -> Long.compare(a.startTime, b.startTime));
        return found;
    }

    private static long number(Map<String, String> params, String name, long otherwise) {
        try {
            return Long.parseLong(String.valueOf(params.get(name)));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private JsonObject calendar(Map<String, String> params) {
        java.util.List<Report> found = reportsOf(params, number(params, "start_time", 0), number(params, "end_time", 0));
        if (found == null) {
            return reply(401, "请先登录");
        }
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (Report report : found) {
            JsonObject item = new JsonObject();
            item.addProperty("report_time", report.startTime);
            item.addProperty("report_type", report.casetype);
            item.addProperty("severity", report.severity);
            list.add(item);
        }
        JsonObject reply = reply(200, "成功");
        reply.add("data", list);
        return reply;
    }

    /** The reports of the day (s) of the casetypes asked for (all without casetype), limit a page. */
    private JsonObject dayReports(Map<String, String> params) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(number(params, "day", 0) * 1000);
        day.add(Calendar.DAY_OF_MONTH, 1);
        java.util.List<Report> found = reportsOf(params, number(params, "day", 0), day.getTimeInMillis() / 1000);
        if (found == null) {
            return reply(401, "请先登录");
        }
        String casetype = params.get("casetype");
        if (casetype != null) {
            java.util.List<String> kinds = java.util.Arrays.asList(casetype.split(","));
            found.removeIf(report -> !kinds.contains(String.valueOf(report.casetype)));
        }
        long limit = Math.max(1, number(params, "limit", 20));
        long from = (Math.max(1, number(params, "page", 1)) - 1) * limit;
        com.google.gson.JsonArray plist = new com.google.gson.JsonArray();
        for (long i = from; i < found.size() && i < from + limit; i++) {
            plist.add(listItem(found.get((int) i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("count", String.valueOf(found.size()));
        data.add("plist", plist);
        JsonObject reply = reply(200, "成功");
        reply.add("data", data);
        return reply;
    }

    /** A report as the report lists show and open it. */
    private JsonObject listItem(Report report) {
        JsonObject item = new JsonObject();
        item.addProperty("id", String.valueOf(report.id));
        item.addProperty("casetype", String.valueOf(report.casetype));
        item.addProperty("typename", KIND_NAMES.get(report.casetype));
        item.addProperty("report_time", clock(report.startTime, "yyyy-MM-dd HH:mm:ss"));
        item.addProperty("report_time2", String.valueOf(report.startTime));
        item.addProperty("reportfilename", reportFile(String.valueOf(report.id)));
        item.addProperty("is_child", report.child ? "1" : "0");
        item.addProperty("is_child_confirmed", report.childConfirmed ? "1" : "0");
        if (report.page.has("version")) {
            item.addProperty("version", report.page.get("version").getAsString());
        }
        if (report.page.has("diagnosis")) {
            JsonObject diagnostic = new JsonObject();
            diagnostic.add("diagnosis", report.page.get("diagnosis"));
            item.addProperty("report_diagnostic", gson.toJson(diagnostic));
        } else if (report.page.has("items") && report.page.getAsJsonObject("items").has("report_diagnostic")) {
            item.add("report_diagnostic", report.page.getAsJsonObject("items").get("report_diagnostic"));
        }
        JsonObject severity = new JsonObject();
        severity.addProperty("degree", "level" + report.severity);
        severity.addProperty("degree_title", report.degree);
        item.add("severity", severity);
        return item;
    }

    // My service: the patient's service info (person, history, device parameters) and the service records
    private static final String[] SERVICE_FIELDS = {"uname", "sex", "birthday", "mobile", "nation", "address", "height",
            "weight", "bmi", "waist", "is_smoke", "smoke_year", "smoke_count", "calibration_mpr", "patient_info",
            "para_info", "device_info"};
    private final Map<String, JsonObject> serviceInfos = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> serviceRecords = new ConcurrentHashMap<>();
    private int nextServiceRecordId = 1;

    private JsonObject serviceInfoOf(Account account) {
        return serviceInfos.computeIfAbsent(account.uid, uid -> {
            JsonObject info = new JsonObject();
            info.addProperty("patient_uid", uid);
            info.addProperty("uname", account.nickname);
            info.addProperty("mobile", account.mobile);
            info.addProperty("birthday", "");
            return info;
        });
    }

    /**
     * A service record as the doctor enters it after a titration (type 1) or a follow-up (type 2):
     * the prescribed settings (para_info JSON) and the advice; the patient's info and device
     * parameters are taken as they are stored now.
     */
    public synchronized JsonObject addServiceRecord(String mobile, int type, String paraInfo, String advice, String adjust, String others) {
        Account account = accounts.get(mobile);
        JsonObject info = serviceInfoOf(account);
        JsonObject record = new JsonObject();
        record.addProperty("id", nextServiceRecordId++);
        record.addProperty("type", type);
        record.addProperty("ctime", System.currentTimeMillis() / 1000);
        record.addProperty("patientUid", Integer.parseInt(account.uid));
        record.addProperty("para_info", paraInfo);
        record.addProperty("advice", advice);
        record.addProperty("adjust", adjust);
        record.addProperty("others", others);
        for (String field : new String[]{"device_info", "patient_info"}) {
            if (info.has(field)) {
                record.add(field, info.get(field));
            }
        }
        serviceRecords.computeIfAbsent(account.uid, uid -> new CopyOnWriteArrayList<>()).add(record);
        return record;
    }

    private JsonObject serviceInfo(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        JsonObject info = serviceInfoOf(account).deepCopy();
        int age = age(info.has("birthday") ? info.get("birthday").getAsString() : "");
        if (age >= 0) {
            info.addProperty("age", age);
        }
        return reply("", info);
    }

    private synchronized JsonObject editServiceInfo(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        JsonObject info = serviceInfoOf(account);
        for (String field : SERVICE_FIELDS) {
            if (params.containsKey(field)) {
                info.addProperty(field, params.get(field));
            }
        }
        return reply("保存成功", new com.google.gson.JsonPrimitive("保存成功"));
    }

    private JsonObject serviceHistoryList(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        JsonArray list = new JsonArray();
        for (JsonObject record : serviceRecords.getOrDefault(account.uid, new ArrayList<>())) {
            JsonObject item = new JsonObject();
            for (String field : new String[]{"id", "type", "ctime"}) {
                item.add(field, record.get(field));
            }
            list.add(item);
        }
        return reply("", list);
    }

    /** One record, with the patient as accessUser (numbers as numbers, age from the birthday). */
    private JsonObject serviceHistoryDetail(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        for (JsonObject record : serviceRecords.getOrDefault(account.uid, new ArrayList<>())) {
            if (record.get("id").getAsString().equals(params.get("id"))) {
                JsonObject info = serviceInfoOf(account);
                JsonObject user = new JsonObject();
                for (String field : SERVICE_FIELDS) {
                    if (info.has(field)) {
                        user.add(field, info.get(field));
                    }
                }
                for (String field : new String[]{"sex", "height", "weight", "waist", "is_smoke", "smoke_year", "smoke_count", "calibration_mpr"}) {
                    user.addProperty(field, number(info, field));
                }
                user.addProperty("patientUid", Integer.parseInt(account.uid));
                user.addProperty("age", Math.max(0, age(info.has("birthday") ? info.get("birthday").getAsString() : "")));
                JsonObject detail = record.deepCopy();
                detail.add("accessUser", user);
                return reply("", detail);
            }
        }
        return reply(404, "记录不存在");
    }

    private static int number(JsonObject info, String field) {
        try {
            return info.has(field) ? (int) Double.parseDouble(info.get(field).getAsString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Full years since a birthday written yyyy/MM/dd or yyyy-MM-dd, or -1. */
    private static int age(String birthday) {
        try {
            java.time.LocalDate born = java.time.LocalDate.parse(birthday.replace('/', '-'));
            return java.time.Period.between(born, java.time.LocalDate.now()).getYears();
        } catch (java.time.format.DateTimeParseException e) {
            return -1;
        }
    }

    /** The user's sleep reports (those graded by severity), oldest first. */
    private List<Report> gradedReports(Account account) {
        List<Report> graded = new ArrayList<>();
        for (Report report : reports.values()) {
            if (report.uid.equals(account.uid) && report.page != null && report.page.has("severity_new")) {
                graded.add(report);
            }
        }
        graded.sort((a, b) -> Long.compare(a.startTime, b.startTime));
        return graded;
    }

    /** How many of the user's reports are normal, light, moderate and severe. */
    private JsonObject serviceReportStat(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        int[] counts = new int[4];
        List<Report> graded = gradedReports(account);
        for (Report report : graded) {
            counts[report.page.get("severity_new").getAsInt()]++;
        }
        JsonObject stat = new JsonObject();
        stat.addProperty("patient_uid", account.uid);
        stat.addProperty("count", graded.size());
        stat.addProperty("statis_normalcount", counts[0]);
        stat.addProperty("statis_lightcount", counts[1]);
        stat.addProperty("statis_midcount", counts[2]);
        stat.addProperty("statis_severecount", counts[3]);
        JsonArray list = new JsonArray();
        list.add(stat);
        JsonObject data = new JsonObject();
        data.add("list", list);
        return reply("", data);
    }

    /** The ODI4 of each of the user's sleep reports, oldest first. */
    private JsonObject serviceOdi(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        JsonArray list = new JsonArray();
        for (Report report : gradedReports(account)) {
            if (report.trend != null && report.trend.has("odi_4")) {
                JsonObject odi = new JsonObject();
                odi.addProperty("report_time", report.startTime);
                odi.addProperty("odi4", report.trend.get("odi_4").getAsFloat());
                list.add(odi);
            }
        }
        return reply("", list);
    }

    // SpO209 wrist oximeter: its single-lead ECG recordings
    /** A single-lead ECG report (case type 19): each recording's time and heart rate, graded abnormal for a rate under 60 or over 100. */
    private void ecgReport(Report report, JsonObject record, JsonObject patient) {
        JsonArray recordings = record.getAsJsonArray("Data");
        report.casetype = 19;
        report.startTime = recordings.get(0).getAsJsonObject().get("start_time").getAsLong();
        JsonObject items = new JsonObject();
        items.addProperty("report_time", clock(report.startTime, "yyyy-MM-dd HH:mm"));
        items.addProperty("count", recordings.size());
        report.lines.add("ECG report " + items.get("report_time").getAsString() + ", " + recordings.size() + " recordings");
        report.degree = "正常";
        for (JsonElement recording : recordings) {
            JsonObject r = recording.getAsJsonObject();
            int rate = Integer.parseInt(r.get("Pulse").getAsString());
            if (rate < 60 || rate > 100) {
                report.degree = "异常";
            }
            report.lines.add(clock(r.get("start_time").getAsLong(), "HH:mm:ss") + " heart rate " + r.get("Pulse").getAsString()
                    + ", " + r.getAsJsonArray("Data").size() + " samples");
        }
        report.page = new JsonObject();
        report.page.add("patientInfo", patient);
        report.page.add("items", items);
    }

    // mecenter: the profile as the me tab shows it, from what the profile screens saved
    private JsonObject getProfile(Map<String, String> params) {
        Account account = signedIn(params, "请重新登录");
        JsonObject profile = profile(account);
        JsonObject user = new JsonObject();
        user.addProperty("nickname", account.nickname);
        user.addProperty("name", profile.get("realname").getAsString());
        user.addProperty("telephone", account.mobile);
        user.addProperty("avatar", profile.has("avatar") ? profile.get("avatar").getAsString() : "");
        user.addProperty("sex", "2".equals(profile.get("sex").getAsString()) ? 1 : 0);
        user.add("birthday", profile.get("birthday"));
        for (String field : new String[]{"height", "weight", "calibration_mpr"}) {
            try {
                user.addProperty(field, (int) Double.parseDouble(profile.get(field).getAsString()));
            } catch (RuntimeException e) {
                // not filled in
            }
        }
        return reply("", user);
    }
}
