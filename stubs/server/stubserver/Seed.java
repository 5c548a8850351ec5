/*
 * Replacement for the app's backend, which can't be had: the seed data, only what the app cannot make itself -
 * banks, goods (product) types, vehicle types and categories, damage causes and types, identification types,
 * rating reasons, configuration values (agreement texts and their versions, the advance-payment rate) and the
 * referral picture.
 */
package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Seed {
    private Seed() {}

    /** {name, code} pairs, as the app's pickers read them. */
    static final String[][] VEHICLE_TYPES = {{"4.2米厢式车", "1"}, {"6.8米厢式车", "2"}, {"9.6米厢式车", "3"},
            {"13米平板车", "4"}, {"17.5米平板车", "5"}};
    static final String[][] VEHICLE_CATEGORIES = {{"普通货车", "1"}, {"冷藏车", "2"}, {"危险品车", "3"}, {"集装箱车", "4"}};
    static final String[][] IDENTIFICATION_TYPES = {{"身份证", "01"}, {"护照", "02"}, {"港澳通行证", "03"}};
    static final String[][] BANKS = {{"1", "中国工商银行"}, {"2", "中国建设银行"}, {"3", "中国农业银行"}, {"4", "中国银行"},
            {"5", "交通银行"}, {"6", "招商银行"}};
    static final String[][] PRODUCT_TYPES = {{"1", "日用百货"}, {"2", "食品饮料"}, {"3", "建材"}, {"4", "机械设备"},
            {"5", "电子产品"}, {"6", "农副产品"}};
    static final String[][] DAMAGE_CAUSES = {{"1", "运输途中碰撞"}, {"2", "装卸不当"}, {"3", "包装破损"}, {"4", "雨淋受潮"}};
    static final String[][] DAMAGE_TYPES = {{"1", "外包装破损"}, {"2", "货物损坏"}, {"3", "货物丢失"}, {"4", "货物变质"}};

    static final Map<String, String> CONFIGS = new LinkedHashMap<>();

    static {
        CONFIGS.put("driver_agreement_ver", "1");
        CONFIGS.put("driver_agreement", "承运方协议\n一、承运方应按约定时间到达发货点装货。\n二、承运方应保证货物在运输途中的安全。\n"
                + "三、货物送达后，承运方应取得收货人签收的回单并上传。\n四、运费按运单约定的方式结算。");
        CONFIGS.put("owner_agreement_ver", "1");
        CONFIGS.put("owner_agreement", "发货方协议\n一、发货方应如实填写货物名称、重量、体积和件数。\n二、发货方应按约定时间备好货物。\n"
                + "三、收到货物后，发货方应及时确认收货并按约定支付运费。");
        CONFIGS.put("driver_invitation_reward_rules_ver", "1");
        CONFIGS.put("driver_invitation_reward_rules", "邀请奖励规则\n一、好友通过您的邀请码注册。\n"
                + "二、好友资质认证通过后，您和好友各得一笔现金奖励，计入钱包余额。");
        CONFIGS.put("quick_payment_agreement_ver", "1");
        CONFIGS.put("quick_payment_agreement", "快捷支付服务协议\n一、开通快捷支付需验证银行预留手机号。\n"
                + "二、每笔支付需输入支付密码和短信验证码。");
        CONFIGS.put("advance_agreement_ver", "1");
        CONFIGS.put("advance_agreement", "平台垫付协议\n一、选择平台垫付的运单，由平台先行支付运费。\n"
                + "二、垫付服务按运费收取服务费，费率以页面显示为准。");
        CONFIGS.put("accrual_rate", "0.5%");
    }

    /** Reasons a driver may tick when rating an owner with this many stars: {text, code}. */
    static String[][] ratingReasons(int grade) {
        if (grade >= 4) return new String[][] {{"货物准备及时", "41"}, {"装卸配合好", "42"}, {"结算爽快", "43"}, {"态度友好", "44"}};
        if (grade == 3) return new String[][] {{"货物准备一般", "31"}, {"沟通一般", "32"}, {"结算较慢", "33"}};
        return new String[][] {{"货物迟迟未备好", "11"}, {"装卸不配合", "12"}, {"拖欠运费", "13"}, {"信息不符", "14"}};
    }

    static String name(String[][] table, String code, int codeColumn) {
        for (String[] row : table) if (row[codeColumn].equals(code)) return row[1 - codeColumn];
        return "";
    }

    /** {id, name} rows as JSON objects (product types also carry enable/orderby/adg_id). */
    static List<Map<String, Object>> objects(String[][] table) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < table.length; i++) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", Integer.parseInt(table[i][0]));
            o.put("name", table[i][1]);
            o.put("enable", true);
            o.put("orderby", i + 1);
            o.put("adg_id", "");
            list.add(o);
        }
        return list;
    }

    private static byte[] shareImage;

    /** The referral picture: one solid panel. */
    static byte[] shareImage() {
        if (shareImage == null) {
            BufferedImage image = new BufferedImage(600, 240, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setColor(new Color(0xE0, 0x44, 0x3C));
            g.fillRect(0, 0, 600, 240);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            shareImage = out.toByteArray();
        }
        return shareImage;
    }
}
