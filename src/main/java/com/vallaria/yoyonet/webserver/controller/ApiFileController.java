/*
 * Answers a request with the file at Constant.getPathSkuMap() wrapped in a FileBody, first logging
 * whether the response is null and how long the file is.
 */
package com.vallaria.yoyonet.webserver.controller;

import com.yanzhenjie.andserver.framework.body.FileBody;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.vallaria.yoyobase.log.SLogUtils;
import com.vallaria.yoyodata.constants.Constant;

import java.io.File;

/**
 * @Description: fileHttpServer 调用控制层
 */
class ApiFileController {

    ResponseBody asyncMainScaleMap(HttpRequest httpRequest, HttpResponse httpResponse) {
        File file = new File(Constant.getPathSkuMap());
        SLogUtils.e("httpResponse  == " + (httpResponse == null),2);
        try {
            // File.length returns 0 rather than throwing when the file is missing, so the log
            // shows 0 for an absent file.
            SLogUtils.e("localFile  == " + file.length(),2);
        }catch (Exception e){
            e.printStackTrace();
        }
        return new FileBody(file);
    }

}
