/*
 * Holds the activation details a device receives, every field nullable. Its extension
 * toSaveDeviceInfo writes sn, mark, ai_key, cd_key and mac_secret_group to a local file.
 */
package com.vallaria.yoyonet.bean.dto

import com.vallaria.yoyodata.bean.base.BaseBean

class ActivateInfoDto : BaseBean() {
    var active_status: Int? = null
    var vendor_token: String? = null
    var shop_name: String? = null
    var shop_code: String? = null
    var shop_contact: String? = null
    var shop_contact_phone: String? = null
    var cd_key: String? = null
    var ai_key: String? = null
    var company_id: Long? = null
    var ws_url: String? = null
    var sn: String? = null
    var mark: String? = null
    var mac_secret_group: Array<String>? = null
}
