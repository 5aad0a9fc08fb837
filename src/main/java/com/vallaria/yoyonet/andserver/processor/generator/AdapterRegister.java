/*
 * Supplies AndServer with the handler adapters for a channel. The file, socket and API controller
 * adapters stored under the default key are added to the register for every channel.
 */
package com.vallaria.yoyonet.andserver.processor.generator;

import android.content.Context;

import com.yanzhenjie.andserver.framework.handler.HandlerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;
import com.vallaria.yoyonet.webserver.controller.ApiControllerAdapter;
import com.vallaria.yoyonet.webserver.controller.ApiFileControllerAdapter;
import com.vallaria.yoyonet.webserver.controller.ApiSocketControllerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 这个文件路径及包名是固定的
 */
public final class AdapterRegister implements OnRegister {

    /**
     * Adapter lists keyed by channel; only default is filled, and that happens in the constructor.
     */
    private Map<String, List<HandlerAdapter>> mMap;

    public AdapterRegister() {
        mMap = new HashMap<>();
        List<HandlerAdapter> value = new ArrayList<>();
        value.add(new ApiFileControllerAdapter());
        value.add(new ApiSocketControllerAdapter());
        value.add(new ApiControllerAdapter());
        mMap.put("default", value);
    }

    @Override
    public void onRegister(Context context, String channel, Register register) {
        List<HandlerAdapter> allAdapter = mMap.get(channel);
        if (allAdapter == null) {
            allAdapter = new ArrayList<>();
        }
        List<HandlerAdapter> defaultAdapter = mMap.get("default");
        // The identity check stops the default list from being appended to itself when channel is
        // default. An unknown channel gets a fresh list holding just the default adapters, in the
        // order file, socket, API.
        if (defaultAdapter != null && !defaultAdapter.isEmpty() && allAdapter != defaultAdapter) {
            allAdapter.addAll(defaultAdapter);
        }
        if (allAdapter != null && !allAdapter.isEmpty()) {
            for (HandlerAdapter adapter : allAdapter) {
                register.addAdapter(adapter);
            }
        }
    }
}
