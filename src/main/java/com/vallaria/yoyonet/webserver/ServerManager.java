/*
 * Owns one AndServer web server, built in the constructor on the static port with a 10-second
 * timeout and a listener that logs start, stop and startup errors. startServer and stopServer
 * check isRunning first, so starting a running server does nothing and stopping a stopped one only
 * logs.
 */
package com.vallaria.yoyonet.webserver;

import android.content.Context;

import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;
import com.vallaria.yoyobase.log.SLogUtils;

import java.util.concurrent.TimeUnit;

/**
 * @Description: http 服务管理
 */

public class ServerManager {
    private static final String TAG = "ServerManager";
    /**
     * Read only inside the constructor, so a new value affects servers built afterwards and not
     * one already built.
     */
    public static int port = 8000;
    private Server mServer;

    public ServerManager(Context context) {
        mServer = AndServer.webServer(context)
                .port(port)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new Server.ServerListener() {
                    @Override
                    public void onStarted() {
                        // The server started successfully.
                        SLogUtils.e("onStarted: The server started successfully.",2);
                    }

                    @Override
                    public void onStopped() {
                        // The server has stopped.
                        SLogUtils.e("onStarted: The server has stopped.",2);
                    }

                    @Override
                    public void onException(Exception e) {
                        // An exception occurred while the server was starting.
                        SLogUtils.e(e.toString() +"+  An exception occurred while the server was starting." ,2);
                    }
                })
                .build();
    }

    public void startServer() {
        if (!mServer.isRunning()) {
            try{
                mServer.startup();
            }catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public void stopServer(){
        if(mServer.isRunning()){
            try{
                mServer.shutdown();
            }catch (Throwable t) {
                t.printStackTrace();
            }
        }else{
            SLogUtils.e("AndServer The server has not started yet." ,2);
        }
    }

}
