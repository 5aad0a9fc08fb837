/*
 * Applies the web configuration for a channel, falling back to the default AppConfig. The config
 * fills a fresh Delegate, and that delegate's websites and multipart setting are then copied into
 * the AndServer register.
 */
package com.vallaria.yoyonet.andserver.processor.generator;

import android.content.Context;

import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;
import com.vallaria.yoyonet.webserver.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfigRegister implements OnRegister {

    private Map<String, WebConfig> mMap;

    public ConfigRegister() {
        mMap = new HashMap<>();
        mMap.put("default", new AppConfig());
    }

    @Override
    public void onRegister(Context context, String channel, Register register) {
        // Only default is mapped, so every channel ends up configured by AppConfig.
        WebConfig config = mMap.get(channel);
        if (config == null)
            config = mMap.get("default");
        if (config != null) {
            // A new Delegate is made on each call, so this registration only sees what onConfig
            // adds now.
            Delegate d = Delegate.newInstance();
            config.onConfig(context, d);
            List<Website> list = d.getWebsites();
            if (list != null && !list.isEmpty()) {
                for (Website website : list) {
                    register.addAdapter(website);
                }
            }
            // Passed to the register whether or not the config set one.
            Multipart multipart = d.getMultipart();
            register.setMultipart(multipart);
        }
    }
}
