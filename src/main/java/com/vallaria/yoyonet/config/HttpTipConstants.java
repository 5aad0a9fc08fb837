/*
 * Chinese user messages for server timeout, failure and no-connection cases, each asking the user
 * to check the server cable.
 */
package com.vallaria.yoyonet.config;

public interface HttpTipConstants {

    interface CommonTips {
        String networkAiTimeout = "服务器连接超时,请检查服务器网线是否松动,主机有没有开机";
        String networkTimeout = "服务器连接超时,请检查服务器网线后重试";

        String networkFailure = "服务器异常,请检查服务器网线后重试";
        String noNetwork = "服务器无法连接,请检查服务器网线后重试";
    }

}
