/*
 * Supplies fixed Compose content lambdas for the parse result sheet. The RowScope ones lay out a
 * download icon, a 6 dp gap and a label in the caller's row, and the plain ones draw a white
 * fullscreen icon or a padded white swipe hint. Each lambda sits in a val of a singleton object,
 * so it is built once and the same reference is passed on every recomposition. None takes
 * arguments or reads state, so no call order is needed.
 */
package com.zendelix.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared, capture-free composable contents used by the parse result sheet.
internal object ParseResultSheetContents {

    /**
     * contentDescription is null because the Text beside the icon already labels the button. The
     * RowScope receiver means this can only be placed in a Row-based slot, such as a Button's
     * content.
     */
    internal val downloadAllContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载全部")
    }

    /**
     * This uses the same icon, spacer and text layout as downloadAllContent with a different label. Change
     * them together, or the buttons will look different.
     */
    internal val downloadCurrentContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载当前")
    }

    /**
     * Draws exactly what downloadAllContent draws, but it is a separate lambda object with its own
     * reference.
     */
    internal val downloadAllContent2: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载全部")
    }

    /**
     * This icon stands alone, so it carries its own content description. The fixed white tint
     * ignores the surrounding content color.
     */
    internal val fullscreenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Fullscreen,
            contentDescription = "全屏播放",
            tint = Color.White,
        )
    }

    internal val downloadVideoContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载视频")
    }

    internal val downloadCoverContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载封面")
    }

    internal val downloadVideoContent2: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载视频")
    }

    internal val fullscreenIcon2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Fullscreen,
            contentDescription = "全屏播放",
            tint = Color.White,
        )
    }

    internal val downloadCoverContent2: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载封面")
    }

    internal val downloadAllContent3: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Download,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = "下载全部")
    }

    /**
     * MaterialTheme.typography is read each time the lambda composes. The text style therefore
     * comes from the theme around the call site, not from this object.
     */
    internal val swipeHint: @Composable () -> Unit = {
        Text(
            text = "左右滑动切换图片",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Identical to swipeHint, so a change to one does not reach the other.
     */
    internal val swipeHint2: @Composable () -> Unit = {
        Text(
            text = "左右滑动切换图片",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
