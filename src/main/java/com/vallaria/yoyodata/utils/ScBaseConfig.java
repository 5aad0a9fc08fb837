package com.vallaria.yoyodata.utils;

/**
 * The device's sn (set on activation) and the product type of this SDK.
 */
public final class ScBaseConfig {

    public static String sn = "";

    public static String productType = "scale";

    private ScBaseConfig() {
    }

    public static void setSn(String sn) {
        ScBaseConfig.sn = sn;
    }

    public static String getProductType() {
        return productType;
    }
}
