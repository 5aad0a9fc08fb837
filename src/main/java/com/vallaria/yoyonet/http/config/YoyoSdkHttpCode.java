/*
 * Defines integer codes that tell why a network request failed.
 */
package com.vallaria.yoyonet.http.config;

/**
 * Interface fields are implicitly public, static and final, so each code is a compile-time
 * constant read without any instance.
 */
public interface YoyoSdkHttpCode {


    /*网络请求的异常*/
    interface YoyoSdkHttpErrorCode {
        //网络请求失败
        int ERROR_NETWORK = 2;

        //网络请求超时
        int TIMEOUT_NETWORK = 3;
        //无数据
        int ERROR_NO_DATA = 8;
        //数据解析错误
        int ERROR_PARSE_DATA = 16;
    }


}
