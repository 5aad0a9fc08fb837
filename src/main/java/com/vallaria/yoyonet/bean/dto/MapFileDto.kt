/*
 * Holds one nullable map file URL and does not extend BaseBean.
 */
package com.vallaria.yoyonet.bean.dto

class MapFileDto {
    var map_file_url:String? = null
}
