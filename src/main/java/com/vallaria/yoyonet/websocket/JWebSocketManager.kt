/*
 * Singleton that keeps one OkHttp WebSocket to a cloud endpoint and serves as its own listener.
 * createClient picks the sn, signs it with a timestamp and aiKey, and connects. onOpen starts the
 * heartbeat. onMessage turns types 2000, 2002, 2003 and 2004 into forwardHttp calls, and their
 * replies go back as 1000, 1002, 1003 and 1004. isConnected works as a busy flag: createClient
 * sets it on entry, and it is cleared by missing config, a connect exception, onClosed or
 * onFailure. The last two schedule a reconnect through reConnTimer, except when the handshake
 * response is HTTP 400.
 */
package com.vallaria.yoyonet.websocket

import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.vallaria.yoyobase.log.SLogUtils
import com.vallaria.yoyobase.utils.RxTimer
import com.vallaria.yoyodata.sp.SharedRecordUtil
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.utils.NetUtils
import com.vallaria.yoyonet.utils.empty
import com.vallaria.yoyonet.utils.getOrEmpty
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object JWebSocketManager : WebSocketListener() {

    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null
    //标识是否在连接状态
    private var isConnected = AtomicBoolean(false)

    /**
     * Set by createClient and read by connect for the sn header, so it must be assigned before
     * connect runs.
     */
    private var sn = String.empty()

    /**
     * delayTimer repeats the heartbeat, and reConnTimer delays reconnect attempts.
     */
    private val delayTimer = RxTimer()

    private val reConnTimer = RxTimer()

    @Synchronized
    fun createClient() {
        SLogUtils.i("准备连接 云端..... init === ${isConnected.get()}")
        // The flag stays true from here until a close, a failure or an early return clears it.
        // Calls made while a socket is open or opening therefore return at once. @Synchronized
        // makes this check and set atomic across callers.
        if (isConnected.get()) {
            //表示正在连接
            return
        }
        isConnected.set(true)
        //下面是连接websocket
        val map = YoyoNetUtils.netCallback.snMapFile
        // The sn comes from the snMapFile "sn" entry when that entry is present and non-empty.
        // Otherwise it comes from serialIdToMd5, so a map of {"sn": ""} also falls back.
        if (map == null || map.isEmpty()) {
            sn = YoyoNetUtils.netCallback.serialIdToMd5
        } else {
            val temp = map["sn"]?.toString().getOrEmpty()
            if (temp.isEmpty()) {
                sn = YoyoNetUtils.netCallback.serialIdToMd5
            } else {
                sn = temp
            }
        }
        val time = Date().time.toString()
        val aiKey = SharedRecordUtil.instance.getDbInfo("aiKey", "")
        // time is the current epoch milliseconds as a decimal string. The sign is the lowercased
        // NetUtils.toMD5 of sn, time and aiKey joined in that order, and it is sent in the headers
        // beside them.
        val sign = NetUtils.toMD5(sn + time + aiKey).lowercase(Locale.ROOT)
        val wsUrl = SharedRecordUtil.instance.getDbInfo("ws_url", "")
        // Empty config aborts and clears the flag so a later createClient can retry; nothing here
        // schedules that retry.
        if (aiKey.isEmpty() || sign.isEmpty() || wsUrl.isEmpty()) {
            isConnected.set(false)
            return
        }
        SLogUtils.i("sn  === $sn   time ===${time}  aiKey === ***  sign === $sign ws_url  === $wsUrl 开始连接 云端.....")
        connect(wsUrl, time, sign)
    }

    private fun connect(wsUrl: String, time: String, sign: String) {

        try {
            val request: Request = Request.Builder()
                .header("sn", sn)
                .header("time", time)
                .header("sign", sign)
                .url(wsUrl)
                .build()
            //创建OkHttpClient时，可以给client设置一些参数
            client = OkHttpClient.Builder().build()
            // newWebSocket returns at once, and the outcome arrives through this object's listener
            // callbacks.
            webSocket = client?.newWebSocket(request, this)
        } catch (e: Exception) {
            SLogUtils.e("初始化创建 websocket出现异常 \n" + Log.getStackTraceString(e))
            // Clearing the flag lets a later call retry; no reconnect is scheduled on this path.
            isConnected.set(false)
        }

    }

    private fun sendKeepAlive() {
        // A beat is sent only while the flag is true. Each body gets a fresh uid and msgType 1001.
        delayTimer.interval(20000L) {
            try {
                if (isConnected.get()) {
                    webSocket?.send(WebRequestInfo().getKeepAliveBody())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        super.onOpen(webSocket, response)
        SLogUtils.i("连接云端成功 ..... 开始发送心跳包")
        // The heartbeat starts only after the handshake succeeds.
        sendKeepAlive()
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        super.onMessage(webSocket, text)
       try {
           SLogUtils.i("收到云端消息 ..... $text")
           val info = GsonUtils.fromJson(text, WebRequestInfo::class.java)
           if (info != null) {
               // Each forwarding branch replies with its incoming type minus 1000, for example
               // 2003 gives 1003. The reply carries the incoming uid, so the cloud can pair the
               // reply with its request.
               if (info.msgType == "2000") {
                   //云端通知http请求转发硬件
                   SLogUtils.i("收到 http请求转发消息")
                   // info.data is re-serialized and parsed as WebResponseInfo to get uri, method
                   // and body for forwardHttp.
                   val requestInfo =
                       GsonUtils.fromJson(GsonUtils.toJson(info.data), WebResponseInfo::class.java)
                   //直接调用商品接口，并把消息回传给云端
                   if (requestInfo != null) {
                       // The reply goes out on the socket that delivered the message, because the
                       // callback parameter shadows the field.
                       forwardHttp(info.uid.getOrEmpty(), "1000", requestInfo, action = { string ->
                           webSocket.send(string)
                       })
                   } else {
                       SLogUtils.i("额跳出了 ==== 1111111111111")
                   }
               } else if (info.msgType == "2001") {
                   //收到心跳消息
                   SLogUtils.i("收到心跳消息")
               } else if (info.msgType == "2002") {
                   //云端通知http请求转发硬件设备解绑
                   SLogUtils.i("收到设备解绑设备消息")
                   val requestInfo =
                       GsonUtils.fromJson(GsonUtils.toJson(info.data), WebResponseInfo::class.java)
                   //直接调用商品接口，并把消息回传给云端
                   if (requestInfo != null) {
                       forwardHttp(info.uid.getOrEmpty(), "1002", requestInfo, action = { string ->
                           webSocket.send(string)
                       })
                   }
               } else if (info.msgType == "2003") {
                   //云端通知http请求转发硬件主副秤解绑
                   val requestInfo =
                       GsonUtils.fromJson(GsonUtils.toJson(info.data), WebResponseInfo::class.java)
                   //直接调用商品接口，并把消息回传给云端
                   if (requestInfo != null) {
                       forwardHttp(info.uid.getOrEmpty(), "1003", requestInfo, action = { string ->
                           webSocket.send(string)
                       })
                   }
                   SLogUtils.i("收到设备主副秤解绑消息")
               } else if (info.msgType == "2004") {
                   //云端通知http请求转发硬件同步
                   val requestInfo =
                       GsonUtils.fromJson(GsonUtils.toJson(info.data), WebResponseInfo::class.java)
                   //直接调用商品接口，并把消息回传给云端
                   if (requestInfo != null) {
                       forwardHttp(info.uid.getOrEmpty(), "1004", requestInfo, action = { string ->
                           webSocket.send(string)
                       })
                   }
                   SLogUtils.i("收到同步消息")
               } else {
                   // Unknown types, including a null msgType, are only logged.
                   SLogUtils.i("收到其他消息暂时不处理")
               }
           }
       } catch (e: Exception) {
           // Parse errors are logged, and the connection stays open.
           e.printStackTrace()
           SLogUtils.i("收到云端消息 ..... $text  ,,,数据解析异常")
       }


    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosing(webSocket, code, reason)
        SLogUtils.i("websocket 关闭onClosing ..... $reason  === $code")
        // Answering the server's close lets onClosed follow.
        webSocket.close(code, reason)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        super.onClosed(webSocket, code, reason)
        SLogUtils.i("websocket 关闭onClosed ..... $reason  === $code")
        // The flag is cleared before scheduling, so the delayed createClient is not blocked by its
        // own guard.
        isConnected.set(false)
        reConnTimer.timer(20000L) {
            createClient()
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        super.onFailure(webSocket, t, response)
        SLogUtils.e("websocket 异常 ..... ${Log.getStackTraceString(t)}")
        SLogUtils.e("websocket 异常 response ..... $response")
        isConnected.set(false)
        // A 400 handshake response skips the reconnect. Because the flag is already cleared, a
        // manual createClient can still try again.
        if (response?.code == 400) {
            SLogUtils.e("鉴权失败,可能已经掉激活了")
            return
        }
        reConnTimer.timer(20000L) {
            createClient()
        }
    }
}
