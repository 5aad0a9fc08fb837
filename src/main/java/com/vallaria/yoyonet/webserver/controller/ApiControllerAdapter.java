/*
 * Registers ApiController's two routes with AndServer: POST to /api/v3/plu/sync goes to
 * getScaleData, and DELETE to /api/v3/plu goes to deleteData. Each route has its own handler, and
 * both handlers call the single ApiController built here. Because they share that instance, the
 * countdown state from uploads carries across requests for as long as this adapter lives.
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
public final class ApiControllerAdapter extends MappingAdapter {

    private ApiController mHost;
    private Map<Mapping, RequestHandler> mMappingMap;

    public ApiControllerAdapter() {
        mHost = new ApiController();
        mMappingMap = new LinkedHashMap<>();

        Mapping mapping0 = new Mapping();
        Path path0 = new Path();
        // Both the slash-terminated and the bare path are added, so either spelling matches the
        // mapping.
        path0.addRule("/api/v3/plu/sync/");
        path0.addRule("/api/v3/plu/sync");
        mapping0.setPath(path0);
        Method method0 = new Method();
        method0.addRule("POST");
        mapping0.setMethod(method0);
        Mime produce0 = new Mime();
        // Declares the JSON content type the route produces, matching the Gson strings the
        // controller returns.
        produce0.addRule("application/json;charset=UTF-8");
        mapping0.setProduce(produce0);
        Addition addition0 = new Addition();
        // Null leaves the route without a cross-origin configuration.
        CrossOrigin crossOrigin0 = null;

        ApiControllerGetScaleDataHandler handler0 = new ApiControllerGetScaleDataHandler(mHost, mapping0,addition0,crossOrigin0);
        // LinkedHashMap keeps the routes in registration order when the framework reads
        // getMappingMap.
        mMappingMap.put(mapping0, handler0);


        Mapping mapping1 = new Mapping();
        Path path1 = new Path();
        path1.addRule("/api/v3/plu/");
        path1.addRule("/api/v3/plu");
        mapping1.setPath(path1);
        Method method1 = new Method();
        method1.addRule("DELETE");
        mapping1.setMethod(method1);
        Mime produce1 = new Mime();
        produce1.addRule("application/json;charset=UTF-8");
        mapping1.setProduce(produce1);
        Addition addition1 = new Addition();
        CrossOrigin crossOrigin1 = null;

        ApiControllerDeleteDataHandler handler1 = new ApiControllerDeleteDataHandler(mHost, mapping1,addition1,crossOrigin1);
        mMappingMap.put(mapping1, handler1);
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected ApiController getHost() {
        return mHost;
    }
}
