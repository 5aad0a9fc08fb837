/*
 * Plain holder pairing a shop code with a company id.
 */
package com.vallaria.yoyonet.bean.info

import com.vallaria.yoyodata.bean.base.BaseBean

class ShopCodeInfo : BaseBean() {
    var shop_code: String? = null
    var company_id: Long = 0
}
