package com.vallaria.yoyonet.bean.request

/**
 * The scale's SKU records sent to /api/v2/sku/skusave.
 */
class SkuInfoRequest(
    var deviceSn: String? = null,
    var skuList: List<Any>? = null,
)
