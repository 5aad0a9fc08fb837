/*
 * Code values compared with Reply.code; 200 means the call succeeded.
 */
package com.vallaria.yoyodata.constants

object ReplyCode {
    const val Success = 200
}
