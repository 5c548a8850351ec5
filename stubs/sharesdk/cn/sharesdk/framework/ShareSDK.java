// Stand-in for ShareSDK's ShareSDK entry class: initSDK registers the WeChat, Moments and SMS
// platforms, getPlatform hands out the one with that name (null for an unknown name).
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {

    private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

    public static synchronized void initSDK(Context context) {
        for (String name : new String[]{"Wechat", "WechatMoments", "ShortMessage"}) {
            if (!platforms.containsKey(name)) {
                platforms.put(name, new Platform(name));
            }
        }
    }

    public static synchronized Platform getPlatform(String name) {
        return platforms.get(name);
    }
}
