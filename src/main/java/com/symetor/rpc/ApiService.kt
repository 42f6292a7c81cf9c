/*
 * Declares the backend endpoints as Retrofit suspend functions, and Retrofit generates their
 * implementation. Every call except log returns a GenericResponse that wraps a typed payload.
 * Catalog, ranking, search and playback paths sit under BASE_PREFIX, and the account and feedback
 * paths sit under PROFILE_PREFIX. Form endpoints send either single named fields or a whole
 * FieldMap, while getGenerateKey sends the app ID as a multipart part. Because each path begins
 * with "/", Retrofit resolves it from the host root of the configured base URL and discards any
 * path segment that base URL carries.
 */
package com.symetor.rpc

import com.symetor.data.vmodel.CategoryType
import com.symetor.data.vmodel.GenericResponse
import com.symetor.data.vmodel.LoginResult
import com.symetor.data.vmodel.PageData
import com.symetor.data.vmodel.PlayUrlResponse
import com.symetor.data.vmodel.PopupContentItem
import com.symetor.data.vmodel.SuggestItem
import com.symetor.data.vmodel.TypePageData
import com.symetor.data.vmodel.UpdateInfo
import com.symetor.data.vmodel.VodBean
import com.symetor.data.vmodel.VodDetail
import com.symetor.data.vmodel.VodRankByType
import com.symetor.data.vmodel.VodSection
import kotlinx.serialization.json.JsonElement
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url
import unnamed.SourceFilterableType

interface ApiService {

    /**
     * Holds the path pieces that the endpoint annotations interpolate, plus the mutable BASE_URL.
     */
    companion object {
        /**
         * This is a var rather than a const, so it cannot appear inside an annotation, and none of
         * the paths below reference it.
         */
        var BASE_URL = "https://api.example"
        /**
         * This must be const so it can be interpolated into annotation arguments at compile time,
         * e.g. "/$BASE_PREFIX/index/popup" becomes "/vod-app/index/popup".
         */
        const val BASE_PREFIX = "vod-app"
        /**
         * Prefix for the four account endpoints: register, login, changePwd and feedback.
         */
        const val PROFILE_PREFIX = "api-vod"
        /**
         * This path is appended to a fixed host to form the default URL of log.
         */
        const val LogPath = "/app/channel/startup_log"
        /**
         * Path in the same channel log namespace as LogPath.
         */
        const val TrackLogPath = "/app/channel/track_log"
    }

    @GET
    suspend fun log(
        @Url url: String = "https://example.org$LogPath"
    ): String
    
    // 获取 AppKey 加密
    @POST("/$BASE_PREFIX/index/getGenerateKey")
    @Multipart
    suspend fun getGenerateKey(@Part("appID") appId: RequestBody): GenericResponse<String>

    // 获取指定分类页面数据
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/index/typePage")
    suspend fun getTypePage(@Field("tid") tid: Int): GenericResponse<TypePageData>

    // 获取用于 Tab 的自定义排行榜
    @GET("/$BASE_PREFIX/rank/customRank")
    suspend fun getTabCustomRank(@Query("needVod") needVod: Int = 1): GenericResponse<List<VodSection>>

    // 获取弹窗内容
    @GET("/$BASE_PREFIX/index/popup")
    suspend fun getPopup(): GenericResponse<List<PopupContentItem>>

    // 获取周排行榜数据
    @GET("/$BASE_PREFIX/rank/week")
    suspend fun getVodRankByType(): GenericResponse<VodRankByType>

    // 获取热搜列表
    @GET("/$BASE_PREFIX/rank/hotRank")
    suspend fun getHotSearch(): GenericResponse<VodSection>

    // 获取排行榜详情
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/rank/detail")
    suspend fun getRankDetail(@Field("rankId") rankId: Int): GenericResponse<VodSection>

    // 获取搜索结果
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/vod/segSearch")
    suspend fun getSearch(@FieldMap body: Map<String, String>): GenericResponse<PageData<VodBean>>


    // 获取相关推荐视频
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/rank/related")
    suspend fun getRelated(@FieldMap body: Map<String, String>): GenericResponse<List<VodBean>>

    // 检查更新
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/index/appVersion")
    suspend fun checkUpdate(@FieldMap body: Map<String, String>): GenericResponse<UpdateInfo>


    // 根据标签获取视频列表
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/vod/list")
    suspend fun getTagVideoList(@FieldMap body: Map<String, String>): GenericResponse<PageData<VodBean>>



    // 注册
    @FormUrlEncoded
    @POST("/$PROFILE_PREFIX/user/register")
    suspend fun register(@FieldMap body: Map<String, String>): GenericResponse<LoginResult>

    // 登录
    @FormUrlEncoded
    @POST("/$PROFILE_PREFIX/user/login")
    suspend fun login(@FieldMap body: Map<String, String>): GenericResponse<LoginResult>

    // 获取视频播放链接
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/vod/playUrl")
    suspend fun getPlayUrl(@FieldMap body: Map<String, String>): GenericResponse<PlayUrlResponse>


    // 获取搜索联想词
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/vod/associate")
    suspend fun getAssociate(@Field("words") key: String): GenericResponse<List<SuggestItem>>

    // 热播排行榜
    @GET("/$BASE_PREFIX/rank/hotHits")
    suspend fun getType0RankHotHits(): GenericResponse<List<VodSection>>

    // 专题推荐
    @GET("/$BASE_PREFIX/rank/specialSubject")
    suspend fun getType0SpecialSubject(): GenericResponse<List<VodSection>>

    // 修改密码
    @FormUrlEncoded
    @POST("/$PROFILE_PREFIX/user/change_pwd")
    suspend fun changePwd(@FieldMap body: Map<String, String>): GenericResponse<JsonElement>

    // 反馈提交
    @FormUrlEncoded
    @POST("/$PROFILE_PREFIX/user/feedback")
    suspend fun feedback(@FieldMap body: Map<String, String>): GenericResponse<JsonElement>

    // Type 排行榜轮播横幅
    @GET("/$BASE_PREFIX/rank/banner")
    suspend fun getType0RankBanner(): GenericResponse<VodSection>

    // 获取分类列表
    @GET("/$BASE_PREFIX/type/pList")
    suspend fun getTypeList(): GenericResponse<List<CategoryType>>

    // 获取视频详情
    @FormUrlEncoded
    @POST("/$BASE_PREFIX/vod/infoV2")
    suspend fun getVodInfo(@FieldMap body: Map<String, String>): GenericResponse<VodDetail>

    // 视频过滤器
    @GET("/$BASE_PREFIX/type/list")
    suspend fun getVodFilterList(): GenericResponse<List<SourceFilterableType>>
}
