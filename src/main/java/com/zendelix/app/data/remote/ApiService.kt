/*
 * Declares the backend's HTTP endpoints for Retrofit: auth and profile, link parsing with its
 * record history, feedback, file transfer, tools, announcements, update checks, telemetry, and
 * music search and resolution. Paths are relative to the Retrofit base URL. Each method suspends
 * and returns the decoded DTO; a non-2xx response throws HttpException instead, which apiCall
 * turns into ApiException.
 */
package com.zendelix.app.data.remote

import com.zendelix.app.data.remote.dto.AnnouncementsResponseDto
import com.zendelix.app.data.remote.dto.AuthResponseDto
import com.zendelix.app.data.remote.dto.ChangePasswordRequest
import com.zendelix.app.data.remote.dto.ConfigResponseDto
import com.zendelix.app.data.remote.dto.DeviceRegisterRequest
import com.zendelix.app.data.remote.dto.FeedbackRequest
import com.zendelix.app.data.remote.dto.ForgotPasswordRequest
import com.zendelix.app.data.remote.dto.LoginRequest
import com.zendelix.app.data.remote.dto.Md5ModifyResultDto
import com.zendelix.app.data.remote.dto.MeResponseDto
import com.zendelix.app.data.remote.dto.MusicParseDto
import com.zendelix.app.data.remote.dto.MusicParseRequest
import com.zendelix.app.data.remote.dto.MusicResolveDto
import com.zendelix.app.data.remote.dto.MusicResolveRequest
import com.zendelix.app.data.remote.dto.MusicSearchDto
import com.zendelix.app.data.remote.dto.MusicSourcesDto
import com.zendelix.app.data.remote.dto.ParseRecordDto
import com.zendelix.app.data.remote.dto.ParseRecordListDto
import com.zendelix.app.data.remote.dto.ParseRequest
import com.zendelix.app.data.remote.dto.ParseResponseDto
import com.zendelix.app.data.remote.dto.PingDto
import com.zendelix.app.data.remote.dto.RegisterRequest
import com.zendelix.app.data.remote.dto.SentenceDto
import com.zendelix.app.data.remote.dto.ShortenRequest
import com.zendelix.app.data.remote.dto.ShortenResponseDto
import com.zendelix.app.data.remote.dto.SimpleOkDto
import com.zendelix.app.data.remote.dto.TelemetryBatchRequest
import com.zendelix.app.data.remote.dto.ToolsConfigDto
import com.zendelix.app.data.remote.dto.TransferUploadResponseDto
import com.zendelix.app.data.remote.dto.UpdateCheckDto
import com.zendelix.app.data.remote.dto.UpdateProfileRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    // ── 认证 ──────────────────────────────────────────────────
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): AuthResponseDto
    @POST("auth/register") suspend fun register(@Body body: RegisterRequest): AuthResponseDto
    @POST("auth/forgot-password") suspend fun forgotPassword(@Body body: ForgotPasswordRequest): SimpleOkDto
    /**
     * Takes no body or parameters, so the user is identified only by what the request carries,
     * such as the bearer token AuthInterceptor adds when one is stored.
     */
    @GET("auth/me") suspend fun me(): MeResponseDto
    @POST("auth/logout") suspend fun logout(): SimpleOkDto
    /**
     * Uses PUT, unlike the other auth writes, and returns the updated profile in the same DTO as
     * me().
     */
    @PUT("auth/profile") suspend fun updateProfile(@Body body: UpdateProfileRequest): MeResponseDto
    @POST("auth/password") suspend fun changePassword(@Body body: ChangePasswordRequest): SimpleOkDto
    @GET("config") suspend fun config(): ConfigResponseDto
    @GET("ping") suspend fun ping(): PingDto

    // ── 解析 ──────────────────────────────────────────────────
    @POST("parse") suspend fun parse(@Body body: ParseRequest): ParseResponseDto
    /**
     * Page-based listing: both values go into the query string, for example page=2&per_page=20.
     */
    @GET("parse/records") suspend fun parseRecords(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
    ): ParseRecordListDto

    /**
     * The Int id is placed in the path, giving parse/records/42 for id 42; deleteParseRecord uses
     * the same id form.
     */
    @GET("parse/records/{id}") suspend fun parseRecord(@Path("id") id: Int): ParseRecordDto

    @DELETE("parse/records/{id}") suspend fun deleteParseRecord(@Path("id") id: Int): SimpleOkDto

    @POST("feedback") suspend fun feedback(@Body body: FeedbackRequest): SimpleOkDto

    // ── 传输 ──────────────────────────────────────────────────
    @POST("transfer/shorten") suspend fun transferShorten(@Body body: ShortenRequest): ShortenResponseDto

    /**
     * Takes one caller-built part, so the form field name, the filename and the content type all
     * come from that MultipartBody.Part, and any upload progress must be reported by its body.
     */
    @Multipart
    @POST("transfer/upload")
    suspend fun transferUpload(
        @Part file: MultipartBody.Part,
    ): TransferUploadResponseDto

    // ── 工具 ──────────────────────────────────────────────────
    @GET("sentence") suspend fun sentence(): SentenceDto

    /**
     * Retrofit leaves out a part whose value is null, so when prefix is null the server gets no
     * prefix field at all; random and max_attempts must be encoded by the caller as RequestBody
     * text.
     */
    @Multipart
    @POST("tools/md5-modify")
    suspend fun md5Modify(
        @Part file: MultipartBody.Part,
        @Part("prefix") prefix: RequestBody?,
        @Part("random") random: RequestBody,
        @Part("max_attempts") maxAttempts: RequestBody,
    ): Md5ModifyResultDto

    @GET("tools") suspend fun tools(): ToolsConfigDto

    /**
     * toolId is a String path segment, which Retrofit URL-encodes by default.
     */
    @POST("tools/{toolId}/open") suspend fun toolOpen(@Path("toolId") toolId: String): SimpleOkDto

    // ── 公告/更新 ─────────────────────────────────────────────
    @GET("announcements") suspend fun announcements(): AnnouncementsResponseDto

    /**
     * All three query parameters are required; versionCode is sent as a number, for example
     * version_code=42.
     */
    @GET("update/check") suspend fun updateCheck(
        @Query("platform") platform: String,
        @Query("channel") channel: String,
        @Query("version_code") versionCode: Int,
    ): UpdateCheckDto

    // ── 遥测 ──────────────────────────────────────────────────
    @POST("telemetry/device") suspend fun registerDevice(@Body body: DeviceRegisterRequest): SimpleOkDto

    /**
     * Sends the events together as one batch body rather than one request per event.
     */
    @POST("telemetry/events") suspend fun sendTelemetry(@Body body: TelemetryBatchRequest): SimpleOkDto

    // ── 音乐 ──────────────────────────────────────────────────
    @GET("music/sources") suspend fun musicSources(): MusicSourcesDto

    /**
     * Retrofit omits a query parameter whose value is null, so source = null sends no source
     * parameter; the keyword is URL-encoded into kw.
     */
    @GET("music/search") suspend fun musicSearch(
        @Query("kw") keyword: String,
        @Query("source") source: String?,
        @Query("limit") limit: Int,
    ): MusicSearchDto

    @POST("music/parse") suspend fun musicParse(@Body body: MusicParseRequest): MusicParseDto

    @POST("music/resolve") suspend fun musicResolve(@Body body: MusicResolveRequest): MusicResolveDto
}
