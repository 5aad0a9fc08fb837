/*
 * Builds the device-registration body as a JSON string inside toString rather than through fields.
 * Identity comes first: sn and mark from the callback's sn map when both are present, otherwise
 * the computed oldSn with blank sn and mark. MAC entries, the stored machine code and fixed
 * platform values follow. The oldSn getter reads a file under the sn path through the callback and
 * falls back to serialIdToMd5.
 */
package com.vallaria.yoyonet.bean.request

import android.os.Build.VERSION
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.vallaria.yoyobase.utils.NetWorkUtil
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyodata.sp.SharedRecordUtil
import com.vallaria.yoyodata.utils.ScBaseConfig
import com.vallaria.yoyonet.YoyoNetUtils
import com.vallaria.yoyonet.utils.empty
import com.vallaria.yoyonet.utils.getOrEmpty
import java.io.File

class DeviceInfoRequest {
    override fun toString(): String {
        // A LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are
        // put below.
        val map: MutableMap<String, Any?> = LinkedHashMap()
        val snMap = YoyoNetUtils.netCallback.snMapFile
        if (snMap.isNotEmpty()) {
            map.run {
                val mark = snMap["mark"]?.toString().getOrEmpty()
                val newSn = snMap["sn"]?.toString().getOrEmpty()
                // Both values must be non-empty; for example sn "A1" with an empty mark takes the
                // else branch, sending old_sn with blank sn and mark.
                if (newSn.isNotEmpty() && mark.isNotEmpty()) {
                    put("sn", newSn)
                    put("mark", mark)
                } else {
                    put("old_sn", oldSn)
                    put("sn", String.empty())
                    put("mark", String.empty())
                }
            }
        } else {
            map.run {
                put("old_sn", oldSn)
                put("sn", String.empty())
                put("mark", String.empty())
            }
        }
        // The same stored value is sent twice, as a one-element machine_codes array and as the
        // plain mc string.
        val machineCode = SharedRecordUtil.getInstance().getDbInfo("machineCode", String.empty())
        val allNetInterface =
            NetWorkUtil.getAllNetInterface()
        val macAddresses: Array<MacAddressRequest>
        if (allNetInterface.isNotEmpty()) {
            //根据物理地址的数量，创建并初始化个数对应的存储空间
            macAddresses =
                Array(allNetInterface.size) {
                    // Indexes run from 0 to size minus 1, so the getOrElse default is never
                    // reached; every interface entry is typed "P".
                    MacAddressRequest(
                        allNetInterface.getOrElse(it) { String.empty() }, "P"
                    )
                }
        } else {
            // With no interfaces found, a single entry carries the callback's deviceId, typed "O"
            // instead of "P".
            macAddresses =
                Array(1) { MacAddressRequest(YoyoNetUtils.netCallback.deviceId, "O") }
        }
        map.run {
            put("mac_group", macAddresses)
            put("machine_codes", arrayOf(machineCode))
            put("serial_number", YoyoNetUtils.netCallback.serialId)
            put("device_active_type", 2)
            put("name", String.empty())
            put("system_type", YoyoNetUtils.netCallback.system)
            put("ip", NetWorkUtil.getIPAddress())
            put("branch", ScBaseConfig.productType)
            put("system_arch", "arm32")
            put("system_version", VERSION.RELEASE)
            put("system_os", "android")
            put("vendor_key", YoyoNetUtils.netCallback.scaleKey)
            put("mc", machineCode)
        }
        // Gson writes each MacAddressRequest as an object with mac_address and mac_type fields.
        return GsonUtils.getGson().toJson(map)
    }

    /**
     * Recomputed on each access, so each toString call re-checks the files.
     */
    private val oldSn: String?
        private get() {
            var oldSn: String?
            val oldSnFile = File(Constant.getSnPath())
            // Without the sn directory the value is serialIdToMd5, or an empty string when that is
            // null.
            if (!oldSnFile.exists()) {
                oldSn = YoyoNetUtils.netCallback.serialIdToMd5.getOrEmpty()
            } else {
                val oldSnPath = Constant.getSnPath() + "/sn"
                val file = File(oldSnPath)
                // The content is read only when the "sn" file inside the directory exists; an
                // empty read also falls back to serialIdToMd5.
                oldSn = if (file.exists()) {
                    val oldSnTemp = YoyoNetUtils.netCallback.getSnPath(oldSnPath)
                    if (!TextUtils.isEmpty(oldSnTemp)) {
                        oldSnTemp
                    } else {
                        YoyoNetUtils.netCallback.serialIdToMd5.getOrEmpty()
                    }
                } else {
                    YoyoNetUtils.netCallback.serialIdToMd5.getOrEmpty()
                }
            }
            return oldSn
        }
}
