/*
 * Checks under Robolectric what the SDK records about the device. It covers the registration body
 * that DeviceInfoRequest builds from the host callback, stored records and interface addresses. It
 * also covers the Base64 JSON sn records that activation writes. setUp installs a fresh
 * ExampleCallback whose fields each test changes.
 */
package com.vallaria.yoyonet.bean

import android.util.Base64
import com.vallaria.yoyobase.utils.NetWorkUtil
import com.vallaria.yoyodata.constants.Constant
import com.vallaria.yoyodata.utils.ScBaseConfig
import com.vallaria.yoyonet.ExampleCallback
import com.vallaria.yoyonet.bean.dto.ActivateInfoDto
import com.vallaria.yoyonet.bean.dto.CloudActivateInfoDto
import com.vallaria.yoyonet.bean.dto.toSaveActivateInfo
import com.vallaria.yoyonet.bean.dto.toSaveDeviceInfo
import com.vallaria.yoyonet.bean.request.DeviceInfoRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceRecordsTest {
    private lateinit var host: ExampleCallback

    @Before
    fun setUp() {
        host = ExampleCallback.install()
    }

    /**
     * Built anew on each call, so it reflects the callback's current fields.
     */
    private fun request() = JSONObject(DeviceInfoRequest().toString())

    @Test
    fun registrationBodyCarriesTheDeviceAndItsSn() {
        host.snMap = mapOf("sn" to "SN-1", "mark" to "MARK-1")
        ExampleCallback.writeRecords("machineCode" to "MC-1")
        val body = request()
        // With both sn and mark present, no old_sn key is sent.
        assertEquals("SN-1 MARK-1 false", "${body["sn"]} ${body["mark"]} ${body.has("old_sn")}")
        assertEquals("""["MC-1"] MC-1""", "${body["machine_codes"]} ${body["mc"]}")
        assertEquals(listOf(host.serial, host.system, host.vendorKey, ScBaseConfig.productType, 2),
            listOf("serial_number", "system_type", "vendor_key", "branch", "device_active_type").map { body[it] })
        val macs = NetWorkUtil.getAllNetInterface()
        // The expected pairs follow the interface list: with no addresses, the device id goes with
        // type "O"; otherwise each address goes with type "P".
        val expected = if (macs.isEmpty()) listOf(host.deviceId to "O") else macs.map { it to "P" }
        val group = body.getJSONArray("mac_group")
        assertEquals(expected, (0 until group.length()).map { group.getJSONObject(it).let { m -> m["mac_address"] to m["mac_type"] } })
    }

    @Test
    fun oldSnComesFromTheSnFileElseFromTheSerial() {
        host.snMap = mapOf("sn" to "", "mark" to "MARK-1")
        // An empty sn counts as missing, so old_sn becomes the serial's md5 and sn and mark go out
        // empty.
        assertEquals(listOf(host.serialIdToMd5, "", ""), request().let { listOf(it["old_sn"], it["sn"], it["mark"]) })
        host.snMap = emptyMap()
        val snFile = File(Constant.getSnPath(), "sn").apply { parentFile!!.mkdirs() }
        // With the folder but no file, or with an empty file, the md5 is still used; only a
        // non-empty file's text replaces it.
        assertEquals(host.serialIdToMd5, request()["old_sn"])
        snFile.writeText("")
        assertEquals(host.serialIdToMd5, request()["old_sn"])
        snFile.writeText("OLD-SN-7")
        assertEquals("OLD-SN-7", request()["old_sn"])
    }

    /**
     * Records are named <code>_<productType>_sn, for example code-9_scale_sn with the default
     * product type.
     */
    private fun record(code: String) = File(Constant.getSnLogPath(), "${code}_${ScBaseConfig.getProductType()}_sn")

    /**
     * Record files hold Base64 of the JSON text.
     */
    private fun decoded(file: File) = JSONObject(String(Base64.decode(file.readText(), Base64.DEFAULT)))

    @Test
    fun cloudActivationSetsTheSnAndWritesTheRecord() {
        CloudActivateInfoDto().apply {
            sn = "SN-2"; mark = "MARK-2"; ai_key = "AI-2"; cd_key = "CD-2"; mac_secret_group = arrayOf("k1")
        }.toSaveActivateInfo("code-9")
        assertEquals("SN-2", ScBaseConfig.sn)
        val saved = decoded(record("code-9"))
        assertEquals(listOf("SN-2", "MARK-2", "AI-2", "CD-2", """["k1"]"""),
            listOf("sn", "mark", "aiKey", "cd_key", "mac_secret_group").map { saved[it] })
    }

    @Test
    fun deviceInfoRecordIsRewrittenOnlyForANewMark() {
        val dto = ActivateInfoDto().apply { sn = "SN-3"; mark = "MARK-3"; ai_key = "AI-3" }
        dto.toSaveDeviceInfo()
        // toSaveDeviceInfo names its record after the host's scale code.
        val file = record(host.scaleCode)
        assertEquals("SN-3 MARK-3 AI-3 []", decoded(file).let { "${it["sn"]} ${it["mark"]} ${it["aiKey"]} ${it["mac_secret_group"]}" })
        host.snMap = mapOf("sn" to "SN-3", "mark" to "MARK-3")
        // The marker text shows whether a later call writes. An unchanged sn and mark leave the
        // file alone, while a different mark rewrites it.
        file.writeText("kept")
        dto.toSaveDeviceInfo()
        assertEquals("kept", file.readText())
        host.snMap = mapOf("sn" to "SN-3", "mark" to "MARK-OLD")
        dto.toSaveDeviceInfo()
        assertFalse(file.readText() == "kept")
        assertEquals("MARK-3", decoded(file)["mark"])
    }
}
