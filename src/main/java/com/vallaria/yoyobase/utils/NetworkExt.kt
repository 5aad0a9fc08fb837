package com.vallaria.yoyobase.utils

import com.blankj.utilcode.util.NetworkUtils

/**
 * Whether the device has a connected network.
 */
val hasNetworkAccess: Boolean
    get() = NetworkUtils.isConnected()
