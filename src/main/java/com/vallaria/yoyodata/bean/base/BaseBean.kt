package com.vallaria.yoyodata.bean.base

import java.io.Serializable

/**
 * Common parent of the SDK's data beans.
 */
open class BaseBean : Serializable
