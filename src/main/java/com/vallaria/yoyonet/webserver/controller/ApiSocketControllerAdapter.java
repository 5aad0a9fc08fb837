/*
 * Registers one route for ApiSocketController with AndServer: /api/push/notify/SDK, with or
 * without a trailing slash, accepting POST and GET and producing UTF-8 JSON. A handler serves it
 * by calling asyncZipFileDownloadMap on the single controller instance built here.
 */
package com.vallaria.yoyonet.webserver.controller;

import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Mime;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Generate Mapping class.</p>
 */
public final class ApiSocketControllerAdapter extends MappingAdapter {

    private ApiSocketController mHost;
    private Map<Mapping, RequestHandler> mMappingMap;

    public ApiSocketControllerAdapter() {
        mHost = new ApiSocketController();
        mMappingMap = new LinkedHashMap<>();

        Mapping mapping0 = new Mapping();
        Path path0 = new Path();
        path0.addRule("/api/push/notify/SDK/");
        path0.addRule("/api/push/notify/SDK");
        mapping0.setPath(path0);
        Method method0 = new Method();
        // Two method rules on one Method let the same mapping, and so the same handler, serve both
        // POST and GET.
        method0.addRule("POST");
        method0.addRule("GET");
        mapping0.setMethod(method0);
        Mime produce0 = new Mime();
        produce0.addRule("application/json;charset=UTF-8");
        mapping0.setProduce(produce0);
        Addition addition0 = new Addition();
        // Null means the route carries no cross-origin settings.
        CrossOrigin crossOrigin0 = null;

        ApiSocketControllerAsyncZipFileDownloadMapHandler handler0 = new ApiSocketControllerAsyncZipFileDownloadMapHandler(mHost, mapping0,addition0,crossOrigin0);
        // The map holds this single entry, which getMappingMap hands to the framework for request
        // matching.
        mMappingMap.put(mapping0, handler0);
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected ApiSocketController getHost() {
        return mHost;
    }
}
