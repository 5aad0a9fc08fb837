/*
 * Declares the SDK's backend endpoints as a Retrofit interface of suspend functions, to be called
 * from coroutines. Reads use GET: the app version, the storage token, the match table and the
 * vendor map file, which sends vendor_key as a query parameter. Writes use POST, with the body
 * given either as a raw RequestBody or as a request bean that the Retrofit converter serializes.
 * Every call answers with a code/msg envelope: ListHttpResponse for a list under data,
 * ObjectHttpResponse for a single object.
 */
package com.vallaria.yoyonet.http

import com.vallaria.yoyonet.bean.dto.ActivateInfoDto
import com.vallaria.yoyonet.bean.dto.CloudActivateInfoDto
import com.vallaria.yoyonet.bean.dto.IconMatchDto
import com.vallaria.yoyonet.bean.dto.MapFileDto
import com.vallaria.yoyonet.bean.dto.QiNiuConfigDto
import com.vallaria.yoyonet.bean.dto.VersionDto
import com.vallaria.yoyonet.bean.request.SkuInfoRequest
import com.vallaria.yoyonet.bean.request.UploadLogRequest
import com.vallaria.yoyonet.bean.request.ZipFileNotifyRequest
import com.vallaria.yoyonet.bean.request.ZipFileRequest
import com.vallaria.yoyonet.http.base.ListHttpResponse
import com.vallaria.yoyonet.http.base.ObjectHttpResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each path begins with a slash, so Retrofit resolves it from the root of the base URL's host and
 * drops any path segment the base URL carries. Results are declared nullable, so callers must
 * check for null and compare code with BaseHttpResponse.CODE_SUCCESS before reading httpBody.
 * Calls typed ObjectHttpResponse<Any> leave the payload untyped. The two storage-config calls
 * reach different paths but yield the same QiNiuConfigDto shape.
 */
interface YoyoSdkApiService {

    //检查最新的APP版本
    @GET("/api/v2/app/version/latest")
    suspend fun getLastVersions(): ListHttpResponse<VersionDto>?

    /**
     * 根据老的接口请求七牛云存储配置
     */
    @GET("/api/v2/device/identifyImageUpToken")
    suspend fun getCloudQiNiuConfig(): ObjectHttpResponse<QiNiuConfigDto>?

    /**
     * 根据新的接口请求七牛云存储的token
     */
    @GET("/api/v2/device/file/token")
    suspend fun getCloudQiNiuConfigV2(): ObjectHttpResponse<QiNiuConfigDto>?

    /**
     * 获取匹配数据
     */
    @GET("/api/v2/keyword/match/table")
    suspend fun getAllIconMatchData(): ObjectHttpResponse<IconMatchDto>?

    /**
     * 各厂商的 map 文件下载
     */
    @GET("/api/v2/vendor/map/file")
    suspend fun downloadMapFile(@Query("vendor_key") vendor_key: String): ObjectHttpResponse<MapFileDto>?

    //创建激活设备
    @POST("/api/v2/device/createActive")
    suspend fun createActive(@Body body: RequestBody): ObjectHttpResponse<CloudActivateInfoDto>?


    //获取设备信息
    @POST("/api/v2/device/info")
    suspend fun deviceInfo(@Body body: RequestBody): ObjectHttpResponse<ActivateInfoDto>?

    //创建店铺
    @POST("/api/v2/shop/create")
    suspend fun crateCloudShopInfo(@Body body: RequestBody): ObjectHttpResponse<Any>?

    //上传SKU数据
    @POST("/api/v2/sku/skusave")
    suspend fun uploadTransSkuData(@Body body: SkuInfoRequest): ObjectHttpResponse<Any>?

    /**
     * 日志匹配上传
     */
    @POST("/api/v2/data/matching/logs")
    suspend fun uploadMatchLogBatch(@Body body: RequestBody): ObjectHttpResponse<Any>?

    /**
     * 更新设备版本
     */
    @POST("/api/v2/device/version")
    suspend fun updateDeviceVersion(@Body body: RequestBody): ObjectHttpResponse<Any>?

    /**
     * 设备日志上传
     */
    @POST("/api/v2/device/log")
    suspend fun deviceLog(@Body body: UploadLogRequest): ObjectHttpResponse<Any>?

    /**
     * 小票日志ZIP上传
     */
    @POST("/api/v2/shop/learn/file/upload")
    suspend fun uploadZipFile(@Body body: ZipFileRequest): ObjectHttpResponse<Any>?

    /**
     * 下载ZIP字典文件
     */
    @POST("/api/push/notify/SDK")
    suspend fun downloadZipFile(@Body body: RequestBody): ObjectHttpResponse<Any>?

    /**
     * 通知ZIP文件上传成功
     */
    @POST("/api/v2/shop/learn/file/report")
    suspend fun uploadZipFileNotify(@Body body: ZipFileNotifyRequest): ObjectHttpResponse<Any>?
}
