package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.zendelix.app.tools.ToolId
import com.zendelix.app.tools.ToolRegistry
import com.zendelix.app.tools.builtin.Base64Tool
import com.zendelix.app.tools.builtin.FileMd5Tool
import com.zendelix.app.tools.builtin.FileRenameTool
import com.zendelix.app.tools.builtin.FileTransferToolScreen
import com.zendelix.app.tools.builtin.ImageColorTool
import com.zendelix.app.tools.builtin.ImageCompressTool
import com.zendelix.app.tools.builtin.ImageConvertTool
import com.zendelix.app.tools.builtin.ImageGridTool
import com.zendelix.app.tools.builtin.ImageStitchTool
import com.zendelix.app.tools.builtin.ImageWatermarkTool
import com.zendelix.app.tools.builtin.LinkShortTool
import com.zendelix.app.tools.builtin.MusicParseToolScreen
import com.zendelix.app.tools.builtin.QrGenerateTool
import com.zendelix.app.tools.builtin.QrScanTool
import com.zendelix.app.tools.builtin.TextCleanTool
import com.zendelix.app.tools.builtin.TextConvertTool
import com.zendelix.app.tools.builtin.TextCountTool
import com.zendelix.app.tools.builtin.TextSensitiveTool
import com.zendelix.app.tools.builtin.TimestampTool
import com.zendelix.app.tools.builtin.UnitConvertTool
import com.zendelix.app.tools.builtin.UrlCodecTool
import com.zendelix.app.tools.builtin.VideoAudioTool
import com.zendelix.app.tools.builtin.VideoCoverTool
import com.zendelix.app.tools.builtin.VideoFramesTool
import com.zendelix.app.tools.builtin.VideoToGifTool
import com.zendelix.app.ui.AppViewModelFactory
import com.zendelix.app.ui.Routes
import com.zendelix.app.ui.components.EmptyState

/** Route tool/{toolId}: the tool's own screen under a title bar; video-parse is the parse tab instead. */
@Suppress("UNUSED_PARAMETER")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolHostScreen(nav: NavHostController, factory: AppViewModelFactory, toolId: String) {
    val id = ToolId.from(toolId)
    if (id == ToolId.VIDEO_PARSE) {
        // The tool entry leaves the back stack, so going back from the parse tab does not come here again.
        LaunchedEffect(Unit) {
            nav.navigate(Routes.PARSE) {
                popUpTo(Routes.TOOL) { inclusive = true }
                launchSingleTop = true
            }
        }
        return
    }
    val title = id?.let { ToolRegistry.find(it)?.name } ?: "工具"
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { nav.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { inner ->
        val m = Modifier.padding(inner)
        when (id) {
            ToolId.IMAGE_COMPRESS -> ImageCompressTool(m)
            ToolId.IMAGE_CONVERT -> ImageConvertTool(m)
            ToolId.IMAGE_WATERMARK -> ImageWatermarkTool(m)
            ToolId.IMAGE_GRID -> ImageGridTool(m)
            ToolId.IMAGE_STITCH -> ImageStitchTool(m)
            ToolId.IMAGE_COLOR -> ImageColorTool(m)
            ToolId.VIDEO_TO_GIF -> VideoToGifTool(m)
            ToolId.VIDEO_AUDIO -> VideoAudioTool(m)
            ToolId.VIDEO_FRAMES -> VideoFramesTool(m)
            ToolId.VIDEO_COVER -> VideoCoverTool(m)
            ToolId.FILE_TRANSFER -> FileTransferToolScreen(m)
            ToolId.FILE_MD5 -> FileMd5Tool(m)
            ToolId.FILE_RENAME -> FileRenameTool(m)
            ToolId.TEXT_CLEAN -> TextCleanTool(m)
            ToolId.TEXT_COUNT -> TextCountTool(m)
            ToolId.TEXT_CONVERT -> TextConvertTool(m)
            ToolId.TEXT_SENSITIVE -> TextSensitiveTool(m)
            ToolId.LINK_SHORT -> LinkShortTool(m)
            ToolId.QR_GENERATE -> QrGenerateTool(m)
            ToolId.QR_SCAN -> QrScanTool(m)
            ToolId.MUSIC_PARSE -> MusicParseToolScreen(m)
            ToolId.MISC_TIMESTAMP -> TimestampTool(m)
            ToolId.MISC_UNIT -> UnitConvertTool(m)
            ToolId.MISC_BASE64 -> Base64Tool(m)
            ToolId.MISC_URL -> UrlCodecTool(m)
            ToolId.VIDEO_PARSE, null -> EmptyState("未找到该工具", "工具 $toolId 不存在或已下线", m)
        }
    }
}
