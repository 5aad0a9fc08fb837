package com.vallaria.yoyonet.config

import java.io.IOException

/**
 * An HTTP status that the server answered instead of a result (HTTP 400 unless given).
 */
class HttpStatusException(message: String?, val status: Int = 400) : IOException(message)
