/*
 * Carries the cloud's activation response: shop details, keys, token and websocket URL.
 * toSaveActivateInfo writes a subset of these to disk.
 */
package com.vallaria.yoyonet.bean.dto

import com.vallaria.yoyodata.bean.base.BaseBean

// 激活dto
class CloudActivateInfoDto : BaseBean () {
    var sn: String? = null
    var system_type: String? = null
    var ip: String? = null
    var name: String? = null
    var token: String? = null
    /**
     * Unlike the other fields, company_id defaults to 0 instead of null, so a missing value reads
     * as 0.
     */
    var company_id: Long = 0
    var vendor_token: String? = null
    var vendor_key: String? = null
    var shop_code: String? = null
    var active_status: Int? = null//激活状态
    var shop_name: String? = null //店铺名称
    var shop_contact: String? = null //联系人
    var shop_contact_phone: String? = null //联系电话
    var cd_key: String? = null
    var ai_key: String? = null//ai配置的秘钥
    var ws_url: String? = null//websocket 的 url
    var mark:String? = null
    var mac_secret_group: Array<String>? = null //AI设备加密秘钥
}
