/*
 * Response envelope that the controllers turn into JSON with Gson: a status code, a message and an
 * optional payload, where every constructor except the two-argument one starts at 200 and
 * "success".
 */
package com.vallaria.yoyonet.webserver;

import java.io.Serializable;

public class ResponseCommonInfo<T> implements Serializable {
    public int code;
    public String msg;
    public T data;
    public ResponseCommonInfo(T body){
        this.data = body;
        code = 200;
        msg = "success";
    }
    public ResponseCommonInfo() {
        code = 200;
        msg = "success";
    }

    public ResponseCommonInfo<T> getSuccessResp() {
        code = 200;
        msg = "success";
        return this;
    }

    /**
     * Overwrites this instance's code with 210 and returns it, so it can chain straight after new,
     * as the controllers' error paths do.
     */
    public ResponseCommonInfo<T> getErrorResp() {
        code = 210;
        msg = "error";
        return this;
    }


    public ResponseCommonInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

}
