/*
 * Plays a timed startup splash and then hands control back through onFinished. Six remembered
 * Animatables run a one-shot entrance for the emblem, wordmark, tagline and progress bar, while
 * one infinite transition keeps the rings, the breathing and the wordmark sweep looping. A single
 * LaunchedEffect orders the entrance and calls onFinished about 2150 ms after it starts, once the
 * bar is full and a 150 ms pause has passed. The layout is one Box holding the ring Canvas, a
 * centred Column and a bar pinned to the bottom, with a background bloom drawn only when XBg
 * equals DEFAULT_BG.
 */
package live.xproject.xplay.ui.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.xproject.xplay.R
import live.xproject.xplay.ui.theme.BrandState
import live.xproject.xplay.ui.theme.DEFAULT_BG
import live.xproject.xplay.ui.theme.XBg
import live.xproject.xplay.ui.theme.XBlue
import live.xproject.xplay.ui.theme.XBlueBright
import live.xproject.xplay.ui.theme.XMuted

/**
 * Startup splash.
 *
 * Radiating pulse rings behind the emblem, a gradient sweep across the
 * wordmark, a live progress bar, and a short pause before it calls
 * [onFinished]. Shows the app name and tagline.
 */
@Composable
fun IntroScreen(onFinished: () -> Unit) {
    // These starting values set the entrance: emblem at 60% scale and fully transparent. They are
    // remembered, so the frequent recompositions from the infinite loop do not reset them.
    val emblemScale = remember { Animatable(0.6f) }
    val emblemAlpha = remember { Animatable(0f) }
    val wordAlpha = remember { Animatable(0f) }
    // This value goes to translationY, so it is 22 pixels below the final position, not dp.
    val wordShift = remember { Animatable(22f) }
    val taglineAlpha = remember { Animatable(0f) }
    val progress = remember { Animatable(0f) }

    // One transition drives three independent loops. Their values change every frame, so the
    // screen keeps redrawing for as long as it is shown.
    val loop = rememberInfiniteTransition(label = "loop")
    // 0..1 ring phase (three offset rings share it)
    val ring by loop.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse",
    )
    // gentle emblem breathing
    val breathe by loop.animateFloat(
        0.97f, 1.05f,
        infiniteRepeatable(tween(1900, easing = EaseInOutCubic), RepeatMode.Reverse),
        label = "breathe",
    )
    // gradient sweep across the wordmark
    val sweep by loop.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1700, delayMillis = 500, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer",
    )

    // Keyed on Unit, so this runs once per entry into composition. If the screen leaves
    // composition early, the coroutine is cancelled and onFinished is not called. Timeline in ms:
    // emblem alpha 0–420, emblem scale 0–720, wordmark 260–820, tagline 560–1080, bar 0–2000.
    LaunchedEffect(Unit) {
        // 1) emblem pops in
        launch { emblemAlpha.animateTo(1f, tween(420, easing = EaseOutCubic)) }
        // EaseOutBack overshoots, so the emblem briefly grows past full size before settling at 1.
        launch { emblemScale.animateTo(1f, tween(720, easing = EaseOutBack)) }
        // 2) wordmark rises
        launch {
            // One delay is shared by the fade and the rise, and the inner launch runs them side by
            // side.
            delay(260)
            launch { wordAlpha.animateTo(1f, tween(520, easing = EaseOutCubic)) }
            wordShift.animateTo(0f, tween(560, easing = EaseOutBack))
        }
        // 3) tagline + progress bar
        launch {
            delay(560)
            taglineAlpha.animateTo(1f, tween(520))
        }
        // This call suspends the effect's own coroutine, so the bar's 2000 ms, not the other
        // launches, decides when hand-off happens.
        progress.animateTo(1f, tween(2000, easing = EaseInOutCubic))
        // brief pause after the bar fills, then hand off
        delay(150)
        onFinished()
    }

    // A non-null BrandState.appName overrides the packaged app name.
    val appName = BrandState.appName ?: stringResource(R.string.app_name)

    // The gradient runs diagonally in pixels. At sweep 0 it spans x −320..0, off the left edge. At
    // sweep 1 it spans 580..900. Outside that band the end colours fill the text, and both ends
    // are the same light blue.
    val wordBrush = Brush.linearGradient(
        colors = listOf(Color(0xFFCFE0FF), Color.White, XBlueBright, Color.White, Color(0xFFCFE0FF)),
        start = Offset(sweep * 900f - 320f, 0f),
        end = Offset(sweep * 900f, 160f),
    )

    // The bloom is drawn only when the theme's background is still the default one.
    val customBg = XBg != DEFAULT_BG
    val bloomColor = XBlue

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(XBg)
            // soft radial bloom behind the emblem (only with the default background)
            .drawBehind {
                if (!customBg) {
                    drawRect(
                        Brush.radialGradient(
                            colors = listOf(bloomColor.copy(alpha = 0.20f), Color.Transparent),
                            center = center,
                            radius = size.maxDimension * 0.55f,
                        )
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Pulse rings drawn behind the emblem
        Canvas(
            Modifier
                .size(320.dp)
                .graphicsLayer {
                    // Applying emblemAlpha here fades the rings in with the emblem, and breathe
                    // pulses the whole ring layer.
                    scaleX = breathe; scaleY = breathe; alpha = emblemAlpha.value
                }
        ) {
            // maxR is half the shorter side of the 320 dp canvas. coreR marks the edge of the
            // static glow.
            val maxR = size.minDimension / 2f
            val coreR = maxR * 0.62f
            repeat(3) { i ->
                val phase = ((ring + i / 3f) % 1f)
                // Opacity falls from 0.38 at the smallest radius to 0 at the largest, so when
                // phase wraps from 1 to 0 the ring has already faded out.
                val a = (1f - phase) * 0.38f
                drawCircle(
                    color = XBlueBright.copy(alpha = a),
                    radius = maxR * (0.28f + phase * 0.72f),
                    style = Stroke(width = 2.2f),
                )
            }
            // This soft core glow does not animate itself and only follows the layer's breathe and
            // alpha.
            drawCircle(
                Brush.radialGradient(
                    listOf(XBlue.copy(alpha = 0.20f), Color.Transparent),
                    center = center,
                    radius = coreR,
                ),
                radius = coreR,
            )
        }

        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The emblem's own scale comes from the entrance animation, while the breathing
            // affects only the ring canvas behind it.
            Image(
                painter = painterResource(R.drawable.xplay_emblem),
                contentDescription = "XPlay",
                modifier = Modifier
                    .size(92.dp)
                    .graphicsLayer {
                        alpha = emblemAlpha.value
                        scaleX = emblemScale.value
                        scaleY = emblemScale.value
                    },
            )
            Spacer(Modifier.height(16.dp))
            // The Row gives the wordmark a single layer, so its fade and rise apply together.
            Row(
                modifier = Modifier.graphicsLayer {
                    alpha = wordAlpha.value
                    translationY = wordShift.value
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = appName,
                    fontSize = 48.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                    style = TextStyle(brush = wordBrush),
                )
            }
            // The tagline shares taglineAlpha with the progress bar, so both appear from 560 ms.
            Text(
                text = stringResource(R.string.tagline),
                modifier = Modifier
                    .padding(top = 12.dp)
                    .graphicsLayer { alpha = taglineAlpha.value },
                color = XMuted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 5.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Live progress bar near the bottom
        Box(
            Modifier
                .fillMaxSize()
                .padding(bottom = 64.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The track takes 36% of the available width.
            val barW = 0.36f
            // Alpha is applied before clip and background, so the rounded track and its fill fade
            // together.
            Box(
                modifier = Modifier
                    .graphicsLayer { alpha = taglineAlpha.value }
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color(0x1AFFFFFF))
                    .height(3.dp)
                    .fillMaxWidth(barW),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The fill's width is the progress fraction of the track: 0 gives no fill and 1
                // fills it. Reading progress.value here recomposes the fill on every animation
                // frame.
                Box(
                    Modifier
                        .fillMaxWidth(progress.value)
                        .height(3.dp)
                        .background(
                            Brush.horizontalGradient(listOf(XBlue, XBlueBright))
                        )
                )
            }
        }
    }
}
