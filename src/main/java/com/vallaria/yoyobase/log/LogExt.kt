/*
 * Top-level shorthands that forward a message to SLogUtils' error or info log.
 */
package com.vallaria.yoyobase.log

fun logE(msg: String?) = SLogUtils.e(msg)

fun logI(msg: String?) = SLogUtils.i(msg)
