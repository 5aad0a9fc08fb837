/*
 * Bridges AndServer to ApiSocketController for the /api/push/notify/SDK route. onHandle reads the
 * path, the method, the converter attribute and, when allowed, the body. It then passes request
 * and response to asyncZipFileDownloadMap and wraps the result in an ObjectView.
 */
package com.vallaria.yoyonet.webserver.controller;

import android.content.Context;

import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

/**
 * <p>Generate Handler class.</p>
 */
public final class ApiSocketControllerAsyncZipFileDownloadMapHandler extends MappingHandler {

    /**
     * The controller instance from the adapter, stored as Object and cast back on each request.
     */
    private Object mHost;

    public ApiSocketControllerAsyncZipFileDownloadMapHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String httpPath = request.getPath();
        HttpMethod httpMethod = request.getMethod();

        // The converter is taken only when the attribute exists and really is a MessageConverter,
        // so a missing or foreign value leaves it null instead of failing the cast.
        Object temp = request.getAttribute("http.message.converter");
		MessageConverter messageConverter = null;
		if(temp != null && temp instanceof MessageConverter) {
		    messageConverter = (MessageConverter) temp;
		}

        MultipartRequest multipartRequest = null;
        if(request instanceof MultipartRequest) {
            multipartRequest = (MultipartRequest) request;
        }

        RequestBody requestBody = null;
        // Because this route accepts both GET and POST, whether a body is fetched depends on the
        // method of each request.
        if(httpMethod.allowBody()) {
             requestBody = request.getBody();
        }

        getPathVariable(httpPath);


        Object object = ((ApiSocketController) mHost).asyncZipFileDownloadMap(request,response);
        return new ObjectView(true, object);
    }
}
