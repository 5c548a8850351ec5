/*
 * Replacement for the app's backend, which can't be had: the endpoints under /api/v2 that the app calls, each
 * answering from the state in Store. Waybill life: owner publishes (33401) -> drivers grab or bid (33402) ->
 * owner picks a reserve (driver confirms: confirm_status 1, owner confirms: 35101) or assigns a driver directly
 * (35001, driver confirms: 35101) -> driver reports stages (36002 at pickup, 36101 en route, 36102 at delivery)
 * -> owner confirms receipt (39998); the owner may cancel (22500) before the goods leave the pickup point.
 */
package stubserver;

import stubserver.Store.Address;
import stubserver.Store.Bank;
import stubserver.Store.Message;
import stubserver.Store.Product;
import stubserver.Store.Reserve;
import stubserver.Store.Tracking;
import stubserver.Store.User;
import stubserver.Store.Vehicle;
import stubserver.Store.Waybill;
import stubserver.StubServer.Fail;
import stubserver.StubServer.J;
import stubserver.StubServer.Req;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static stubserver.StubServer.ok;

class Api {
    private static final int PUBLISHED = 33401, RESERVED = 33402, ASSIGNED = 35001, ACCEPTED = 35101,
            AT_PICKUP = 36002, EN_ROUTE = 36101, AT_DELIVERY = 36102, DONE = 39998, CANCELLED = 22500;
    private static final String[] STAGE = {"", "到达发货点", "离开发货点", "到达收货点"};
    private final Store s;

    Api(Store s) { this.s = s; }

    void register(StubServer h) {
        h.route("POST", "/sign_in", false, this::signIn);
        h.route("GET", "/get_last_version", false, r -> ok("获取成功").with("no", s.latestVersion)
                .with("name", s.latestVersionName).with("url", r.base + "/uploads/app.apk"));
        h.route("POST", "/users", false, this::register);
        h.route("POST", "/get_mobile_captcha", false, this::captcha);
        h.route("POST", "/users/reset_password", false, this::resetPassword);
        h.route("POST", "/users/update_password", true, this::updatePassword);
        h.route("POST", "/users/change_mobile", true, this::changeMobile);
        h.route("POST", "/users/update", true, this::updateUser);
        h.route("POST", "/users/profile", true, r -> ok("获取成功").with("user_audit", "" + r.user.audit)
                .with("admin_audit", r.user.audit == 1).with("user", user(r.user)));
        h.route("GET", "/users/get_grade_number", true, r -> ok("获取成功").with("user_grade", new J()
                .with("average_store", Store.average(r.user.ratings)).with("points", r.user.points)
                .with("success_waybill_count", count(w -> w.status == DONE && involves(w, r.user)))));
        h.route("GET", "/users/more_profile", true, r -> ok("获取成功").with("user", user(r.user)));
        h.route("POST", "/users/push_message", true, this::messages);
        h.route("POST", "/users/read_message", true, this::readMessages);
        h.route("POST", "/users/get_operate_data", true, r -> operateData());
        h.route("POST", "/users/waybill_score", true, this::scores);
        h.route("GET", "/users/share_messages", true, r -> ok("获取成功").with("amount", s.referralAmount)
                .with("presentee_amount", s.presenteeAmount).with("reference_code", r.user.referenceCode)
                .with("registered_count", s.users.values().stream().filter(u -> u.referrer == r.user.id).count())
                .with("image_url", r.base + "/share.png"));
        h.route("GET", "/user_balance_transactions", true, this::transactions);
        h.route("GET", "/users/have_pay_password", true, r -> ok(r.user.payPwd != null ? "已设置支付密码"
                : "您还没有设置支付密码，请先设置").with("pay_password", r.user.payPwd != null));
        h.route("GET", "/get_valid_code", true, this::sendValidCode);
        h.route("POST", "/valid_code", true, this::checkValidCode);
        h.route("POST", "/users/reset_pay_password", true, this::resetPayPassword);
        h.route("POST", "/users/withdraw", true, this::withdraw);
        h.route("POST", "/users/banks", true, r -> ok("获取成功").with("banks", Seed.objects(Seed.BANKS)));
        h.route("POST", "/users/bank_account", true, this::saveBankAccount);
        h.route("POST", "/users/get_bank_account", true, r -> ok("获取成功")
                .with("bank_account", r.user.bank == null ? new J() : bank(r.user.bank)));
        h.route("GET", "/users/get_identification_type", true,
                r -> ok("获取成功").with("identification_type", Seed.IDENTIFICATION_TYPES));
        h.route("POST", "/bank_accounts/sent_message", true, this::bankMessage);
        h.route("POST", "/bank_accounts/open_shortcut", true, this::openShortcut);
        h.route("DELETE", "/bank_accounts/{id}", true, this::deleteBank);
        h.route("POST", "/trackings/receive_location", true, this::receiveLocation);
        h.route("GET", "/get_vehicle_type", true, r -> ok("获取成功").with("tags", Seed.VEHICLE_TYPES));
        h.route("GET", "/get_vehicle_category", true, r -> ok("获取成功").with("tags", Seed.VEHICLE_CATEGORIES));
        h.route("GET", "/fetch_product_types", true,
                r -> ok("获取成功").with("product_types", Seed.objects(Seed.PRODUCT_TYPES)));
        h.route("GET", "/fetch_damage_cause", true, r -> ok("获取成功").with("cause", Seed.objects(Seed.DAMAGE_CAUSES)));
        h.route("GET", "/fetch_damage_type", true, r -> ok("获取成功").with("types", Seed.objects(Seed.DAMAGE_TYPES)));
        h.route("GET", "/get_nearby_vehicles", true, this::nearbyVehicles);
        h.route("POST", "/configs/get_config", true, this::config);
        h.route("GET", "/evaluates/rating_reason_owner", true,
                r -> ok("获取成功").with("rating_reason_driver", Seed.ratingReasons(r.i("grade"))));
        // guests
        h.route("GET", "/ways", false, r -> list(r, s.waybills.values().stream()
                .filter(w -> open(w) && w.driver_id == 0 && w.release_type != 2), "", "暂无货源"));
        h.route("GET", "/ways/telephone", false, r -> ok("获取成功").with("telephone", s.servicePhone));
        h.route("GET", "/ways/{id}", false, r -> ok("获取成功").with("waybill", view(waybill(r.id), null)));
        // drivers
        h.route("POST", "/drivers/sources", true, this::sources);
        h.route("POST", "/drivers/progress_list", true, r -> list(r, s.waybills.values().stream().filter(w ->
                w.driver_id == r.user.id && w.status >= ASSIGNED && w.status < DONE), r.p("waybill_id"), "暂无运单"));
        h.route("POST", "/drivers/history_list", true, r -> list(r, s.waybills.values().stream().filter(w ->
                w.driver_id == r.user.id && (w.status == DONE || w.status == CANCELLED)), r.p("waybill_id"), "暂无运单"));
        h.route("POST", "/drivers/search_waybills_by_status", true, r -> ok("获取成功")
                .with("waybills", stageList(r.user, r.i("status"))));
        h.route("POST", "/drivers/batch_commit_waybill_tracks", true, this::batchCommit);
        h.route("GET", "/drivers/{id}", true, r -> ok("获取成功").with("waybill", view(waybill(r.id), r.user)));
        h.route("POST", "/drivers/{id}/confirm_owner", true, this::confirmOwner);
        h.route("POST", "/drivers/{id}/evaluated_owner", true, this::rateOwner);
        h.route("GET", "/drivers/{id}/receipts", true, r -> ok("获取成功").with("receipts", waybill(r.id).receipts));
        h.route("POST", "/drivers/{id}/upload_receipt", true, this::uploadReceipt);
        h.route("POST", "/reserve_order/{id}", true, this::reserve);
        h.route("POST", "/plans/{id}/update_status", true, this::updateStatus);
        // owners
        h.route("GET", "/waybills", true, this::ownerList);
        h.route("POST", "/waybills", true, this::publish);
        h.route("POST", "/waybills/select_driver", true, this::drivers);
        h.route("GET", "/waybills/{id}", true, r -> {
            Waybill w = waybill(r.id);
            return ok("获取成功").with("trackings", w.trackings).with("waybill", view(w, r.user));
        });
        h.route("POST", "/waybills/{id}/driver_rating", true, this::rateDriver);
        h.route("POST", "/waybills/{id}/cancel", true, this::cancel);
        h.route("POST", "/waybills/{id}/resubmit", true, this::resubmit);
        h.route("GET", "/waybills/{id}/reserves", true, this::reserves);
        h.route("GET", "/waybills/{id}/receipts", true, r -> ok("获取成功").with("receipts", waybill(r.id).receipts));
        h.route("POST", "/waybills/{id}/confirm_receive", true, r -> complete(own(r), false));
        h.route("POST", "/waybills/{id}/confirm_receive_spot", true, this::confirmSpot);
        h.route("POST", "/waybills/{id}/handle_waybill", true, this::handleDamage);
        h.route("POST", "/waybills/{id}/payments/sent_message", true, this::paymentCode);
        h.route("POST", "/owners/{id}/select_reserve", true, this::selectReserve);
        h.route("POST", "/owners/{id}/confirm_driver", true, this::confirmDriver);
        h.route("POST", "/owners/{id}/driver_message", true, this::driverMessage);
        h.route("GET", "/addresses", true, r -> ok("获取成功").with("addresses", addresses(r.user, r.i("kind"))));
        h.route("POST", "/addresses", true, this::addAddress);
    }

    private static Fail fail(String msg) { return new Fail(400, msg); }

    private static String display(User u) { return u.name.isEmpty() ? u.mobile : u.name; }

    private static boolean open(Waybill w) { return w.status == PUBLISHED || w.status == RESERVED; }

    private boolean involves(Waybill w, User u) { return w.user_id == u.id || w.driver_id == u.id; }

    private long count(Predicate<Waybill> p) { return s.waybills.values().stream().filter(p).count(); }

    private Waybill waybill(int id) {
        Waybill w = s.waybills.get(id);
        if (w == null) throw new Fail(404, "运单不存在");
        return w;
    }

    /** The request's waybill, which must belong to the signed-in owner. */
    private Waybill own(Req r) {
        Waybill w = waybill(r.id);
        if (w.user_id != r.user.id) throw fail("无权操作此运单");
        return w;
    }

    private Reserve activeReserve(Waybill w, int driverId) {
        for (Reserve res : w.reserves) if (res.driverId == driverId && res.status == 1) return res;
        return null;
    }

    private int activeReserves(Waybill w) { return (int) w.reserves.stream().filter(res -> res.status == 1).count(); }

    /** Waybills released to "related" drivers only (release_type 2) show to drivers this owner has worked with. */
    private boolean visibleTo(Waybill w, User driver) {
        return w.release_type != 2 || s.waybills.values().stream().anyMatch(o -> o.user_id == w.user_id
                && o.driver_id == driver.id && o.status >= ACCEPTED && o.status <= DONE);
    }

    /** Fills the fields computed from the state: owner figures, reserve count, the republish hint, "reserved", and
     * "rating" as the viewer's side has rated (the driver the owner, or the owner the driver). */
    private Waybill view(Waybill w, User viewer) {
        User o = s.users.get(w.user_id);
        w.owner.name = w.owner_name = display(o);
        w.owner.audit = w.owner_audit = o.audit;
        w.owner.average_store = w.owner_average_store = Store.average(o.ratings);
        w.owner.sent_waybill_count = w.sent_waybill_count = (int) count(x -> x.user_id == o.id);
        w.owner.success_waybill_count = w.success_waybill_count = (int) count(x -> x.user_id == o.id && x.status == DONE);
        w.reserve_count = activeReserves(w);
        w.last_message = w.status == PUBLISHED && w.reserve_count == 0 && Store.now() - w.release_at > s.staleSeconds ? 1 : 0;
        w.reserved = viewer != null && w.price_type == 1 && activeReserve(w, viewer.id) != null;
        w.rating = viewer != null && viewer.id == w.driver_id ? w.driverRated : w.ownerRated;
        return w;
    }

    /** Newest first, the page after the id in cursor ("" = first page). */
    private J list(Req r, java.util.stream.Stream<Waybill> waybills, String cursor, String emptyMsg) {
        int before = cursor.matches("\\d{1,9}") ? Integer.parseInt(cursor) : Integer.MAX_VALUE;
        List<Waybill> page = waybills.filter(w -> w.id < before).sorted(Comparator.comparingInt((Waybill w) -> -w.id))
                .limit(s.pageSize).map(w -> view(w, r.user)).collect(Collectors.toList());
        return ok(page.isEmpty() ? emptyMsg : "获取成功").with("waybills", page);
    }

    // ---------------------------------------------------------------- accounts

    private J user(User u) {
        J pictures = new J();
        for (int n = 1; n <= 7; n++) if (u.images[n] != null) pictures.with("image" + n, u.images[n]);
        Vehicle v = u.vehicle;
        J vehicle = new J();
        if (v != null) {
            J f = driverFacts(u);
            vehicle.with("name", f.get("vehicle_type")).with("plate", v.plate).with("length", v.length)
                    .with("weight", v.limitWeight).with("cube", v.limitCube)
                    .with("category", Seed.name(Seed.VEHICLE_CATEGORIES, "" + v.categoryId, 1))
                    .with("vehicle_station", v.station).with("vehicle_finished_count", f.get("finished_count"))
                    .with("vehicle_engine_number", v.engineNumber).with("vehicle_production_on", "" + v.productionOn)
                    .with("vehicle_score", f.get("driver_rating")).with("vehicle_type_id", v.typeId)
                    .with("vehicle_category_id", v.categoryId);
        }
        boolean driver = "Driver".equals(u.userType);
        return new J().with("id", u.id).with("username", u.mobile).with("site_id", 0).with("user_type", u.userType)
                .with("enable", true).with("name", u.name).with("nickname", u.name).with("title", u.title)
                .with("mobile", u.mobile).with("phone", "").with("vehicle_id", v == null ? null : v.id)
                .with("email", u.email).with("telephone", s.servicePhone).with("company", u.company).with("fax", u.fax)
                .with("province", u.province).with("city", u.city).with("county", u.county).with("town", u.town)
                .with("street", u.street).with("zip", u.zip).with("sex", u.sex)
                .with("waybill_count", count(w -> driver ? w.driver_id == u.id && w.status == DONE : w.user_id == u.id))
                .with("audit", u.audit).with("admin_audit", u.audit == 1).with("audit_by", "")
                .with("bank_account_enbale", u.bank != null && u.bank.enable).with("points", u.points)
                .with("reserve_count", s.waybills.values().stream().filter(w -> open(w) && activeReserve(w, u.id) != null).count())
                .with("id_card", u.idCard).with("account_id", u.accountId).with("created_at", u.createdAt)
                .with("vehicle_data", vehicle).with("picture_data", pictures).with("pay_ways", "1")
                .with("account_pay_way", "").with("balance", Store.money(u.balance)).with("reference_code", u.referenceCode);
    }

    private J signIn(Req r) {
        User u = s.userByMobile(r.p("mobile"));
        if (u == null || !s.passwordOk(u, r.p("password"))) throw fail("手机号或密码错误");
        return ok("登录成功").with("token", s.newToken(u)).with("user", user(u));
    }

    private J register(Req r) {
        String mobile = r.p("mobile"), type = r.p("user_type");
        if (mobile.isEmpty()) throw fail("手机号码不能为空");
        if (r.p("password").length() < 6) throw fail("密码长度不能小于6位");
        if (s.userByMobile(mobile) != null) throw fail("该手机号已注册");
        if (!type.equals("1") && !type.equals("2")) throw fail("请选择司机或货主");
        User referrer = null;
        if (!r.p("reference_code").isEmpty()) {
            for (User u : s.users.values()) if (u.referenceCode.equalsIgnoreCase(r.p("reference_code"))) referrer = u;
            if (referrer == null) throw fail("邀请码不存在");
        }
        if (!s.checkCode("1", mobile, r.p("captcha"), true)) throw fail("验证码错误或已过期");
        User u = new User();
        u.id = s.nextId();
        u.accountId = 1000 + u.id;
        u.mobile = mobile;
        u.userType = type.equals("1") ? "Owner" : "Driver";
        u.referrer = referrer == null ? 0 : referrer.id;
        u.createdAt = Store.now();
        do u.referenceCode = s.hex(3).toUpperCase();
        while (s.users.values().stream().anyMatch(o -> o.referenceCode.equals(u.referenceCode)));
        s.setPassword(u, r.p("password"));
        s.users.put(u.id, u);
        return ok("注册成功");
    }

    private J captcha(Req r) {
        String type = r.p("type"), mobile = r.p("mobile");
        if (mobile.isEmpty()) throw fail("手机号码不能为空");
        boolean known = s.userByMobile(mobile) != null;
        if ((type.equals("1") || type.equals("3")) && known) throw fail("该手机号已注册");
        if ((type.equals("2") || type.equals("4")) && !known) throw fail("该手机号未注册");
        if (!type.matches("[1-4]")) throw fail("验证码类型错误");
        if (type.equals("3") && r.user == null) throw new Fail(401, "登录已失效，请重新登录");
        s.sendCode(type, mobile);
        return ok("验证码已发送，请注意查收");
    }

    private J resetPassword(Req r) {
        User u = s.userByMobile(r.p("mobile"));
        if (u == null) throw fail("该手机号未注册");
        if (r.p("password").length() < 6) throw fail("密码长度不能小于6位");
        if (!s.checkCode("2", u.mobile, r.p("captcha"), true)) throw fail("验证码错误或已过期");
        s.setPassword(u, r.p("password"));
        s.revokeTokens(u);
        return ok("修改密码成功");
    }

    private J updatePassword(Req r) {
        User u = r.user;
        if (!s.passwordOk(u, r.p("origin_password"))) throw fail("原密码错误");
        if (r.p("password").length() < 6) throw fail("密码最小6位");
        if (!r.p("password").equals(r.p("password_confirm"))) throw fail("密码不一致");
        s.setPassword(u, r.p("password"));
        s.revokeTokens(u);
        return ok("更新成功请重新登录");
    }

    private J changeMobile(Req r) {
        User u = r.user;
        String mobile = r.p("mobile");
        if (!s.passwordOk(u, r.p("origin_password"))) throw fail("登录密码错误");
        if (s.userByMobile(mobile) != null) throw fail("该手机号已注册");
        if (!s.checkCode("3", mobile, r.p("captcha"), true)) throw fail("验证码错误或已过期");
        u.mobile = mobile;
        s.revokeTokens(u);
        return ok("修改手机成功,请重新登录");
    }

    /** Profile form (plain or multipart with the photos image1..image7); drivers' vehicle fields make the vehicle. */
    private J updateUser(Req r) {
        User u = r.user;
        Map<String, String> fields = new HashMap<>();
        for (String k : new String[] {"name", "id_card", "company", "fax", "title", "street", "zip"})
            if (r.has(k)) fields.put(k, r.p(k));
        u.name = fields.getOrDefault("name", u.name);
        u.idCard = fields.getOrDefault("id_card", u.idCard);
        u.company = fields.getOrDefault("company", u.company);
        u.fax = fields.getOrDefault("fax", u.fax);
        u.title = fields.getOrDefault("title", u.title);
        u.street = fields.getOrDefault("street", u.street);
        u.zip = fields.getOrDefault("zip", u.zip);
        if (r.has("sex")) u.sex = r.i("sex");
        boolean driver = "Driver".equals(u.userType);
        if (driver && r.has("license_plate")) {
            Vehicle v = u.vehicle != null ? u.vehicle : new Vehicle();
            if (v.id == 0) v.id = s.nextId();
            v.plate = r.p("license_plate");
            if (r.has("vehicle_type_id")) v.typeId = r.i("vehicle_type_id");
            if (r.has("vehicle_category_id")) v.categoryId = r.i("vehicle_category_id");
            if (r.has("limit_weight")) v.limitWeight = r.d("limit_weight");
            if (r.has("limit_cube")) v.limitCube = r.d("limit_cube");
            if (r.has("engine_number")) v.engineNumber = r.p("engine_number");
            if (!r.p("production_on").isEmpty()) try {
                v.productionOn = (int) LocalDate.parse(r.p("production_on")).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            } catch (RuntimeException e) {
                throw fail("生产日期格式不正确");
            }
            if (r.has("station_province") || r.has("station_city")) v.station = r.p("station_province") + r.p("station_city");
            u.vehicle = v;
        }
        for (int n = 1; n <= 7; n++) {
            byte[] photo = r.files.get("image" + n);
            if (photo == null || photo.length == 0) continue;
            String name = "user" + u.id + "_image" + n + "_" + s.nextId() + ".jpg";
            s.files.put(name, photo);
            u.images[n] = "/uploads/" + name;
        }
        boolean complete = !u.name.isEmpty() && !u.idCard.isEmpty() && (!driver || u.images[4] != null);
        s.setAudit(u, s.autoAudit && complete ? 1 : 0);
        return ok("保存成功").with("user", user(u));
    }

    private J messages(Req r) {
        List<Message> mine = s.messages.stream().filter(m -> m.user_id == r.user.id)
                .sorted(Comparator.comparingInt((Message m) -> -m.id)).collect(Collectors.toList());
        return ok(mine.isEmpty() ? "暂无消息" : "获取成功").with("count", mine.stream().filter(m -> !m.read).count())
                .with("message", mine);
    }

    private J readMessages(Req r) {
        Matcher m = Pattern.compile("\\d+").matcher(r.p("ids"));
        while (m.find()) {
            int id = Integer.parseInt(m.group());
            for (Message msg : s.messages) if (msg.id == id && msg.user_id == r.user.id) msg.read = true;
        }
        J reply = messages(r);
        reply.put("msg", "已读");
        return reply;
    }

    /** The statistics page ExcelActivity shows: the platform's figures, for Staff only. */
    static String statistics(Store s, User u) {
        String body;
        if (u == null) body = "登录已失效，请重新登录";
        else if (!"Staff".equals(u.userType)) body = "无权查看统计数据";
        else {
            List<Waybill> all = new ArrayList<>(s.waybills.values());
            Object[][] rows = {{"司机", s.users.values().stream().filter(x -> "Driver".equals(x.userType)).count()},
                    {"货主", s.users.values().stream().filter(x -> "Owner".equals(x.userType)).count()},
                    {"待接单运单", all.stream().filter(Api::open).count()},
                    {"运输中运单", all.stream().filter(w -> w.status >= ASSIGNED && w.status < DONE).count()},
                    {"已完成运单", all.stream().filter(w -> w.status == DONE).count()},
                    {"已取消运单", all.stream().filter(w -> w.status == CANCELLED).count()},
                    {"成交金额(元)", Store.money(all.stream().filter(w -> w.status == DONE)
                            .mapToDouble(w -> Double.parseDouble(w.transaction_price)).sum())}};
            StringBuilder t = new StringBuilder("<table border=\"1\">");
            for (Object[] row : rows) t.append("<tr><td>").append(row[0]).append("</td><td>").append(row[1]).append("</td></tr>");
            body = t.append("</table>").toString();
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>统计报表</title></head><body><h3>统计报表</h3>"
                + body + "</body></html>";
    }

    private J operateData() {
        List<Waybill> done = s.waybills.values().stream().filter(w -> w.status == DONE).collect(Collectors.toList());
        double amount = done.stream().mapToDouble(w -> Double.parseDouble(w.transaction_price)).sum();
        String description = "平台会员" + s.users.size() + "人，累计完成运单" + done.size() + "单，交易额" + Store.money(amount) + "元";
        return ok("获取成功").with("operate_data", new J().with("description", description)
                .with("user_count", "" + s.users.size()).with("waybill_count", "" + done.size())
                .with("platform_amount", Store.money(amount)));
    }

    private J scores(Req r) {
        List<J> list = s.waybills.values().stream().filter(w -> w.driver_id == r.user.id && w.status == DONE)
                .sorted(Comparator.comparingInt((Waybill w) -> -w.confirm_at))
                .map(w -> new J().with("waybill_id", w.id).with("confirm_at", w.confirm_at).with("point", w.waybill_release_point))
                .collect(Collectors.toList());
        return ok("获取成功").with("scores", list);
    }

    /** ?month=YYYY-M-01&&page=N, newest first. */
    private J transactions(Req r) {
        String[] month = r.p("month").split("-");
        int page = Math.max(1, r.i("page"));
        List<Store.Txn> list = r.user.txns.stream().filter(t -> {
            ZonedDateTime at = java.time.Instant.ofEpochSecond(t.created_at).atZone(ZoneId.systemDefault());
            return month.length < 2 || (at.getYear() == Integer.parseInt(month[0]) && at.getMonthValue() == Integer.parseInt(month[1]));
        }).sorted(Comparator.comparingInt((Store.Txn t) -> -t.created_at)).skip((long) (page - 1) * s.pageSize)
                .limit(s.pageSize).collect(Collectors.toList());
        return ok(list.isEmpty() ? "没有更多数据" : "获取成功").with("user_balance_transactions", list);
    }

    private J sendValidCode(Req r) {
        String type = r.p("type");
        if (!type.equals("5") && !type.equals("6")) throw fail("验证码类型错误").with("status", "");
        if (type.equals("6") && r.user.payPwd == null)
            throw fail("您还没有设置支付密码，请先设置").with("status", "no_pay_password");
        s.sendCode(type, r.user.mobile);
        return ok("验证码已发送到您的手机" + r.user.mobile.replaceAll("^(\\d{3})\\d{4}", "$1****")).with("status", "");
    }

    private J checkValidCode(Req r) {
        if (!s.checkCode(r.p("type"), r.user.mobile, r.p("captcha"), true)) throw fail("验证码错误或已过期");
        if (r.p("type").equals("5")) r.user.payPwdVerifiedAt = Store.now();
        return ok("验证成功");
    }

    private J resetPayPassword(Req r) {
        User u = r.user;
        if (Store.now() - u.payPwdVerifiedAt > s.codeLifetime) throw fail("请先验证手机验证码");
        if (r.p("pay_password").length() < 6) throw fail("支付密码不能小于6位");
        s.setPayPassword(u, r.p("pay_password"));
        u.payPwdVerifiedAt = 0;
        return ok("设置支付密码成功");
    }

    private J withdraw(Req r) {
        User u = r.user;
        if (u.bank == null) throw fail("请先绑定银行卡");
        if (!s.payPasswordOk(u, r.p("pay_password"))) throw fail("支付密码错误");
        double amount = r.d("amount");
        if (amount <= 0) throw fail("请输入提现金额");
        if (amount > u.balance) throw fail("余额不足");
        String number = u.bank.number;
        s.credit(u, -amount, 2, 0, "提现", "提现到" + u.bank.bankName + "(" + number.substring(Math.max(0, number.length() - 4)) + ")");
        return ok("提现申请已提交").with("balance", Store.money(u.balance));
    }

    private J bank(Bank b) {
        return new J().with("id", b.id).with("name", b.name).with("number", b.number).with("bank_id", b.bankId)
                .with("bank_name", b.bankName).with("province", b.province).with("city", b.city)
                .with("account_type", b.accountType).with("enable", b.enable).with("mobile", b.mobile);
    }

    /** A card from the form fields, after the login-mobile code (type 4) and the pay password are checked. */
    private Bank cardFromForm(Req r, boolean consumeCode, boolean bankReply) {
        User u = r.user;
        String problem = u.payPwd == null ? "您还没有设置支付密码，请先设置"
                : r.p("name").isEmpty() ? "请填写持卡人姓名" : !r.p("name").matches("[\\u4e00-\\u9fa5]+") ? "持卡人姓名只能为中文"
                : r.p("number").isEmpty() ? "请填写银行卡号"
                : Seed.name(Seed.BANKS, r.p("bank_id"), 0).isEmpty() ? "请选择开户行"
                : r.p("city").isEmpty() ? "请选择开户地" : !s.payPasswordOk(u, r.p("pay_password")) ? "支付密码错误"
                : !s.checkCode("4", u.mobile, r.p("captcha"), consumeCode) ? "验证码错误或已过期" : null;
        if (problem != null) throw bankReply ? fail(problem).with("message", problem) : fail(problem);
        Bank b = new Bank();
        b.id = s.nextId();
        b.name = r.p("name");
        b.number = r.p("number").replace(" ", "");
        b.bankId = r.p("bank_id");
        b.bankName = Seed.name(Seed.BANKS, b.bankId, 0);
        b.province = r.p("province");
        b.city = r.p("city");
        b.accountType = r.p("account_type");
        return b;
    }

    private J saveBankAccount(Req r) {
        if (r.user.payPwd == null) return ok("您还没有设置支付密码，请先设置").with("pay_password", false);
        Bank b = cardFromForm(r, true, false);
        if (r.user.bank != null) b.enable = r.user.bank.enable;
        r.user.bank = b;
        return ok("银行卡保存成功").with("pay_password", true).with("bank_account", bank(b));
    }

    /** Quick pay, step 1: a code to the mobile the bank holds (replies carry "message"). */
    private J bankMessage(Req r) {
        if (r.user.bank == null) cardFromForm(r, false, true);
        String problem = r.p("mobile").isEmpty() ? "请输入银行预留手机号"
                : r.p("identification_number").isEmpty() ? "请输入有效证件号码" : null;
        if (problem != null) throw fail(problem).with("message", problem);
        s.sendCode("bank", r.p("mobile"));
        return ok("验证码已发送到银行预留手机").with("message", "验证码已发送到银行预留手机");
    }

    /** Quick pay, step 2: checks the bank code and binds the card with quick pay on or off. */
    private J openShortcut(Req r) {
        User u = r.user;
        Bank b = u.bank != null ? u.bank : cardFromForm(r, false, true);
        if (!s.checkCode("bank", r.p("mobile"), r.p("captcha_bank"), true))
            throw fail("银行验证码错误或已过期").with("message", "银行验证码错误或已过期");
        if (u.bank == null) s.checkCode("4", u.mobile, r.p("captcha"), true);
        b.mobile = r.p("mobile");
        b.idType = r.p("identification_type");
        b.idNumber = r.p("identification_number");
        b.enable = r.p("enable").equals("1") || r.p("enable").equals("true");
        u.bank = b;
        String msg = b.enable ? "快捷支付开通成功" : "银行卡绑定成功";
        return ok(msg).with("message", msg);
    }

    private J deleteBank(Req r) {
        if (r.user.bank == null || r.user.bank.id != r.id) throw fail("银行卡不存在");
        r.user.bank = null;
        return ok("删除成功");
    }

    private J receiveLocation(Req r) {
        User u = r.user;
        if (r.p("x").matches("-?[\\d.]+") && r.p("y").matches("-?[\\d.]+")) {
            u.lastX = r.p("x");
            u.lastY = r.p("y");
            u.lastProvince = r.p("province");
            u.lastCity = r.p("city");
            u.lastCounty = r.p("county");
            u.lastStreet = r.p("street");
            u.positionAt = r.i("position_at") > 0 ? r.i("position_at") : Store.now();
            for (Waybill w : s.waybills.values())
                if (w.driver_id == u.id && w.status >= ACCEPTED && w.status < DONE) {
                    w.vehicle_last_x = u.lastX;
                    w.vehicle_last_y = u.lastY;
                }
        }
        return ok("上报成功").with("next_receive", Store.now() + s.locationInterval);
    }

    private J nearbyVehicles(Req r) {
        double x = r.d("x"), y = r.d("y");
        int quantity = r.i("quantity") > 0 ? r.i("quantity") : 10;
        List<J> list = s.users.values().stream().filter(u -> "Driver".equals(u.userType) && u.lastX != null)
                .sorted(Comparator.comparingDouble(u -> km(x, y, Double.parseDouble(u.lastX), Double.parseDouble(u.lastY))))
                .limit(quantity).map(u -> new J().with("last_x", Double.parseDouble(u.lastX))
                        .with("last_y", Double.parseDouble(u.lastY)).with("driver_name", display(u))
                        .with("driver_mobile", u.mobile).with("license_plate", u.vehicle == null ? "" : u.vehicle.plate))
                .collect(Collectors.toList());
        return ok(list.isEmpty() ? "附近没有司机" : "获取成功").with("vehicles", list);
    }

    private J config(Req r) {
        String value = s.configs.get(r.p("name"));
        if (value == null) throw fail("配置不存在");
        return ok("获取成功").with("config", new J().with("name", r.p("name")).with("value", value));
    }

    private List<Address> addresses(User u, int kind) {
        return s.addresses.stream().filter(a -> a.user_id == u.id && a.kind == kind).collect(Collectors.toList());
    }

    private J addAddress(Req r) {
        String problem = r.p("city").isEmpty() ? "请选择城市" : r.p("street").isEmpty() ? "请填写详细地址"
                : r.p("name").isEmpty() ? "请填写联系人" : r.p("mobile").isEmpty() ? "请填写联系电话" : null;
        if (problem != null) throw fail(problem);
        Address a = new Address();
        a.id = s.nextId();
        a.user_id = r.user.id;
        a.kind = r.i("kind");
        a.province = r.p("province");
        a.city = r.p("city");
        a.county = r.p("county");
        a.street = r.p("street");
        a.name = r.p("name");
        a.mobile = r.p("mobile");
        s.addresses.add(a);
        return ok("保存成功").with("addresses", addresses(r.user, a.kind));
    }

    // ---------------------------------------------------------------- drivers

    /** Finished count, rating, vehicle description and usual route of a driver. */
    private J driverFacts(User d) {
        Vehicle v = d.vehicle;
        List<Waybill> done = s.waybills.values().stream().filter(w -> w.driver_id == d.id && w.status == DONE)
                .collect(Collectors.toList());
        Map<String, Long> routes = done.stream().collect(Collectors.groupingBy(w -> w.city + "-" + w.to_city, Collectors.counting()));
        String frequently = routes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
        int years = v == null || v.productionOn == 0 ? -1 : (Store.now() - v.productionOn) / (365 * 86400);
        return new J().with("finished_count", "" + done.size()).with("driver_rating", "" + Store.average(d.ratings))
                .with("frequently", frequently).with("vehicle_age", years < 0 ? "" : years + "年")
                .with("vehicle_type", v == null ? "" : Seed.name(Seed.VEHICLE_TYPES, "" + v.typeId, 1))
                .with("station", v == null ? "" : v.station).with("license_plate", v == null ? "" : v.plate)
                .with("length", v == null ? 0.0 : v.length).with("limit_weight", v == null ? 0.0 : v.limitWeight);
    }

    private J sources(Req r) {
        User u = r.user;
        String tab = r.p("waybill_status"), from = r.p("address"), to = r.p("to_address");
        Predicate<Waybill> p;
        switch (tab) {
            case "waybill_new": p = w -> open(w) && w.driver_id == 0 && visibleTo(w, u); break;
            case "waybill_trade": p = w -> w.status >= ACCEPTED && w.status <= DONE; break;
            case "bid": p = w -> open(w) && activeReserve(w, u.id) != null; break;
            case "waybill_confirm": p = w -> w.status == ASSIGNED && w.driver_id == u.id; break;
            default: p = w -> w.status != CANCELLED && (!open(w) || visibleTo(w, u));
        }
        return list(r, s.waybills.values().stream().filter(p)
                .filter(w -> (w.province + w.city + w.county).contains(from))
                .filter(w -> (w.to_province + w.to_city + w.to_county).contains(to)), r.p("waybill_id"), "暂无货源");
    }

    private J reserve(Req r) {
        User u = r.user;
        if (!"Driver".equals(u.userType)) throw fail("只有司机才能抢单");
        Waybill w = waybill(r.id);
        if (!open(w) || w.driver_id != 0) throw fail("运单已被抢");
        if (!visibleTo(w, u)) throw fail("该货源只对关系司机开放");
        if (activeReserve(w, u.id) != null) throw fail(w.price_type == 1 ? "您已抢过此单" : "您已参与过此单竞价");
        Reserve res = new Reserve();
        if (w.price_type == 2) {
            if (r.d("price") <= 0) throw fail("竞价不能为空");
            res.price = Store.money(r.d("price"));
        } else {
            res.price = w.waybill_release_price;
        }
        res.id = s.nextId();
        res.waybillId = w.id;
        res.driverId = u.id;
        res.payWay = r.i("pay_way");
        res.createdAt = Store.now();
        w.reserves.add(res);
        w.status = RESERVED;
        w.updated_at = Store.now();
        s.notify(w.user_id, "NewReserve", w.id, w.price_type == 1 ? "新的抢单" : "新的竞价", display(u)
                + (w.price_type == 1 ? "抢了您的运单" + w.id : "对您的运单" + w.id + "报价" + res.price + "元"));
        return ok(w.price_type == 1 ? "抢单成功，请等待货主确认" : "竞价成功，请等待货主确认");
    }

    private void assign(Waybill w, User d) {
        w.driver_id = d.id;
        w.carrier_id = d.accountId;
        w.driver_name2 = display(d);
        w.driver_mobile = d.mobile;
        w.license_plate = d.vehicle == null ? "" : d.vehicle.plate;
        w.vehicle_id = d.vehicle == null ? 0 : d.vehicle.id;
        w.confirm_status = 0;
        w.updated_at = Store.now();
    }

    /** The chosen driver is let go: the waybill is open again. */
    private void release(Waybill w) {
        w.driver_id = w.carrier_id = w.vehicle_id = w.confirm_status = 0;
        w.driver_name2 = w.driver_mobile = w.license_plate = "";
        w.status = activeReserves(w) > 0 ? RESERVED : PUBLISHED;
        w.updated_at = Store.now();
    }

    private J confirmOwner(Req r) {
        User u = r.user;
        Waybill w = waybill(r.id);
        if (w.driver_id != u.id) throw fail("该运单未指派给您");
        boolean yes = r.p("status").equals("2");
        String msg;
        if (w.status == ASSIGNED) {
            if (yes) {
                w.status = ACCEPTED;
                w.decided_at = Store.now();
                s.notify(w.user_id, "Confirm", w.id, "司机已确认承运", display(u) + "已确认承运运单" + w.id);
                msg = "确认承运成功";
            } else {
                release(w);
                s.notify(w.user_id, "NoAnswer", w.id, "司机拒绝承运", display(u) + "拒绝承运运单" + w.id + "，请重新选择司机");
                msg = "已取消承运";
            }
        } else if (open(w) && w.confirm_status == 0) {
            if (yes) {
                w.confirm_status = 1;
                s.notify(w.user_id, "ConfirmOwner", w.id, "司机已确认承运", display(u) + "已确认承运运单" + w.id + "，请您确认");
                msg = "确认承运成功，请等待货主确认";
            } else {
                Reserve mine = activeReserve(w, u.id);
                if (mine != null) mine.status = 0;
                release(w);
                s.notify(w.user_id, "NoAnswer", w.id, "司机取消承运", display(u) + "取消承运运单" + w.id + "，请重新选择司机");
                msg = "已取消承运";
            }
        } else {
            throw fail("运单当前状态不能确认承运");
        }
        return ok(msg).with("waybill", view(w, u));
    }

    /** Moves a waybill the driver carries one stage on: 1 at pickup, 2 left pickup, 3 at delivery. */
    private boolean advance(Waybill w, User d, int target, String x, String y, String remark, int abnormal) {
        int[] lowest = {0, ACCEPTED, AT_PICKUP, EN_ROUTE}, reached = {0, AT_PICKUP, EN_ROUTE, AT_DELIVERY};
        int[] below = {0, AT_PICKUP, EN_ROUTE, DONE};
        if (target < 1 || target > 3 || w.driver_id != d.id || w.status < lowest[target] || w.status >= below[target]) return false;
        int now = Store.now();
        w.status = reached[target];
        if (target == 1) w.loading_at = now;
        if (target == 2) w.leave_at = now;
        if (target == 3) w.arrival_at = now;
        w.report_at = w.updated_at = now;
        if (x.matches("-?[\\d.]+") && y.matches("-?[\\d.]+")) {
            d.lastX = w.vehicle_last_x = x;
            d.lastY = w.vehicle_last_y = y;
            d.positionAt = now;
        } else if (w.vehicle_last_x == null) {
            w.vehicle_last_x = target == 3 ? w.to_x : w.x;
            w.vehicle_last_y = target == 3 ? w.to_y : w.y;
        }
        Tracking t = new Tracking();
        t.id = s.nextId();
        t.waybill_id = w.id;
        t.status = target;
        t.abnormal = abnormal;
        t.remark = STAGE[target] + (remark.isEmpty() ? "" : "：" + remark);
        boolean reported = d.positionAt > 0 && !d.lastCity.isEmpty();
        t.province = reported ? d.lastProvince : target == 3 ? w.to_province : w.province;
        t.city = reported ? d.lastCity : target == 3 ? w.to_city : w.city;
        t.county = reported ? d.lastCounty : target == 3 ? w.to_county : w.county;
        t.street = reported ? d.lastStreet : target == 3 ? w.to_street : w.street;
        t.x = w.vehicle_last_x;
        t.y = w.vehicle_last_y;
        t.created_at = now;
        w.trackings.add(t);
        s.notify(w.user_id, "Transport", w.id, "运单" + STAGE[target], "运单" + w.id + "：司机" + display(d) + t.remark);
        return true;
    }

    private J updateStatus(Req r) {
        Waybill w = waybill(r.id);
        if (w.driver_id != r.user.id) throw fail("无权操作此运单");
        if (!advance(w, r.user, r.i("status"), r.p("x"), r.p("y"), r.p("remark"), r.i("abnormal")))
            throw fail("当前状态不能上报此货况");
        return ok("上报货况成功").with("plan", view(w, r.user));
    }

    /** Batch stages: 0 taken (35001/35101), 1 at pickup (35102..36006), 2 en route (36007..36101). */
    private List<Waybill> stageList(User d, int stage) {
        int[] low = {ASSIGNED, 35102, 36007}, high = {ACCEPTED, 36006, EN_ROUTE};
        if (stage < 0 || stage > 2) throw fail("状态参数错误");
        return s.waybills.values().stream().filter(w -> w.driver_id == d.id && w.status >= low[stage] && w.status <= high[stage])
                .sorted(Comparator.comparingInt((Waybill w) -> -w.id)).map(w -> view(w, d)).collect(Collectors.toList());
    }

    private J batchCommit(Req r) {
        int target = r.i("status"), done = 0;
        for (String id : r.p("waybill_ids").split(",")) {
            Waybill w = id.trim().matches("\\d+") ? s.waybills.get(Integer.parseInt(id.trim())) : null;
            if (w != null && advance(w, r.user, target, r.p("x"), r.p("y"), "", r.i("abnormal"))) done++;
        }
        if (done == 0) throw fail("所选运单当前状态不能反馈");
        return ok("成功反馈" + done + "单").with("waybills", stageList(r.user, target - 1));
    }

    private J rateOwner(Req r) {
        Waybill w = waybill(r.id);
        if (w.driver_id != r.user.id) throw fail("无权评价此运单");
        if (w.status != DONE) throw fail("运单完成后才能评价");
        if (w.driverRated) throw fail("您已评价过该运单");
        int stars = r.i("store9");
        if (stars < 1 || stars > 5) throw fail("请选择评分");
        s.users.get(w.user_id).ratings.add((double) stars);
        w.driverRated = true;
        w.ownerReasons = r.p("rating_reason_owners");
        w.ownerRemark = r.p("content");
        return ok("评价成功");
    }

    private J uploadReceipt(Req r) {
        Waybill w = waybill(r.id);
        if (w.driver_id != r.user.id) throw fail("无权操作此运单");
        byte[] photo = r.files.get("file");
        if (photo == null || photo.length == 0) throw fail("请选择回单图片");
        String name = "receipt" + w.id + "_" + s.nextId() + ".jpg";
        s.files.put(name, photo);
        w.receipts.add("/uploads/" + name);
        s.notify(w.user_id, "Transport", w.id, "回单已上传", "运单" + w.id + "的回单已上传，请查看");
        return ok("回单上传成功");
    }

    // ---------------------------------------------------------------- owners

    private J ownerList(Req r) {
        String tab = r.p("status");
        Predicate<Waybill> p = tab.equals("progress") ? w -> w.status >= ASSIGNED && w.status < DONE
                : tab.equals("history") ? w -> w.status == DONE || w.status == CANCELLED : Api::open;
        return list(r, s.waybills.values().stream().filter(w -> w.user_id == r.user.id).filter(p), r.p("waybill_id"), "暂无运单");
    }

    private J publish(Req r) {
        User u = r.user;
        if (!"Owner".equals(u.userType)) throw fail("只有货主才能发货");
        String product = Seed.name(Seed.PRODUCT_TYPES, "" + r.i("product_type_id"), 0);
        int priceType = r.i("price_type");
        String problem = product.isEmpty() ? "请选择货物类型" : r.p("city").isEmpty() ? "请填写发货地址"
                : r.p("to_city").isEmpty() ? "请填写收货地址" : r.d("weight") <= 0 ? "请填写货物重量"
                : priceType != 1 && priceType != 2 ? "请选择抢单或竞价" : priceType == 1 && r.d("original_price") <= 0
                ? "请填写抢单价格" : null;
        if (problem != null) throw fail(problem);
        Waybill w = new Waybill();
        int now = Store.now();
        w.id = w.plan_id = w.order_id = s.nextId();
        w.user_id = u.id;
        w.account_id = u.accountId;
        w.name = display(u);
        w.mobile = u.mobile;
        w.company = u.company;
        w.status = PUBLISHED;
        w.created_at = w.updated_at = w.release_at = now;
        w.release_count = 1;
        w.product_type_id = r.i("product_type_id");
        w.product_type_name = product;
        w.product_description = r.p("product_description");
        w.vehicle_type_id = r.i("vehicle_type_id");
        w.vehicle_type_name = Seed.name(Seed.VEHICLE_TYPES, "" + w.vehicle_type_id, 1);
        w.vehicle_category_name = Seed.name(Seed.VEHICLE_CATEGORIES, "" + r.i("vehicle_category_id"), 1);
        w.weight = r.d("weight");
        w.cube = r.d("cube");
        w.package_num = r.i("package_num");
        w.time_limit = r.i("time_limit");
        w.timeLimitControl = r.p("time_limit_control").equals("true");
        w.plan_loading_at = w.first_plan_loading_at = r.i("plan_loading_at");
        w.remark = r.p("remark");
        w.province = r.p("province");
        w.city = r.p("city");
        w.county = r.p("county");
        w.street = r.p("street");
        w.x = r.p("x");
        w.y = r.p("y");
        w.to_province = r.p("to_province");
        w.to_city = r.p("to_city");
        w.to_county = r.p("to_county");
        w.to_street = r.p("to_street");
        w.to_x = r.p("to_x");
        w.to_y = r.p("to_y");
        w.to_name = r.p("to_name");
        w.to_mobile = r.p("to_mobile");
        w.pay_way = r.i("pay_way");
        w.pay_way_show = w.pay_way == 0 ? "回单付款" : "账期付款";
        w.price_type = priceType;
        w.release_type = r.i("release_type") == 2 ? 2 : 1;
        if (priceType == 1) w.original_price = w.release_price = w.waybill_release_price = Store.money(r.d("original_price"));
        w.waybill_release_point = s.pointsPerWaybill;
        try {
            w.distance = Math.round(km(Double.parseDouble(w.x), Double.parseDouble(w.y), Double.parseDouble(w.to_x),
                    Double.parseDouble(w.to_y)) * 10) / 10.0;
        } catch (NumberFormatException e) {
            w.distance = 0;
        }
        Product p = new Product();
        p.id = s.nextId();
        p.product_id = w.product_type_id;
        p.waybill_id = w.id;
        p.qty = p.receive_qty = "" + Math.max(1, w.package_num);
        p.transport_unit_qty = Math.max(1, w.package_num);
        p.product_params.name = w.product_description.isEmpty() ? product : w.product_description;
        p.product_params.sku = p.product_params.short_name = product;
        p.created_at = p.updated_at = now;
        w.waybill_products.add(p);
        s.waybills.put(w.id, w);
        for (User d : s.users.values())
            if ("Driver".equals(d.userType) && visibleTo(w, d))
                s.notify(d.id, "NewWaybill", w.id, "新货源", w.city + w.county + " → " + w.to_city + w.to_county + "，" + product);
        return ok("发布成功");
    }

    private J drivers(Req r) {
        List<J> list = new ArrayList<>();
        for (User d : s.users.values()) {
            if (!"Driver".equals(d.userType) || d.vehicle == null) continue;
            Vehicle v = d.vehicle;
            J f = driverFacts(d);
            list.add(new J().with("id", v.id).with("user_id", d.id).with("account_id", d.accountId)
                    .with("driver_name", display(d)).with("driver_mobile", d.mobile).with("driver_user_name", null)
                    .with("driver_user_mobile", null).with("license_plate", v.plate).with("vehicle_type_id", v.typeId)
                    .with("vehicle_type_name", f.get("vehicle_type")).with("vehicle_category_id", v.categoryId)
                    .with("vehicle_category_name", Seed.name(Seed.VEHICLE_CATEGORIES, "" + v.categoryId, 1))
                    .with("limit_weight", v.limitWeight).with("limit_cube", v.limitCube).with("length", v.length)
                    .with("station", v.station).with("last_x", d.lastX).with("last_y", d.lastY)
                    .with("finished_count", Integer.parseInt((String) f.get("finished_count")))
                    .with("average_score", f.get("driver_rating")).with("enable", true));
        }
        return ok(list.isEmpty() ? "暂无司机" : "获取成功").with("drivers", list).with("vehicle_types", Seed.VEHICLE_TYPES);
    }

    private J reserves(Req r) {
        Waybill w = waybill(r.id);
        List<J> list = new ArrayList<>();
        for (Reserve res : w.reserves) {
            if (res.status != 1) continue;
            User d = s.users.get(res.driverId);
            J f = driverFacts(d);
            list.add(new J().with("id", res.id).with("plan_id", w.plan_id).with("waybill_id", w.id).with("site_id", 0)
                    .with("status", res.status).with("price", res.price).with("pay_way", res.payWay)
                    .with("driver_id", d.id).with("driver_name", display(d)).with("driver_mobile", d.mobile)
                    .with("driver_rating", f.get("driver_rating")).with("vehicle_id", d.vehicle == null ? 0 : d.vehicle.id)
                    .with("vehicle_length", f.get("length")).with("vehicle_limit_weight", f.get("limit_weight"))
                    .with("vehicle_type", f.get("vehicle_type")).with("vehicle_station", f.get("station"))
                    .with("vehicle_age", f.get("vehicle_age")).with("vehicle_finished_count", f.get("finished_count"))
                    .with("vehicle_frequently", f.get("frequently")).with("last_x", d.lastX == null ? "" : d.lastX)
                    .with("last_y", d.lastY == null ? "" : d.lastY).with("account_id", d.accountId)
                    .with("account_short_name", "").with("license_plate", f.get("license_plate"))
                    .with("created_at", res.createdAt).with("updated_at", res.createdAt).with("ip", ""));
        }
        return ok(list.isEmpty() ? "暂无抢单竞价" : "获取成功").with("reserves", list);
    }

    /** The owner picks a reserve (reserve_id), or assigns a registered driver directly (driver_id, vehicle_id or mobile). */
    private J selectReserve(Req r) {
        Waybill w = own(r);
        if (!open(w)) throw fail("运单当前状态不能选择司机");
        if (w.driver_id != 0) throw fail("已选择司机，请等待司机确认");
        if (r.has("reserve_id")) {
            Reserve res = null;
            for (Reserve x : w.reserves) if (x.id == r.i("reserve_id") && x.status == 1) res = x;
            if (res == null) throw fail("该抢单竞价记录不存在");
            assign(w, s.users.get(res.driverId));
            w.transaction_price = res.price;
            w.selected_pay_way = res.payWay;
            s.notify(w.driver_id, "ConfirmDriver", w.id, "货主已选择您", "货主已选择由您承运运单" + w.id + "，请确认");
            return ok("已选择该司机，请等待司机确认");
        }
        User d = r.has("driver_id") ? s.users.get(r.i("driver_id")) : null;
        if (d == null && r.has("vehicle_id"))
            for (User x : s.users.values()) if (x.vehicle != null && x.vehicle.id == r.i("vehicle_id")) d = x;
        if (d == null) d = s.userByMobile(r.p("driver_mobile"));
        if (d == null || !"Driver".equals(d.userType)) throw fail("该司机未注册，请司机先注册账号");
        assign(w, d);
        if (!r.p("license_plate").isEmpty()) w.license_plate = r.p("license_plate");
        if (w.price_type == 1) w.transaction_price = w.waybill_release_price;
        w.status = ASSIGNED;
        s.notify(d.id, "ConfirmDriver", w.id, "新的指派", "货主已指派您承运运单" + w.id + "，请确认");
        return ok("指派成功，请等待司机确认");
    }

    private J confirmDriver(Req r) {
        Waybill w = own(r);
        if (w.status != RESERVED || w.driver_id == 0 || w.confirm_status == 0) throw fail("司机尚未确认承运");
        int driverId = w.driver_id;
        if (r.p("status").equals("2")) {
            w.status = ACCEPTED;
            w.decided_at = w.updated_at = Store.now();
            s.notify(driverId, "Selected", w.id, "承运已确认", "货主已确认由您承运运单" + w.id + "，请按时到达发货点");
            return ok("确认承运成功");
        }
        Reserve res = activeReserve(w, driverId);
        if (res != null) res.status = 0;
        release(w);
        s.notify(driverId, "CancelWaybill", w.id, "承运已取消", "货主取消了您对运单" + w.id + "的承运");
        return ok("已取消承运");
    }

    private J driverMessage(Req r) {
        Waybill w = own(r);
        if (w.driver_id == 0) throw fail("尚未选择司机");
        User d = s.users.get(w.driver_id);
        J f = driverFacts(d);
        return ok("获取成功").with("driver", new J().with("name", display(d)).with("mobile", d.mobile)
                .with("license_plate", w.license_plate).with("limit_weight", "" + f.get("limit_weight"))
                .with("vehicle_type", f.get("vehicle_type")).with("station", f.get("station"))
                .with("length", "" + f.get("length")).with("driver_rating", f.get("driver_rating"))
                .with("vehicle_age", f.get("vehicle_age")).with("finished_count", f.get("finished_count"))
                .with("frequently", f.get("frequently")).with("short_name", "").with("transaction_price", w.transaction_price));
    }

    private J cancel(Req r) {
        Waybill w = own(r);
        if (w.status == CANCELLED) throw fail("运单已取消");
        if (w.status >= AT_PICKUP) throw fail("运单已在运输中，不能取消");
        w.status = CANCELLED;
        w.updated_at = Store.now();
        java.util.Set<Integer> drivers = new java.util.HashSet<>();
        for (Reserve res : w.reserves) if (res.status == 1) drivers.add(res.driverId);
        if (w.driver_id != 0) drivers.add(w.driver_id);
        for (int id : drivers) s.notify(id, "CancelWaybill", w.id, "运单已取消", "货主已取消运单" + w.id);
        return ok("运单已取消");
    }

    private J resubmit(Req r) {
        Waybill w = own(r);
        if (!open(w)) throw fail("运单当前状态不能重新发布");
        w.release_at = w.updated_at = Store.now();
        w.release_count++;
        return ok("重新发布成功");
    }

    private J rateDriver(Req r) {
        Waybill w = own(r);
        if (w.status != DONE) throw fail("运单完成后才能评分");
        if (w.ownerRated) throw fail("不能多次评分");
        double score = (r.i("score1") + r.i("score2") + r.i("score3") + r.i("score4") + Math.min(5, r.i("score5"))) / 5.0;
        Matcher item = Pattern.compile("\\{([^}]*)}").matcher(r.p("options"));
        while (item.find()) {
            Matcher id = Pattern.compile("\\bid=(\\d+)").matcher(item.group(1));
            Matcher qty = Pattern.compile("receive_qty=([\\d.]+)").matcher(item.group(1));
            if (!id.find() || !qty.find()) continue;
            for (Product p : w.waybill_products) if (p.id == Integer.parseInt(id.group(1))) received(p, Double.parseDouble(qty.group(1)));
        }
        s.users.get(w.driver_id).ratings.add(score);
        w.ownerRated = true;
        return ok("评分成功");
    }

    private void received(Product p, double quantity) {
        double due = Double.parseDouble(p.qty);
        if (quantity < 0 || quantity > due) throw fail("实收数量不正确");
        p.receive_qty = number(quantity);
        p.damage_total = number(due - quantity);
        p.updated_at = Store.now();
    }

    private static String number(double v) { return v == Math.floor(v) ? "" + (long) v : "" + v; }

    private J handleDamage(Req r) {
        Waybill w = own(r);
        Product p = null;
        for (Product x : w.waybill_products) if (x.id == r.i("waybill_product_id")) p = x;
        if (p == null) throw fail("货物不存在");
        received(p, r.d("receive_qty"));
        p.damage_cause_id = r.i("damage_cause_id");
        p.cause = Seed.name(Seed.DAMAGE_CAUSES, "" + p.damage_cause_id, 0);
        p.damage_type_id = r.i("damage_type_id");
        p.type = Seed.name(Seed.DAMAGE_TYPES, "" + p.damage_type_id, 0);
        return ok("保存成功");
    }

    private J confirmSpot(Req r) {
        Waybill w = own(r);
        if (!s.payPasswordOk(r.user, r.p("pay_password"))) throw fail("支付密码错误");
        if (!s.checkCode("6", r.user.mobile, r.p("valid_code"), true)) throw fail("验证码错误或已过期");
        return complete(w, true);
    }

    /** Receipt confirmed: the driver gets the points and, when paid here, the freight on the balance. */
    private J complete(Waybill w, boolean paid) {
        if (w.status < ACCEPTED || w.status >= DONE) throw fail("运单当前状态不能确认收货");
        w.status = DONE;
        w.confirm_at = w.received_at = w.updated_at = Store.now();
        User d = s.users.get(w.driver_id);
        d.points += w.waybill_release_point;
        s.notify(d.id, "Received", w.id, "货主已确认收货", "运单" + w.id + "已确认收货，获得" + w.waybill_release_point + "积分");
        if (paid) {
            w.payed = true;
            s.credit(d, Double.parseDouble(w.transaction_price), 1, w.id, "运费收入", "运单" + w.id + "运费");
            s.notify(d.id, "Paid", w.id, "运费已到账", "运单" + w.id + "运费" + w.transaction_price + "元已到账");
        }
        return ok("收货成功").with("status", w.status);
    }

    private J paymentCode(Req r) {
        own(r);
        Bank b = r.user.bank;
        if (b == null) throw fail("请先绑定银行卡");
        s.sendCode("pay", b.mobile.isEmpty() ? r.user.mobile : b.mobile);
        return ok("已发送验证码到您的手机");
    }

    /** Great-circle distance in km between two longitude/latitude points. */
    static double km(double x1, double y1, double x2, double y2) {
        double p1 = Math.toRadians(y1), p2 = Math.toRadians(y2), dp = p2 - p1, dl = Math.toRadians(x2 - x1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
