package com.zendelix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.zendelix.app.data.local.SettingsStore
import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.repository.UpdateRepository
import com.zendelix.app.di.AppContainer
import com.zendelix.app.ui.AppUpdateManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

/** J2, J3, J10–J13: account, profile, announcements, feedback, settings and about/update, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** FileProvider keeps its roots in a static map, so it would still point at an earlier test's data dir. */
    @Before
    fun forgetEarlierFileProviderRoots() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { synchronized(it.get(null)!!) { (it.get(null) as HashMap<*, *>).clear() } }
    }

    private val container get() = ZendelixApp.container
    private val backend get() = TestSupport.backend

    /** Waits for [condition], running the main looper meanwhile (waitUntil alone does not, and the view models resume there). */
    private fun await(what: String, condition: () -> Boolean) {
        runCatching { rule.waitUntil(20_000) { rule.waitForIdle(); condition() } }
            .onFailure { throw AssertionError("$what; toast: ${ShadowToast.getTextOfLatestToast()}; started: ${shadowOf(rule.activity).peekNextStartedActivity()}; screen: ${screenTexts()}", it) }
    }

    private fun screenTexts() = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
            .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
    }

    private fun waitText(text: String) =
        await("no \"$text\"") { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().tap()

    /** Scrolls the node into view first when it sits in a scrolling column (the test screen is small), then clicks. */
    private fun SemanticsNodeInteraction.tap() {
        val scrollable = generateSequence(fetchSemanticsNode().parent) { it.parent }.any { SemanticsActions.ScrollBy in it.config }
        if (scrollable) performScrollTo()
        performClick()
    }

    /** Waits until no call is running, so the profile's refresh on entry (auth/me) has stored its answer before a tap logs out. */
    private fun waitForCalls() = await("calls still running") { container.okHttpClient.dispatcher.runningCallsCount() == 0 }

    private fun waitToast(text: String) = await("toast \"$text\" not shown") { ShadowToast.getTextOfLatestToast() == text }

    /** Lets the splash pass and opens the "我的" tab (home's drawer holds some of the same labels, so wait until it is gone). */
    private fun openProfile() {
        waitText("我的")
        click("我的")
        waitText("设置")
        await("home's drawer still shown") { rule.onAllNodesWithText("关于").fetchSemanticsNodes().size == 1 }
    }

    /** Runs [block] with the stand-in offering its newer release (the other tests keep it off). */
    private fun withUpdateOffered(block: () -> Unit) {
        backend.offerUpdates = true
        try { block() } finally { backend.offerUpdates = false }
    }

    private fun startedAction() = shadowOf(rule.activity).peekNextStartedActivity()?.action

    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun registerLogOutLogInAndForgotPassword() {
        runBlocking { container.tokenStore.clear() }
        openProfile()
        click("登录 / 注册")
        waitText("没有账号？立即注册")
        click("没有账号？立即注册")
        val name = "u" + UUID.randomUUID().toString().take(8)
        val email = "$name@example.com"
        rule.onNodeWithText("邮箱").performTextInput(email)
        rule.onNodeWithText("密码").performTextInput("secret123")
        rule.onNodeWithText("用户名").performTextInput(name)
        click("注册")
        waitText("退出登录") // the name alone is already in the form's own field
        waitText(name)
        runBlocking {
            assertNotNull(container.tokenStore.token())
            assertEquals(email, container.tokenStore.user()?.email)
        }

        waitForCalls()
        click("退出登录")
        waitText("登录 / 注册")
        runBlocking { assertNull(container.tokenStore.token()) }

        click("登录 / 注册")
        waitText("忘记密码？")
        rule.onNodeWithText("邮箱").performTextInput(email)
        rule.onNodeWithText("密码").performTextInput("secret123")
        click("登录")
        waitText(name)
        runBlocking { assertEquals(name, container.tokenStore.user()?.username) }

        waitForCalls()
        click("退出登录")
        waitText("登录 / 注册")
        click("登录 / 注册")
        waitText("忘记密码？")
        click("忘记密码？")
        rule.onNodeWithText("邮箱").performTextInput(email)
        click("发送重置邮件")
        waitText("如果该邮箱已注册，我们已发送重置邮件")
        assertTrue(email in backend.passwordResetRequests)
    }

    @Test
    fun wrongPasswordAndTakenEmailShowTheServerMessage() {
        runBlocking { container.tokenStore.clear() }
        val user = TestSupport.signIn()!!
        runBlocking { container.tokenStore.clear() }
        openProfile()
        click("登录 / 注册")
        waitText("忘记密码？")
        rule.onNodeWithText("邮箱").performTextInput(user.email!!)
        rule.onNodeWithText("密码").performTextInput("wrong-password")
        click("登录")
        waitToast("邮箱或密码错误")

        click("没有账号？立即注册")
        rule.onNodeWithText("用户名").performTextInput("another")
        click("注册")
        waitToast("该邮箱已注册")
        runBlocking { assertNull(container.tokenStore.token()) }
        waitText("返回登录")
    }

    @Test
    fun profileRefreshesAndChangesUsernameAndPassword() {
        val user = TestSupport.signIn()!!
        // Only the token is kept: the name on screen must come from the refresh on entry (auth/me).
        runBlocking { container.tokenStore.saveUser(null) }
        openProfile()
        waitText(user.username!!)

        click("修改用户名")
        rule.onNodeWithText("新用户名").performTextReplacement("renamed1")
        click("保存")
        waitToast("用户名已更新")
        waitText("renamed1")
        assertTrue(backend.registeredUsers.any { it["username"]?.jsonPrimitive?.content == "renamed1" })

        click("修改密码")
        rule.onNodeWithText("当前密码").performTextInput("not-the-password")
        rule.onNodeWithText("新密码").performTextInput("newsecret1")
        click("确认修改")
        waitToast("当前密码不正确")

        click("修改密码")
        rule.onNodeWithText("当前密码").performTextInput("secret123")
        rule.onNodeWithText("新密码").performTextInput("newsecret1")
        click("确认修改")
        waitToast("密码修改成功")
        runBlocking { assertNotNull(container.authRepository.login(user.email!!, "newsecret1")) }
    }

    @Test
    fun announcementsListAndLoadFailure() {
        openProfile()
        click("公告")
        waitText("欢迎使用 Zendelix")
        waitText("维护通知")
        rule.onNodeWithContentDescription("返回").performClick()
        waitText("关于")
        backend.failAll = true
        try {
            click("公告")
            waitText("公告加载失败")
        } finally {
            backend.failAll = false
        }
    }

    @Test
    fun feedbackChecksEmptyContentThenReachesTheBackend() {
        openProfile()
        click("问题反馈")
        waitText("意见反馈")
        val before = backend.feedback.size
        click("提交反馈")
        waitToast("请填写反馈内容")
        assertEquals(before, backend.feedback.size)

        rule.onNodeWithText("反馈内容").performTextInput("解析页面偶尔卡顿")
        rule.onNodeWithText("联系方式（选填）").performTextInput("qq 12345")
        click("提交反馈")
        waitToast("反馈已提交，感谢您的支持")
        val sent = backend.feedback.last()
        assertEquals("解析页面偶尔卡顿", sent["content"]?.jsonPrimitive?.content)
        assertEquals("qq 12345", sent["contact"]?.jsonPrimitive?.content)
    }

    @Test
    fun settingsAreStoredWhereTheAppReadsThem() {
        openProfile()
        click("设置")
        waitText("同时下载数")
        val store = container.settingsStore
        try {
            click("深色")
            click("4")
            rule.onNodeWithText("目录名").performTextReplacement("MyClips")
            click("保存目录")
            rule.onNode(isToggleable()).tap()
            await("settings not stored") {
                runBlocking {
                    store.themeMode() == SettingsStore.THEME_DARK && store.concurrency() == 4 &&
                        store.downloadDir() == "MyClips" && !store.cacheVideo()
                }
            }
            waitText("文件保存在 Download/MyClips")
        } finally {
            runBlocking {
                store.setThemeMode(SettingsStore.THEME_SYSTEM); store.setConcurrency(2)
                store.setDownloadDir(SettingsStore.DEFAULT_DOWNLOAD_DIR); store.setCacheVideo(true)
            }
        }
    }

    @Test
    fun aboutDownloadsVerifiesAndInstallsTheUpdate() = withUpdateOffered {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        openProfile()
        click("关于")
        waitText("随手可用的小工具箱")
        waitText("下载并安装")

        // Not allowed to install yet: the system page opens, the APK is still fetched and kept.
        click("下载并安装")
        await("no unknown-sources settings") { startedAction() == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        val apk = File(File(app.cacheDir, "updates"), "zendelix-30.apk")
        await("no update error") { container.appUpdateManager.state.value.error != null }
        assertTrue(container.appUpdateManager.state.value.downloaded)
        assertTrue(apk.isFile)
        assertEquals(container.appUpdateManager.state.value.release!!.fileSha256, sha256(apk))
        while (shadowOf(rule.activity).nextStartedActivity != null) Unit

        // Allowed now: the verified cached APK goes to the installer through the FileProvider.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("下载并安装")
        await("no install intent") { startedAction() == Intent.ACTION_VIEW }
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.zendelix.app.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        await("telemetry events missing") {
            backend.telemetryEvents.map { it["name"]?.jsonPrimitive?.content }
                .containsAll(listOf("update_check", "update_download", "update_applied"))
        }
    }

    @Test
    fun manualApkPickGoesToTheInstaller() = withUpdateOffered {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openProfile()
        click("关于")
        waitText("手动选择 APK 安装")
        click("手动选择 APK 安装")
        val pick = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        val picked = File(app.filesDir, "picked.apk").apply { writeBytes(byteArrayOf(0x50, 0x4b, 3, 4)) }
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        await("no install intent") { startedAction() == Intent.ACTION_VIEW }
        val install = shadowOf(rule.activity).nextStartedActivity
        assertTrue(install.data!!.path!!.endsWith("manual_update.apk"))
        assertTrue(File(app.cacheDir, "manual_update.apk").readBytes().contentEquals(picked.readBytes()))
    }

    @Test
    fun apkWithAnotherChecksumIsRejectedAndDeleted() = withUpdateOffered {
        val app = RuntimeEnvironment.getApplication()
        // The download is answered with another release's file, as a stale mirror would.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val req = chain.request()
            val url = req.url.toString().replace("zendelix-1.6.0-test.apk", "zendelix-1.5.2-test.apk")
            chain.proceed(req.newBuilder().url(url).build())
        }.build()
        val manager = AppUpdateManager(container.updateRepository, container.telemetryRepository, client)
        rule.runOnUiThread { manager.check(24) }
        await("no release") { manager.state.value.release != null }
        rule.runOnUiThread { manager.downloadAndInstall(rule.activity) }
        await("no error") { manager.state.value.error != null }
        assertEquals("安装包校验失败，请重试", manager.state.value.error)
        assertFalse(manager.state.value.downloaded)
        assertFalse(File(File(app.cacheDir, "updates"), "zendelix-30.apk").exists())
        assertNull(shadowOf(rule.activity).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun brokenOffDownloadWithoutChecksumIsNotInstalledOnTheNextTap() = withUpdateOffered {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The release comes without a checksum, and the package's body breaks off halfway.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val res = chain.proceed(chain.request())
            val body = res.body!!
            when {
                chain.request().url.encodedPath.endsWith("update/check") -> res.newBuilder()
                    .body(body.string().replace(Regex("\"file_sha256\":\"\\w+\""), "\"file_sha256\":null").toResponseBody(body.contentType())).build()
                chain.request().url.encodedPath.endsWith(".apk") -> {
                    val bytes = body.bytes()
                    val broken = object : ForwardingSource(Buffer().write(bytes, 0, bytes.size / 2)) {
                        override fun read(sink: Buffer, byteCount: Long) =
                            super.read(sink, byteCount).also { if (it == -1L) throw IOException("connection reset") }
                    }
                    res.newBuilder().body(broken.buffer().asResponseBody(body.contentType(), bytes.size.toLong())).build()
                }
                else -> res
            }
        }.build()
        val api = Retrofit.Builder().baseUrl(AppContainer.baseUrl()).client(client)
            .addConverterFactory(container.json.asConverterFactory("application/json".toMediaType())).build()
        val manager = AppUpdateManager(UpdateRepository(api.create(ApiService::class.java)), container.telemetryRepository, client)
        rule.runOnUiThread { manager.check(24) }
        await("no release") { manager.state.value.release != null }
        assertNull(manager.state.value.release!!.fileSha256)
        rule.runOnUiThread { manager.downloadAndInstall(rule.activity) }
        await("no error") { manager.state.value.error != null }
        // Checking again clears the error; the second tap must fetch the package anew, and fail the same way.
        rule.runOnUiThread { manager.check(24, force = true) }
        await("error kept") { manager.state.value.error == null && !manager.state.value.checking }
        rule.runOnUiThread { manager.downloadAndInstall(rule.activity) }
        await("no outcome") { manager.state.value.downloaded || manager.state.value.error != null }
        assertFalse(manager.state.value.downloaded)
        assertNull(shadowOf(rule.activity).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_VIEW })
    }
}
