/*
 * Handles scale uploads and deletions sent over HTTP, passes each non-empty body string to
 * YoyoNetUtils.netCallback, and answers with a serialized ResponseCommonInfo. A transfer ends in
 * one of two ways. An empty upload ends it at once. Otherwise each upload resets count to 0 and
 * starts a 1-second interval timer, and when count reaches 10 the timer calls scaleFinish and
 * cancels itself.
 */
package com.vallaria.yoyonet.webserver.controller;

import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.RequestBody;
import com.vallaria.yoyobase.log.SLogUtils;
import com.vallaria.yoyobase.utils.RxTimer;
import com.vallaria.yoyonet.YoyoNetUtils;
import com.vallaria.yoyonet.webserver.ResponseCommonInfo;

/**
 * @Description: 接收电子秤的数据
 */
class ApiController {

    private boolean isFinish = false;
    private RxTimer waitTimer = new RxTimer();
    /**
     * Ticks since the latest upload; getScaleData sets it to zero and the timer callback
     * increments it.
     */
    private int count = 0;

    /**
     * 获取电子秤传秤的数据
     * @param request 传秤数据
     * @return 返回
     */
    String getScaleData(HttpRequest request) {
        // A null request skips all handling and still gets the 200 success response.
        if (request != null) {
            isFinish = false;
            count = 0;
            RequestBody body = request.getBody();
            if(body == null){
                isFinish = true;
                YoyoNetUtils.netCallback.scaleFinish();
                return GsonUtils.getGson().toJson(new ResponseCommonInfo<>(204,"无内容"));
            }
            try {
                String str = body.string();
                // An empty body ends the transfer at once with code 204 instead of waiting for the
                // countdown.
                if(TextUtils.isEmpty(str)){
                    isFinish = true;
                    YoyoNetUtils.netCallback.scaleFinish();
                    return GsonUtils.getGson().toJson(new ResponseCommonInfo<>(204,"无内容"));
                }
                YoyoNetUtils.netCallback.setScaleData(str);
                setWaitTimer();//开始10s倒计时，没接收到数据则判断传秤结束
            }catch (Exception e){
                e.printStackTrace();
                // An exception while reading the body, in the callback or while starting the timer
                // returns the 210 error envelope.
                return GsonUtils.getGson().toJson(new ResponseCommonInfo<>().getErrorResp());
            }

        }
        return GsonUtils.getGson().toJson(new ResponseCommonInfo<>());
    }

    /**
     * 删除电子秤的数据
     * @param request 删除的数据
     * @return 返回
     */
    String deleteData(HttpRequest request) {
        if (request != null) {
            RequestBody body = request.getBody();
            if(body == null){
                return GsonUtils.getGson().toJson(new ResponseCommonInfo<>(204,"无内容"));
            }
            try {
                String str = body.string();
                // An empty delete body is not forwarded but is still answered with 200 success.
                if(!TextUtils.isEmpty(str)){
                    SLogUtils.e("====>"+str,2);
                    YoyoNetUtils.netCallback.deleteScaleData(str);
                }
            }catch (Exception e){
                e.printStackTrace();
                return GsonUtils.getGson().toJson(new ResponseCommonInfo<>().getErrorResp());
            }

        }
        return GsonUtils.getGson().toJson(new ResponseCommonInfo<>());
    }

    /**
     * 设置------》倒计时监听10秒获取不到数据判断秤传结束，10秒内获取到数据重新计时。
     */
    private void setWaitTimer(){
        SLogUtils.e("倒计时开始了",2);
        waitTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                count++;
                // Example: with one upload and no more, ticks at 1 s through 10 s bring count to
                // 10, so scaleFinish fires about 10 s after that upload.
                if(count == 10){
                    isFinish = true;
                    SLogUtils.e("传秤结束了",2);
                    YoyoNetUtils.netCallback.scaleFinish();
                    waitTimer.cancel();
                }else{
                    SLogUtils.e("10s等待中",2);
                }
            }
        });
    }
}
