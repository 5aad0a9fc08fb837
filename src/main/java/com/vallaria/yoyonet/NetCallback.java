/*
 * Host-side callbacks that the network layer calls to read device and scale identifiers, versions
 * and paths, to store or delete scale data, to add study data, and to check network access and the
 * test-environment flag.
 */
package com.vallaria.yoyonet;

import com.vallaria.yoyodata.bean.response.Reply;

import java.util.Map;

public interface NetCallback {

    String getDeviceId();

    String getSerialId();

    String getNativeVersion();

    String getMapRuleVersion();

    String getScaleKey();

    String getScaleCode();

    String getSerialIdToMd5();

    String getSystem();

    /**
     * 获取地址
     */
    String getSnPath(String url);

    void scaleFinish();

    void deleteScaleData(String id);

    void setScaleData(String json);

    Reply<?> addStudyData();

    Map<String, Object> getSnMapFile();

    boolean hasNetworkAccess();

    /**
     * Whether the host runs against the test environment.
     */
    boolean isDebug();
}
