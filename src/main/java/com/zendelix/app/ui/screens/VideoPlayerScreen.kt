/*
 * Builds a Compose video screen around one ExoPlayer and draws its own controls over a Media3
 * PlayerView. The player is remembered per url and cache setting. Disposable effects wire its
 * listener, release it and restore the activity. Remembered states for playing, buffering,
 * duration, error, speed, loop, lock, fullscreen and HUD drive layers stacked in one Box: video,
 * no-video placeholder, gesture surface, buffering spinner, error overlay, controls, unlock chip
 * and gesture HUD. Gestures and buttons act on the player directly and set a HUD value that a
 * timed effect clears, while the bottom bar polls position through a lambda that stops reading the
 * player once the session is marked finished.
 */
package com.zendelix.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.AudioManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.zendelix.app.ZendelixApp
import com.zendelix.app.player.PlayerDefaults
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Fullscreen video player.
 *
 * Top bar / center playback row / bottom progress + speed + loop + lock + fullscreen, plus
 * double-tap left/right ±10s seek and long-press 3x speed boost. Gestures: tap toggle, double-tap
 * seek, long-press boost, horizontal drag seek, left-half vertical drag brightness, right-half
 * vertical drag volume.
 *
 * When the "cache video" setting is on, playback runs through
 * [com.zendelix.app.player.PlayerDefaults.cacheMediaSourceFactory].
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreen(
  url: String,
  title: String? = null,
  startPositionMs: Long = 0L,
  mediaId: String? = null,
  onBack: () -> Unit,
) {
  val context = LocalContext.current
  // May be null; every use below goes through a safe call, so without an Activity the screen still
  // plays and only skips the orientation, system-bar and brightness changes.
  val activity = remember(context) { context.findActivity() }
  val scope = rememberCoroutineScope()
  val initialSeekDone = remember(url) { mutableStateOf(false) }

  // The cache setting is read once for the screen's lifetime.
  val cacheVideo by produceState(initialValue = true) {
    // Until this suspend read returns, cacheVideo holds its initial true.
    value = ZendelixApp.container.settingsStore.cacheVideo()
  }

  // Keyed on url and cacheVideo, so if the stored setting turns out false a second player replaces
  // the one built with the initial true, and the DisposableEffect keyed on player disposes the
  // first.
  val player =
    remember(url, cacheVideo) {
      val builder =
        if (cacheVideo) {
          ExoPlayer.Builder(
            context,
            PlayerDefaults.cacheMediaSourceFactory(context),
          )
        } else {
          ExoPlayer.Builder(context)
        }
      builder
        .setLoadControl(PlayerDefaults.loadControl())
        .build()
        .apply {
          setMediaItem(MediaItem.fromUri(url))
          // Seeking before prepare makes the first load start at the resume point; zero or a
          // negative value starts from the beginning.
          if (startPositionMs > 0L) seekTo(startPositionMs)
          prepare()
          playWhenReady = true
        }
    }
  // Set once this player is released; the position provider then stops reading it.
  val sessionFinished = remember(url, cacheVideo) { AtomicBoolean(false) }
  // Remembered per player, so PlayerBottomBar's polling effect, keyed on this lambda, survives
  // recompositions and restarts only when the player changes; after the session is finished it
  // returns 0 instead of reading the player.
  val progressReportPosition =
    remember(player) {
      {
        if (sessionFinished.get()) 0L else player.currentPosition
      }
    }

  // UI state
  var controlsVisible by remember { mutableStateOf(true) }
  var locked by remember { mutableStateOf(false) }
  // These holders are kept as objects, not only as delegates, because they are handed to
  // PlayerEventListener; the initial true values keep the spinner on and the placeholder hidden
  // until the listener reports otherwise.
  val isPlayingState = remember { mutableStateOf(true) }
  var isPlaying by isPlayingState
  val isBufferingState = remember { mutableStateOf(true) }
  var isBuffering by isBufferingState
  val hasVideoState = remember { mutableStateOf(true) }
  var hasVideo by hasVideoState
  val durationState = remember { mutableLongStateOf(0L) }
  var durationMs by durationState
  var speed by remember { mutableFloatStateOf(1f) }
  var loopOne by remember { mutableStateOf(false) }
  var landscape by remember { mutableStateOf(false) }
  val boostingState = remember { mutableStateOf(false) }
  var boosting by boostingState
  // Non-null only while a seek drag or slider drag is in progress; the bottom bar shows it instead
  // of the polled position.
  var dragPreview by remember { mutableStateOf<Long?>(null) }
  var hud by remember { mutableStateOf<PlayerHud?>(null) }
  val errorState = remember { mutableStateOf<String?>(null) }
  var errorMessage by errorState
  // An expired link is re-parsed at most once per url.
  val autoRepaired = remember(url) { mutableStateOf(false) }

  // Player listeners
  DisposableEffect(player) {
    // The listener re-parses an expired link of queue entry mediaId and resumes playback.
    val listener =
      PlayerEventListener(
        isPlayingState, player, isBufferingState, durationState, hasVideoState,
        mediaId, scope, autoRepaired, errorState, sessionFinished,
      )
    player.addListener(listener)
    // ExoPlayer reports a negative duration while it is unknown, so it is clamped to 0, which
    // every duration check below treats as unknown.
    durationMs = player.duration.coerceAtLeast(0L)
    // Removes the listener, sets sessionFinished, then hands the player to PlayerReleaser.
    PlayerDisposable(player, listener, sessionFinished)
  }

  // System bars / orientation
  DisposableEffect(Unit) {
    // Orientation, system bars and brightness are restored whenever the screen leaves composition,
    // whether or not fullscreen was on.
    ActivityOrientationDisposable(activity)
  }

  // Auto-hide controls after a few seconds while playing.
  LaunchedEffect(controlsVisible, isPlaying, locked) {
    // The effect restarts on any key change, so each show, play or unlock starts a fresh 3.5 s
    // countdown, and pausing or locking cancels it.
    if (controlsVisible && isPlaying && !locked) {
      delay(3500)
      controlsVisible = false
    }
  }

  // Apply effective speed (boost or user speed).
  LaunchedEffect(boosting, speed) {
    // The boost overrides without touching speed, so releasing restores the user's choice: speed
    // 1.5 runs at 3 while boosting and at 1.5 again afterwards.
    player.setPlaybackSpeed(if (boosting) 3f else speed)
  }

  // Apply loop mode.
  LaunchedEffect(loopOne) {
    player.repeatMode = if (loopOne) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
  }

  // Hide transient HUD after a short delay.
  LaunchedEffect(hud) {
    val shown = hud ?: return@LaunchedEffect
    // The Seek HUD is cleared by the drag's end or cancel handlers instead of by this timer.
    if (shown is PlayerHud.Seek) return@LaunchedEffect // seek HUD lingers while dragging
    delay(900)
    // The identity check keeps a newer HUD that replaced this one from being cleared by this stale
    // timer.
    if (hud === shown) hud = null
  }

  // SENSOR_LANDSCAPE lets both landscape directions follow the sensor, and UNSPECIFIED hands
  // orientation back to the system; in fullscreen the bars are hidden and a swipe only reveals
  // them temporarily.
  fun applyFullscreen(on: Boolean) {
    activity?.requestedOrientation =
      if (on) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    activity?.window?.let {
      val controller = WindowCompat.getInsetsController(it, it.decorView)
      if (on) {
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
          WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
      }
    }
  }

  // The flag is flipped first so the applied orientation and the fullscreen icon always agree.
  fun toggleFullscreen() {
    landscape = !landscape
    applyFullscreen(landscape)
  }

  // The landscape flag is read through its state delegate, so it is current even though it is not
  // a remember key.
  val handleBack: () -> Unit =
    remember(player, activity, onBack) {
      {
        // Any exception from pause is swallowed so onBack still runs.
        runCatching { player.pause() }
        if (landscape) {
          landscape = false
          applyFullscreen(false)
        }
        onBack()
      }
    }

  // System back leaves fullscreen first, then exits.
  BackHandler {
    // System back takes two steps from fullscreen: the first only leaves fullscreen, the second
    // pauses and exits.
    if (landscape) {
      landscape = false
      applyFullscreen(false)
    } else {
      handleBack()
    }
  }

  Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
    // The factory runs once; update runs on recomposition and reattaches the view, so a rebuilt
    // player is shown.
    AndroidView(
      factory = { ctx ->
        PlayerView(ctx).apply {
          // The built-in controller and buffering indicator are off because the Compose layers
          // below draw their own.
          useController = false
          keepScreenOn = true
          resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
          setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
          setShutterBackgroundColor(android.graphics.Color.BLACK)
        }
      },
      modifier = Modifier.fillMaxSize(),
      update = { view -> view.player = player },
    )

    // Placeholder shown when the stream has no video track.
    if (!hasVideo) {
      // Shown over the black video area when hasVideo is false, for example for audio-only
      // streams.
      Column(
        modifier = Modifier.align(Alignment.Center),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Icon(
          imageVector = Icons.Filled.MusicNote,
          contentDescription = null,
          tint = Color.White.copy(alpha = 0.85f),
          modifier = Modifier.size(72.dp),
        )
        Spacer(Modifier.height(12.dp))
        // A null or blank title falls back to a fixed label.
        Text(
          text = title.orEmpty().ifBlank { "正在播放" },
          style = MaterialTheme.typography.titleSmall,
          color = Color.White.copy(alpha = 0.9f),
          modifier = Modifier.padding(horizontal = 40.dp),
          textAlign = TextAlign.Center,
        )
      }
    }

    // Gesture surface (transparent, on top of the video but below the controls)
    Box(
      modifier =
        Modifier.fillMaxSize()
          .pointerInput(locked, durationMs) {
            // Long-press for 3x boost + double-tap sides for ±10s.
            detectTapGestures(
              onDoubleTap = { offset ->
                if (locked) return@detectTapGestures
                val w = size.width.toFloat()
                when {
                  // The width is split into thirds. With a width of 1000 px, taps left of 350 seek
                  // back, taps right of 650 seek forward, and taps in between toggle play.
                  offset.x < w * 0.35f -> {
                    // Clamped at zero: at a position of 4 s the seek goes to 0.
                    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L))
                    hud = PlayerHud.Skip(-10)
                  }
                  offset.x > w * 0.65f -> {
                    // The bound is the duration when it is known. At 55 s of 60 s the target
                    // becomes 60 s. With an unknown duration the bound equals the target itself,
                    // so there is no cap.
                    val target =
                      (player.currentPosition + 10_000L)
                        .coerceAtMost(durationMs.takeIf { it > 0 } ?: player.currentPosition + 10_000L)
                    player.seekTo(target)
                    hud = PlayerHud.Skip(10)
                  }
                  else -> {
                    // Reads player.isPlaying directly instead of the isPlaying state, so a state
                    // that has not caught up cannot invert the toggle.
                    if (player.isPlaying) player.pause() else player.play()
                  }
                }
              },
              onLongPress = {
                if (locked) return@detectTapGestures
                boosting = true
              },
              onPress = { offset ->
                // Boost ends when the press is released or cancelled.
                awaitBoostRelease(boostingState, offset)
              },
              onTap = { controlsVisible = !controlsVisible ; if (locked) controlsVisible = true },
            )
          }
          .pointerInput(locked, durationMs) {
            // pointerInput restarts when locked or durationMs changes. While locked, the block
            // returns before installing the drag detector, and the seek math always sees the
            // current duration.
            if (locked) return@pointerInput
            // Drag: horizontal → seek; left half vertical → brightness; right half → volume.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Forcing at least 1 keeps the volume scaling and the HUD fraction from dividing by
            // zero.
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            var startPos = 0L
            var seekTarget = 0L
            var dragMode = 0 // 0 none · 1 seek · 2 brightness · 3 volume
            var startX = 0f
            var lastTotalX = 0f
            var lastTotalY = 0f
            // Once set, the drag mode stays fixed for the rest of the gesture.
            var thresholdReached = false
            var baseVolume = 0
            // A negative window screenBrightness means the window follows the system setting, so a
            // drag then starts from 0.5.
            var baseBrightness = 0.5f
            detectDragGestures(
              onDragStart = { offset ->
                thresholdReached = false
                dragMode = 0
                lastTotalX = 0f
                lastTotalY = 0f
                startX = offset.x
                startPos = player.currentPosition
                seekTarget = startPos
                baseVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                baseBrightness = activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f
              },
              onDragEnd = {
                if (dragMode == 1) {
                  // Only seek drags commit on release; brightness and volume are applied live
                  // during the drag.
                  player.seekTo(seekTarget)
                }
                dragMode = 0
                dragPreview = null
                hud = null
              },
              onDragCancel = {
                dragMode = 0
                dragPreview = null
                hud = null
              },
              onDrag = { change, amount ->
                change.consume()
                lastTotalX += amount.x
                lastTotalY += amount.y
                val absX = abs(lastTotalX)
                val absY = abs(lastTotalY)
                if (!thresholdReached && (absX > 20f || absY > 20f)) {
                  // Example: a first movement of 25 px right and 5 px down picks seek; 5 px right
                  // and 25 px up, begun in the left half, picks brightness.
                  thresholdReached = true
                  dragMode =
                    when {
                      // Ties go to the vertical modes.
                      absX > absY -> 1
                      startX < size.width / 2f -> 2
                      else -> 3
                    }
                }
                when (dragMode) {
                  1 -> {
                    val total = durationMs.takeIf { it > 0 } ?: 120_000L
                    val width = size.width
                    // The drag spans at most 180 s across the full width. For a 10-minute video,
                    // 500 px of 1000 px is 0.5 × 180 000 = 90 000 ms. For a 60 s video, 300 px is
                    // 18 000 ms. With an unknown duration, 120 000 ms is used as the span.
                    val deltaMs = (lastTotalX / width.toFloat() * total.coerceAtMost(180_000L)).toLong()
                    // With an unknown duration, the upper bound is Long.MAX_VALUE.
                    val next = (startPos + deltaMs).coerceIn(0L, durationMs.takeIf { it > 0 } ?: Long.MAX_VALUE)
                    seekTarget = next
                    dragPreview = next
                    // The HUD gets both the target and its offset from where the drag began, for
                    // example +90 000 ms.
                    hud = PlayerHud.Seek(next, next - startPos)
                  }
                  2 -> {
                    val h = size.height
                    // Upward drags raise brightness. On a 2000 px height, dragging up 400 px gives
                    // 0.2 × 1.5 = 0.3, so a base of 0.5 becomes 0.8, clamped to 0.01–1.
                    val delta = (-lastTotalY / h.toFloat()) * 1.5f
                    val next = (baseBrightness + delta).coerceIn(0.01f, 1f)
                    val w = activity?.window
                    if (w != null) {
                      val lp = w.attributes
                      lp.screenBrightness = next
                      // The attributes must be reassigned to the window for the change to take
                      // effect.
                      w.attributes = lp
                    }
                    hud = PlayerHud.Brightness(next)
                  }
                  3 -> {
                    val h = size.height
                    // On a 2000 px height with maxVol 15, dragging up 400 px gives 0.2 × 15 × 1.5
                    // = 4.5, rounded to 5, so a base of 7 becomes 12 and the HUD shows 12/15 =
                    // 0.8.
                    val delta = ((-lastTotalY / h.toFloat()) * maxVol * 1.5f).roundToInt()
                    val next = (baseVolume + delta).coerceIn(0, maxVol)
                    // Flags of 0 keep the system volume panel hidden; the gesture HUD shows the
                    // level instead.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0)
                    hud = PlayerHud.Volume(next.toFloat() / maxVol.toFloat())
                  }
                }
              },
            )
          },
    )

    // Buffering indicator
    if (isBuffering && errorMessage == null) {
      // The spinner is suppressed while the error overlay is shown.
      CircularProgressIndicator(
        color = Color.White,
        strokeWidth = 3.dp,
        modifier = Modifier.align(Alignment.Center).size(46.dp),
      )
    }

    // Error overlay
    errorMessage?.let { msg ->
      Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.82f)),
        contentAlignment = Alignment.Center,
      ) {
        Column(
          modifier = Modifier.padding(32.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Text("播放失败", color = Color.White, style = MaterialTheme.typography.titleMedium)
          Spacer(Modifier.height(8.dp))
          Text(
            text = msg,
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
          )
          Spacer(Modifier.height(20.dp))
          // Clearing the message first removes the overlay and re-enables the controls; prepare
          // and play then retry the same media item.
          TextButton(
            onClick = {
              errorMessage = null
              player.prepare()
              player.play()
            },
          ) { Text("重试", color = Color.White) }
        }
      }
    }

    // Controls: top bar, center row, bottom bar
    AnimatedVisibility(
      visible = controlsVisible && !locked && errorMessage == null,
      enter = fadeIn(),
      exit = fadeOut(),
    ) {
      // AnimatedVisibility removes this layer while locked or on error, which also stops the
      // bottom bar's position polling.
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        PlayerTopBar(
          title = title.orEmpty(),
          onBack = handleBack,
          modifier = Modifier.align(Alignment.TopCenter),
        )

        PlayerCenterControls(
          isPlaying = isPlaying,
          onPlayPause = { if (player.isPlaying) player.pause() else player.play() },
          onSkipBack = {
            player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L))
            hud = PlayerHud.Skip(-10)
          },
          onSkipForward = {
            val total = durationMs.takeIf { it > 0 } ?: player.currentPosition + 10_000L
            player.seekTo((player.currentPosition + 10_000L).coerceAtMost(total))
            hud = PlayerHud.Skip(10)
          },
          modifier = Modifier.align(Alignment.Center),
        )

        // onToggleLock only ever locks and hides the controls; unlocking goes through the chip
        // below.
        PlayerBottomBar(
          positionMs = progressReportPosition,
          durationMs = durationMs,
          dragPreviewMs = dragPreview,
          speed = speed,
          loopOne = loopOne,
          locked = locked,
          landscape = landscape,
          onSeek = { player.seekTo(it) },
          onSeekDragPreview = { dragPreview = it },
          onSpeedChange = { speed = it },
          onToggleLoop = { loopOne = !loopOne },
          onToggleLock = {
            locked = true
            controlsVisible = false
          },
          onToggleFullscreen = { toggleFullscreen() },
          modifier = Modifier.align(Alignment.BottomCenter),
        )
      }
    }

    // Locked state: small unlock chip; controls don't auto-hide while locked
    if (locked && controlsVisible) {
      // While locked, a tap always leaves controlsVisible true and auto-hide skips, so the chip
      // stays once shown; unlocking reveals the controls and restarts the auto-hide countdown.
      IconButton(
        onClick = {
          locked = false
          controlsVisible = true
        },
        modifier =
          Modifier
            .align(Alignment.CenterEnd)
            .padding(16.dp)
            .background(Color.Black.copy(alpha = 0.45f), CircleShape),
      ) {
        Text("解锁", color = Color.White, style = MaterialTheme.typography.labelSmall)
      }
    }

    // Drawn last, so the HUD sits above every other layer.
    hud?.let { PlayerGestureHud(hud = it, modifier = Modifier.fillMaxSize()) }
  }
}

/** The Activity this context belongs to, unwrapping ContextWrappers; null when there is none. */
internal fun Context.findActivity(): Activity? {
  // Walks baseContext links. A theme wrapper around an Activity yields that Activity; a chain that
  // ends in a non-wrapper context yields null.
  var current: Context? = this
  while (current is ContextWrapper) {
    if (current is Activity) return current
    current = current.baseContext
  }
  return null
}

/**
 * The speed menu entries, in display order; 3f matches the long-press boost speed.
 */
private val PLAYER_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 3f)

/** Back arrow and title over a dark gradient. */
@Composable
fun PlayerTopBar(title: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
  // The gradient fades from dark at the top to transparent. Status-bar padding keeps the back
  // button clear of the status bar when it is shown.
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.6f), Color.Transparent)))
        .statusBarsPadding()
        .padding(horizontal = 4.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconButton(onClick = onBack) {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
    }
    // The weight gives the title the rest of the row, and long titles are cut with an ellipsis.
    Text(
      text = title,
      color = Color.White,
      style = MaterialTheme.typography.titleSmall,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(1f),
    )
  }
}

/** Back 10 s, play/pause, forward 10 s. */
@Composable
fun PlayerCenterControls(
  isPlaying: Boolean,
  onPlayPause: () -> Unit,
  onSkipBack: () -> Unit,
  onSkipForward: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(28.dp)) {
    IconButton(onClick = onSkipBack) {
      Icon(Icons.Filled.Replay10, contentDescription = "快退10秒", tint = Color.White, modifier = Modifier.size(36.dp))
    }
    // Play/pause is larger and on a translucent circle, so it stands out from the two skip
    // buttons.
    IconButton(onClick = onPlayPause, modifier = Modifier.size(64.dp).background(Color.Black.copy(alpha = 0.35f), CircleShape)) {
      Icon(
        imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying) "暂停" else "播放",
        tint = Color.White,
        modifier = Modifier.size(44.dp),
      )
    }
    IconButton(onClick = onSkipForward) {
      Icon(Icons.Filled.Forward10, contentDescription = "快进10秒", tint = Color.White, modifier = Modifier.size(36.dp))
    }
  }
}

/**
 * Progress slider with times, then speed, loop, lock and fullscreen. [positionMs] is polled while
 * the bar is shown; a slider drag only previews until it is let go, then seeks once.
 */
@Composable
fun PlayerBottomBar(
  positionMs: () -> Long,
  durationMs: Long,
  dragPreviewMs: Long?,
  speed: Float,
  loopOne: Boolean,
  locked: Boolean,
  landscape: Boolean,
  onSeek: (Long) -> Unit,
  onSeekDragPreview: (Long?) -> Unit,
  onSpeedChange: (Float) -> Unit,
  onToggleLoop: () -> Unit,
  onToggleLock: () -> Unit,
  onToggleFullscreen: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The initial value is read synchronously, so the first frame shows the real position before the
  // first poll.
  var position by remember { mutableLongStateOf(positionMs()) }
  LaunchedEffect(positionMs) {
    // Runs until the effect is cancelled, either when the bar leaves composition or when the
    // lambda changes, so the displayed time lags the player by up to 500 ms.
    while (true) {
      position = positionMs()
      delay(500)
    }
  }
  var speedMenu by remember { mutableStateOf(false) }
  // A drag preview, from a gesture or the slider, wins over the polled position.
  val shown = dragPreviewMs ?: position
  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
        .navigationBarsPadding()
        .padding(horizontal = 12.dp, vertical = 6.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(formatPlayerTime(shown), color = Color.White, style = MaterialTheme.typography.labelSmall)
      // The slider value is a fraction: 30 000 of 120 000 ms shows 0.25, and dragging to 0.5
      // previews 60 000 ms. On release, the last previewed value is sought once and the preview
      // cleared. The slider is disabled while the duration is unknown.
      Slider(
        value = if (durationMs > 0) (shown.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
        onValueChange = { if (durationMs > 0) onSeekDragPreview((it * durationMs).toLong()) },
        onValueChangeFinished = {
          dragPreviewMs?.let(onSeek)
          onSeekDragPreview(null)
        },
        enabled = durationMs > 0,
        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
      )
      Text(formatPlayerTime(durationMs), color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box {
        TextButton(onClick = { speedMenu = true }) {
          // At normal speed a fixed label shows; otherwise the rate, for example 1.5x.
          Text(if (speed == 1f) "倍速" else "${speed}x", color = Color.White)
        }
        DropdownMenu(expanded = speedMenu, onDismissRequest = { speedMenu = false }) {
          PLAYER_SPEEDS.forEach { s ->
            DropdownMenuItem(text = { Text("${s}x") }, onClick = { onSpeedChange(s); speedMenu = false })
          }
        }
      }
      // An active single-item loop is tinted with the theme's primary color.
      IconButton(onClick = onToggleLoop) {
        Icon(
          imageVector = if (loopOne) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
          contentDescription = if (loopOne) "单曲循环" else "不循环",
          tint = if (loopOne) MaterialTheme.colorScheme.primary else Color.White,
        )
      }
      // This bar is hidden while locked, so this button normally shows the open lock.
      IconButton(onClick = onToggleLock) {
        Icon(
          imageVector = if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
          contentDescription = "锁定",
          tint = Color.White,
        )
      }
      // The flexible spacer pushes the fullscreen button to the row's end.
      Spacer(Modifier.weight(1f))
      IconButton(onClick = onToggleFullscreen) {
        Icon(
          imageVector = if (landscape) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
          contentDescription = if (landscape) "退出全屏" else "全屏",
          tint = Color.White,
        )
      }
    }
  }
}
