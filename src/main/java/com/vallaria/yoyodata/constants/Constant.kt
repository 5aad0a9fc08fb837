package com.vallaria.yoyodata.constants

import android.os.Environment
import java.io.File

/**
 * The SDK's folders and files on the device's storage, and the upload tokens that the host sets.
 */
object Constant {

    /** The SDK's folder, made on first use. */
    private val root: String
        get() = File(Environment.getExternalStorageDirectory(), "yoyo").apply { mkdirs() }.path

    /** Downloaded learned-data zip files. */
    @JvmStatic
    val pathSku: String
        get() = "$root/sku"

    /** The learned data unzipped for the host to add. */
    @JvmStatic
    val pathSkuAdd: String
        get() = "$root/skuAdd"

    /** The main scale's map file that the local server hands to other scales. */
    @JvmStatic
    fun getPathSkuMap() = "$root/map/sku_map"

    /** The sn record files written on activation. */
    @JvmStatic
    fun getSnLogPath() = "$root/snLog"

    /** The folder of the old sn file ("sn"). */
    @JvmStatic
    fun getSnPath() = "$root/sn"

    /** The files of batch downloads. */
    @JvmStatic
    fun getPathShortCuts() = "$root/shortcuts"

    /** Qiniu upload token. */
    @JvmStatic
    var configToken = ""

    /** Qiniu upload token of the icon uploads, stored encoded (EncryptionUtils.getDecode). */
    @JvmStatic
    var confIcon = ""
}
