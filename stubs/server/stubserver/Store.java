/*
 * Replacement for the app's backend, which can't be had: its state, kept in memory. Accounts, tokens, SMS codes,
 * waybills with their reserves, products, trackings and receipts, messages, addresses, bank cards, balances and
 * the uploaded files. Field names of the classes written out as JSON are the keys the app's Gson models read.
 * Tests read and change these fields directly (e.g. lastSms, users, waybills, latestVersion, autoAudit).
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    public final Map<Integer, Waybill> waybills = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Address> addresses = new ArrayList<>();
    public final Map<String, byte[]> files = new HashMap<>();
    /** mobile -> the last SMS code sent to it, whatever its type. */
    public final Map<String, String> lastSms = new HashMap<>();
    /** "type:mobile" -> {code, sent at}. */
    final Map<String, Object[]> codes = new HashMap<>();
    /** get_config values: agreement texts, their versions, the advance-payment rate. */
    public final Map<String, String> configs = new LinkedHashMap<>(Seed.CONFIGS);

    // Settings.
    public int latestVersion = 1;
    public String latestVersionName = "1.0";
    public String servicePhone = "400-800-1234";
    /** Profiles with name, ID card (and, for drivers, the driving licence photo) are approved at once. */
    public boolean autoAudit = true;
    public int pointsPerWaybill = 10;
    public String referralAmount = "20.00", presenteeAmount = "10.00";
    /** An open waybill nobody reserved within this many seconds of its release asks the owner to republish. */
    public int staleSeconds = 86400;
    public int locationInterval = 300, pageSize = 10, codeLifetime = 600;

    final SecureRandom random = new SecureRandom();
    private int seq = 1;

    int nextId() { return seq++; }

    static int now() { return (int) (System.currentTimeMillis() / 1000); }

    // ---- records ----

    public static class User {
        public int id, accountId, audit, sex, points, referrer, createdAt, positionAt, payPwdVerifiedAt;
        public String mobile, userType, referenceCode, name = "", idCard = "", company = "", email = "", fax = "",
                title = "", zip = "", province = "", city = "", county = "", town = "", street = "";
        public String lastX, lastY, lastProvince = "", lastCity = "", lastCounty = "", lastStreet = "";
        public double balance;
        public boolean rewarded;
        String salt, pwd, payPwd;
        public Vehicle vehicle;
        public Bank bank;
        public final String[] images = new String[8];
        public final List<Txn> txns = new ArrayList<>();
        /** Scores this user received (0..5): from owners for a driver, from drivers for an owner. */
        public final List<Double> ratings = new ArrayList<>();
    }

    public static class Vehicle {
        public int id, productionOn, typeId, categoryId;
        public String plate = "", engineNumber = "", station = "";
        public double limitWeight, limitCube, length;
    }

    public static class Bank {
        public int id;
        public String bankId = "", bankName = "", name = "", number = "", province = "", city = "", accountType = "",
                mobile = "", idType = "", idNumber = "";
        public boolean enable;
    }

    public static class Txn {
        public int waybill_id, kind, created_at;
        public double before_balance, after_balance;
        public String subject, remark;
    }

    public static class Reserve {
        public int id, waybillId, driverId, payWay, status = 1, createdAt;
        public String price;
    }

    public static class ProductParams {
        public String sku = "", name = "", short_name = "", price = "0", specification = "";
    }

    public static class Product {
        public int id, product_id, waybill_id, damage_cause_id, damage_type_id, created_at, updated_at;
        public String qty, receive_qty, damage_total = "0", custom_num = "", cause = "", type = "", product_unit = "件";
        public double transport_unit_qty;
        public ProductParams product_params = new ProductParams();
    }

    public static class Tracking {
        public int id, waybill_id, status, abnormal, created_at;
        public String remark, province, city, county, street, x, y;
    }

    public static class Message {
        public int id, messageable_id, status, user_id, account_id, created_at, updated_at;
        public boolean read;
        public String message_type, messageable_type = "Waybill", send_mode = "app", subject, content,
                created_by = "", created_method = "", created_ip = "";
    }

    public static class Address {
        public int id, user_id, kind;
        public String name, mobile, province, city, county, town = "", street;
    }

    public static class Owner {
        public int audit, sent_waybill_count, success_waybill_count;
        public double average_store;
        public String name;
    }

    /** A waybill as the app's Waybill model reads it; transient fields stay on the server. */
    public static class Waybill {
        public int id, account_id, address_id, to_address_id, carrier_id, driver_id, user_id, status, confirm_status,
                kind, plan_id, order_id, parent_id, site_id, vehicle_id, vehicle_type_id, product_type_id,
                transport_mode_id, time_limit, package_num, price_type, release_type, pay_way, selected_pay_way,
                release_count, release_no, own_delivery, last_message, waybill_release_point, reserve_count,
                owner_audit, sent_waybill_count, success_waybill_count, created_at, updated_at, plan_loading_at,
                first_plan_loading_at, loading_at, leave_at, arrival_at, decided_at, confirm_at, received_at,
                report_at, release_at;
        public String province = "", city = "", county = "", town = "", street = "", x = "", y = "",
                to_province = "", to_city = "", to_county = "", to_town = "", to_street = "", to_x = "", to_y = "",
                to_name = "", to_mobile = "", to_phone = "", to_company = "", name = "", mobile = "", phone = "",
                company = "", remark = "", product_type_name = "", product_description = "",
                vehicle_category_name = "", vehicle_type_name = "", release_price = "0.00", original_price = "0.00",
                waybill_release_price = "0.00", transaction_price = "0.00", pay_way_show = "", driver_name2 = "",
                driver_mobile = "", license_plate = "", custom_num = "", owner_name = "", created_ip = "",
                created_method = "app", ed_by = "", updated_by = "", updated_ip = "", updated_method = "";
        public String vehicle_last_x, vehicle_last_y;
        public double weight, cube, distance, owner_average_store;
        public boolean rating, payed, reserved, isCheck, split, collected, shipment_control;
        public Owner owner = new Owner();
        public List<Product> waybill_products = new ArrayList<>();
        transient List<Reserve> reserves = new ArrayList<>();
        transient List<String> receipts = new ArrayList<>();
        transient List<Tracking> trackings = new ArrayList<>();
        transient boolean driverRated, ownerRated, timeLimitControl;
        /** The driver's rating of the owner: its reason codes and remark. */
        public transient String ownerReasons = "", ownerRemark = "";
    }

    // ---- look-ups ----

    public User userByMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token.trim());
        return id == null ? null : users.get(id);
    }

    /** The last code of this type sent to the mobile, or null (types: "1".."6", "bank", "pay"). */
    public String lastCode(String type, String mobile) {
        Object[] c = codes.get(type + ":" + mobile);
        return c == null ? null : (String) c[0];
    }

    // ---- SMS gateway ----

    String sendCode(String type, String mobile) {
        String code = String.valueOf(1000 + random.nextInt(9000)) + (random.nextBoolean() ? random.nextInt(100) : "");
        codes.put(type + ":" + mobile, new Object[] {code, now()});
        lastSms.put(mobile, code);
        System.out.println("[SMS] to " + mobile + ": 您的验证码是 " + code + " (type " + type + ")");
        return code;
    }

    /** True when the code matches the last one of this type for the mobile and is still fresh. */
    boolean checkCode(String type, String mobile, String code, boolean consume) {
        Object[] c = codes.get(type + ":" + mobile);
        boolean ok = c != null && c[0].equals(code) && now() - (Integer) c[1] <= codeLifetime;
        if (ok && consume) codes.remove(type + ":" + mobile);
        return ok;
    }

    // ---- passwords and tokens ----

    void setPassword(User u, String password) {
        u.salt = hex(12);
        u.pwd = hash(u.salt, password);
    }

    boolean passwordOk(User u, String password) { return u.pwd.equals(hash(u.salt, password)); }

    void setPayPassword(User u, String password) { u.payPwd = hash(u.salt, "pay:" + password); }

    boolean payPasswordOk(User u, String password) { return u.payPwd != null && u.payPwd.equals(hash(u.salt, "pay:" + password)); }

    String newToken(User u) {
        String t = hex(16);
        tokens.put(t, u.id);
        return t;
    }

    void revokeTokens(User u) { tokens.values().removeIf(id -> id == u.id); }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String hash(String salt, String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + text).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the audit result (0 pending, 1 approved, 2 rejected); a first approval pays the referral rewards. */
    public void setAudit(User u, int audit) {
        u.audit = audit;
        if (audit != 1 || u.rewarded) return;
        u.rewarded = true;
        User referrer = users.get(u.referrer);
        if (referrer == null) return;
        credit(referrer, Double.parseDouble(referralAmount), 3, 0, "邀请奖励", "邀请的好友" + u.mobile + "认证成功");
        credit(u, Double.parseDouble(presenteeAmount), 3, 0, "注册奖励", "认证成功奖励");
    }

    // ---- money, messages ----

    static String money(double v) { return String.format("%.2f", v); }

    void credit(User u, double amount, int kind, int waybillId, String subject, String remark) {
        Txn t = new Txn();
        t.before_balance = u.balance;
        u.balance = Math.round((u.balance + amount) * 100) / 100.0;
        t.after_balance = u.balance;
        t.kind = kind;
        t.waybill_id = waybillId;
        t.subject = subject;
        t.remark = remark;
        t.created_at = now();
        u.txns.add(t);
    }

    void notify(int userId, String type, int waybillId, String subject, String content) {
        User u = users.get(userId);
        if (u == null) return;
        Message m = new Message();
        m.id = nextId();
        m.user_id = userId;
        m.account_id = u.accountId;
        m.message_type = type;
        m.messageable_id = waybillId;
        m.subject = subject;
        m.content = content;
        m.created_at = m.updated_at = now();
        messages.add(m);
    }

    static double average(List<Double> values) {
        double sum = 0;
        for (double v : values) sum += v;
        return values.isEmpty() ? 0 : Math.round(sum / values.size() * 10) / 10.0;
    }
}
