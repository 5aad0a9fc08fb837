/*
 * Pairs a MAC address with a type tag; DeviceInfoRequest uses "P" or "O".
 */
package com.vallaria.yoyonet.bean.request

import java.io.Serializable

class MacAddressRequest(
    var mac_address: String?,
    var mac_type: String?
) : Serializable
