/*
 * Draws a media control pill for the cover screen and forwards taps on it to a media session.
 * Session changes arrive through the MediaSessionManager listener, the CoverState notification
 * observer and a per-controller callback. Each of these ends in pickController, which chooses one
 * MediaController and then calls readMetadata and readState to refresh the title, art, tint and
 * play flag. onDraw lays everything out in fixed reference units under a scale and origin that it
 * stores in fields. onTouchEvent maps raw touch coordinates back through those same fields to
 * hit-test the zones built during the last draw. While the session plays or the title scrolls, a
 * Choreographer callback limits redraws to about 30 or 60 per second.
 */
package io.github.brivirio.flipfix

import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import java.io.File
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Cover-screen media pill: a rounded pill with a background tinted from the
 * album art, an animated wave while playing, round cover art, a marquee title
 * and previous / play-pause / next controls.
 *
 * Geometry is in reference units at density 2; the canvas is scaled by
 * `density / 2` and anchored to the bottom of the screen, and touch maps raw
 * coordinates back through the same scale and origin. Fed by a
 * MediaSessionManager listener registered through the notification listener.
 */
class CoverMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Listener registration and active-session queries both pass listenerComponent, so they depend
     * on notification access and can throw without it, which is why each call is wrapped.
     */
    private val sessions =
        context.getSystemService(MediaSessionManager::class.java)
    private val listenerComponent =
        ComponentName(context, FlipNotificationListener::class.java)
    /**
     * The session the pill shows; null hides the pill and disables touch. Only pickController
     * changes it and only detach clears it, and controllerCallback is always moved along with it.
     */
    private var controller: MediaController? = null

    /**
     * Joined title and artist text; an empty string also hides the pill, because onDraw and
     * onTouchEvent both return early on it.
     */
    private var title = ""
    private var art: Bitmap? = null
    /**
     * True only for STATE_PLAYING, so buffering or skipping shows the play icon and no wave.
     */
    private var playing = false

    // Palette tinted from album art (saturation/hue of the dominant color).
    private var bgTop = DEFAULT_BG_TOP
    private var bgBottom = DEFAULT_BG_BOTTOM
    private var waveEdge = DEFAULT_WAVE
    private var waveLight = lighten(DEFAULT_WAVE, 0.62f)
    /**
     * Gradient caches built lazily in onDraw and drawWave from the colors above; tintFromArt sets
     * them to null so the next draw uses the new palette.
     */
    private var bgShader: Shader? = null
    private var waveShader: Shader? = null

    /**
     * Pill bounds in reference units, set in onDraw. Before the first draw the rectangle is empty,
     * so contains() is false and touches are not claimed.
     */
    private val pill = RectF()
    /**
     * Scratch path shared by the play triangle, the skip icons and the wave; each user resets it
     * first.
     */
    private val path = Path()
    // Pill outline; fills the background and clips the wave.
    private val clip = Path()
    /**
     * Shared fill paint; code that sets a shader clears it back to null so later plain color fills
     * are not overridden.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val artPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * FILL_AND_STROKE with round joins grows each icon by half the stroke width set in
     * drawControls (0.8 units) and rounds its corners.
     */
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeJoin = Paint.Join.ROUND
        style = Paint.Style.FILL_AND_STROKE
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = Color.WHITE
        typeface = titleTypeface()
    }
    /**
     * DST_OUT with a gradient shader erases the destination by the shader's alpha, which fades the
     * title edges inside its own layer.
     */
    private val fadePaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    // Edge fades for the scrolling title, in reference units.
    private val fadeLeft by lazy { LinearGradient(TITLE_LEFT, 0f, TITLE_LEFT + FADE, 0f, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP) }
    /**
     * Both gradients use unscaled reference coordinates, which match because drawTitle is always
     * called with scale factors of 1 under the scaled canvas.
     */
    private val fadeRight by lazy { LinearGradient(TITLE_RIGHT - FADE, 0f, TITLE_RIGHT, 0f, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP) }

    /**
     * System tap slop, used in onTouchEvent to tell taps from drags.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Time origin for the wave phase; titleSince restarts on each title change to time the marquee
     * pause.
     */
    private val startedAt = SystemClock.uptimeMillis()
    private var titleSince = startedAt

    // Touch zones in reference units, rebuilt each draw.
    private val prevHit = RectF()
    private val playHit = RectF()
    private val nextHit = RectF()
    /**
     * onDraw sets openHit after drawing; drawControls sets the other three.
     */
    private val openHit = RectF()

    /**
     * Set by drawTitle; it chooses the frame interval and keeps frames coming even while paused.
     */
    private var titleScrolls = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Whether the current gesture began on the pill; this decides whether later events in the
     * gesture are claimed.
     */
    private var downInside = false
    private var lastFrameNanos = 0L
    /**
     * Prevents posting the frame callback twice; it is cleared when the callback runs or on
     * detach.
     */
    private var frameQueued = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            // Registration can fail without notification access; the failure is logged and the
            // view still shows whatever the initial pick finds.
            sessions.addOnActiveSessionsChangedListener(sessionsListener, listenerComponent)
        } catch (t: Throwable) {
            Log.w("FlipFix", "media sessions unavailable (notification access?)", t)
        }
        CoverState.observeMediaNotifications(mediaNotificationsObserver)
        // Initial pick, so the pill reflects sessions that are already active at attach time.
        pickController(activeSessions())
    }

    override fun onDetachedFromWindow() {
        // Removing the callback and resetting frameQueued lets scheduleFrame post again after a
        // reattach.
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        frameQueued = false
        CoverState.stopObservingMediaNotifications(mediaNotificationsObserver)
        try {
            sessions.removeOnActiveSessionsChangedListener(sessionsListener)
        } catch (_: Throwable) {
        }
        // Unregisters before clearing so the old session no longer calls into a detached view.
        controller?.unregisterCallback(controllerCallback)
        controller = null
        super.onDetachedFromWindow()
    }

    /**
     * Any failure yields an empty list, so pickController then hides the pill unless nothing else
     * is offered.
     */
    private fun activeSessions(): List<MediaController> = try {
        sessions.getActiveSessions(listenerComponent)
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Prefers the first playing session. Otherwise it takes the first showable session that
     * CoverState reports as having a media notification, matched by session token or by package.
     * With neither, next is null and the pill hides. The callback moves only when the session
     * token differs, so a new controller object for the same session is not registered again;
     * metadata and state are re-read every time.
     */
    private fun pickController(list: List<MediaController>?) {
        val active = list.orEmpty()
        val notifiedMedia = CoverState.mediaNotifications
        val next =
            active.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
                ?: active.firstOrNull { controller ->
                val state = controller.playbackState ?: return@firstOrNull false
                isShowable(state) && (
                    controller.sessionToken in notifiedMedia.sessions ||
                        controller.packageName in notifiedMedia.packages
                )
                }
        if (next?.sessionToken != controller?.sessionToken) {
            controller?.unregisterCallback(controllerCallback)
            controller = next
            next?.registerCallback(controllerCallback)
            Log.d("FlipFix", "media pill: ${next?.packageName ?: "hidden"}")
        }
        readMetadata()
        readState()
    }

    /**
     * Showable means playing, paused, buffering or skipping; any other state makes
     * controllerCallback run a new pick.
     */
    private fun isShowable(state: PlaybackState) = state.state in setOf(
        PlaybackState.STATE_PLAYING,
        PlaybackState.STATE_PAUSED,
        PlaybackState.STATE_BUFFERING,
        PlaybackState.STATE_SKIPPING_TO_NEXT,
        PlaybackState.STATE_SKIPPING_TO_PREVIOUS,
    )

    /**
     * Builds "Title • Artist" from the first key present in each group, drops blank parts and
     * joins the rest. With no usable part the title becomes empty and the pill hides. The marquee
     * timer restarts only when the text actually changes.
     */
    private fun readMetadata() {
        val md = controller?.metadata
        val newTitle = listOfNotNull(
            md?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?: md?.description?.title?.toString(),
            md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                ?: md?.description?.subtitle?.toString(),
        ).filter { it.isNotBlank() }.joinToString(" • ")
        if (newTitle != title) {
            title = newTitle
            titleSince = SystemClock.uptimeMillis()
        }
        val newArt = md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        // Compared by identity, so a new bitmap with identical pixels still retints the pill and
        // rebuilds the art shader.
        if (newArt !== art) {
            art = newArt
            tintFromArt(newArt)
        }
        invalidate()
    }

    private fun readState() {
        // A null controller or a null state counts as not playing.
        playing = controller?.playbackState?.state == PlaybackState.STATE_PLAYING
        invalidate()
    }

    /** Dominant hue + saturation of the art → tinted bg/waves. */
    private fun tintFromArt(bmp: Bitmap?) {
        if (bmp == null) {
            bgTop = DEFAULT_BG_TOP
            bgBottom = DEFAULT_BG_BOTTOM
            waveEdge = DEFAULT_WAVE
        } else {
            // Circular hue mean weighted by value×saturation, so dark/gray pixels
            // (low weight) don't drag the hue to a wrong edge of the wheel.
            val small = Bitmap.createScaledBitmap(bmp, 24, 24, true)
            // Sampling a 24×24 copy limits the loop to at most 576 pixels.
            val hsv = FloatArray(3)
            var sx = 0.0; var sy = 0.0; var w = 0.0; var sat = 0.0; var n = 0
            // n counts only non-black pixels; sat averages their raw saturation, while the hue
            // uses the weighted vector sum.
            for (y in 0 until small.height) for (x in 0 until small.width) {
                Color.colorToHSV(small.getPixel(x, y), hsv)
                if (hsv[2] < 0.12f) continue            // skip black
                val pw = (hsv[2] * hsv[1]).toDouble()   // value × saturation
                val h = Math.toRadians(hsv[0].toDouble())
                sx += pw * cos(h); sy += pw * sin(h); w += pw; sat += hsv[1]; n++
            }
            // When the art is already 24×24, the scaled result can be the source itself, which is
            // still displayed and must not be recycled.
            if (small !== bmp) small.recycle()
            // Example: an all-red cover gives each pixel weight 1 and a vector as long as w, so
            // the ratio is 1, the hue is 0 and s = min(1, 0.32) = 0.32. A fully gray cover has
            // zero saturation, so w = 0, hasHue is false, and the pill comes out gray with the
            // default wave.
            val hasHue = w > 0 && hypot(sx, sy) / w > 0.15   // concentrated hue vs grayish art
            // atan2 returns −180..180 degrees; adding 360 and taking the remainder maps the result
            // into 0..360.
            val hue = ((Math.toDegrees(atan2(sy, sx)) + 360.0) % 360.0).toFloat()
            val s = if (hasHue && n > 0) (sat / n).toFloat().coerceAtMost(0.32f) else 0f
            // The fixed values keep the background dark whatever the art; only the hue and the
            // capped saturation vary.
            bgTop = Color.HSVToColor(floatArrayOf(hue, s, 0.255f))
            bgBottom = Color.HSVToColor(floatArrayOf(hue, s, 0.15f))
            waveEdge = if (hasHue) Color.HSVToColor(floatArrayOf(hue, 0.75f, 1f)) else DEFAULT_WAVE
        }
        // Runs after both branches, so waveLight always follows waveEdge.
        waveLight = lighten(waveEdge, 0.45f)
        bgShader = null
        waveShader = null
    }

    /**
     * Merges repeated requests into a single pending Choreographer callback.
     */
    private fun scheduleFrame() {
        if (frameQueued) return
        frameQueued = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    /**
     * A frame invalidates only when enough time has passed since the last redraw; otherwise it
     * waits for the next vsync. The slack lets a frame that arrives slightly early still count.
     * Example at 60 Hz with only the wave running: the threshold is 33.33 − 4 = 29.33 ms, so the
     * callback after 16.7 ms posts again and the one after 33.3 ms redraws, which gives every
     * other vsync.
     */
    private fun onFrame(frameTimeNanos: Long) {
        frameQueued = false
        // The loop stops once the view is detached.
        if (!isAttachedToWindow) return
        val interval = if (titleScrolls) SCROLL_FRAME_NANOS else WAVE_FRAME_NANOS
        if (frameTimeNanos - lastFrameNanos >= interval - FRAME_SLACK_NANOS) {
            lastFrameNanos = frameTimeNanos
            // No new frame is posted here; onDraw posts the next one if the pill is still
            // animating.
            invalidate()
        } else {
            scheduleFrame()
        }
    }

    /**
     * Returns before any layout when there is nothing to show, matching the same checks at the top
     * of onTouchEvent.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (controller == null) return
        if (title.isEmpty()) return

        // Screen height; falls back to the view height.
        val screenH = context.getSystemService(WindowManager::class.java)
            ?.currentWindowMetrics?.bounds?.height()?.toFloat() ?: height.toFloat()
        // Draw in screen coordinates so the pill lands at the same place
        // wherever the view itself sits.
        val loc = IntArray(2); getLocationOnScreen(loc)
        canvas.save()
        canvas.translate(-loc[0].toFloat(), -loc[1].toFloat())

        // Stored for onTouchEvent. Example: density 3 gives a scale of 1.5.
        scale = resources.displayMetrics.density / REF_DENSITY
        // Taller covers lift the pill by TALL_COVER_LIFT reference units per dp
        // of screen height above 360dp.
        val liftTpl = TALL_COVER_LIFT * (screenH / resources.displayMetrics.density - 360f).coerceAtLeast(0f)
        // Example: a 2520 px screen at density 3 is 840 dp, which is 480 dp above 360, so liftTpl
        // = 22.224 and originY = 2520 − 1.5·720 − 22.224·3 ≈ 1373.3. Without the lift, the pill
        // bottom at 685 lands 35 reference units, times scale, above the screen bottom.
        originY = screenH - scale * REF_H - liftTpl * resources.displayMetrics.density
        canvas.translate(0f, originY)
        canvas.scale(scale, scale)

        // Fully rounded ends: the radius is half of the 111-unit pill height.
        pill.set(PILL_L, PILL_T, PILL_R, PILL_B)
        val r = pill.height() / 2f
        clip.reset(); clip.addRoundRect(pill, r, r, Path.Direction.CW)

        // The gradient is cached until tintFromArt clears it; the pill geometry is constant, so
        // the cached bounds stay valid.
        fill.shader = bgShader ?: LinearGradient(0f, pill.top, 0f, pill.bottom,
            bgTop, bgBottom, Shader.TileMode.CLAMP).also { bgShader = it }
        canvas.drawPath(clip, fill)
        fill.shader = null

        // The wave is drawn first so the art, text and icons sit on top; the factors are 1 because
        // the canvas is already scaled.
        if (playing) drawWave(canvas, 1f, 1f)
        drawArt(canvas, 1f, 1f)
        drawTitle(canvas, 1f, 1f)
        drawControls(canvas, 1f, 1f)
        canvas.restore()

        // The area up to the art's right edge opens the player.
        openHit.set(pill.left, pill.top, ART_CX + ART_R, pill.bottom)

        // Frames continue only while something moves; a paused pill with a title that fits draws
        // once and stops.
        if (playing || titleScrolls) scheduleFrame()
    }

    /**
     * Without art, a disc slightly lighter than the background is drawn. Otherwise the bitmap is
     * scaled so its shorter side equals the 62-unit diameter and centered on the circle, cropping
     * the longer side; a 512×384 image gets s = 62/384 ≈ 0.161. The shader is rebuilt only when
     * the bitmap object changes.
     */
    private fun drawArt(canvas: Canvas, sx: Float, sy: Float) {
        val cx = ART_CX * sx
        val cy = ART_CY * sy
        val r = ART_R * sy
        val bmp = art
        if (bmp == null) {
            fill.color = lighten(bgTop, 0.15f)
            canvas.drawCircle(cx, cy, r, fill)
            return
        }
        if (artShaderFor !== bmp) {
            val s = 2f * r / minOf(bmp.width, bmp.height)
            val m = Matrix().apply {
                setScale(s, s)
                postTranslate(cx - bmp.width * s / 2f, cy - bmp.height * s / 2f)
            }
            artShader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                .apply { setLocalMatrix(m) }
            artShaderFor = bmp
        }
        artPaint.shader = artShader
        canvas.drawCircle(cx, cy, r, artPaint)
    }

    /**
     * Cache pair for drawArt, keyed by bitmap identity.
     */
    private var artShader: Shader? = null
    private var artShaderFor: Bitmap? = null

    /** Centered title, or a marquee with faded edges after a resting pause
     *  when it doesn't fit. */
    private fun drawTitle(canvas: Canvas, sx: Float, sy: Float) {
        titlePaint.textSize = TITLE_SIZE * sy
        val left = TITLE_LEFT * sx
        val right = TITLE_RIGHT * sx
        val baseline = TITLE_BASELINE * sy
        val w = titlePaint.measureText(title)
        // The text box is 213 units wide (121..334); any wider title scrolls.
        titleScrolls = w > right - left
        if (!titleScrolls) {
            // A title that fits is centered on the controls' center, not on the text box.
            canvas.drawText(title, CONTROLS_CX * sx - w / 2f, baseline, titlePaint)
            return
        }
        val cycle = w + TITLE_GAP * sx
        // Example: a title 300 units wide gives a cycle of 370. At 11.5 s after the title changed,
        // elapsed is 10 s and the offset is 300; the offset wraps to 0 every 370 / 30 ≈ 12.3 s.
        val elapsed = (SystemClock.uptimeMillis() - titleSince - MARQUEE_DELAY_MS).coerceAtLeast(0L)
        val offset = (elapsed / 1000f) * MARQUEE_SPEED * sx % cycle
        val top = baseline - titlePaint.textSize
        val bottom = baseline + titlePaint.textSize * 0.4f
        // The offscreen layer keeps the DST_OUT fades to the title pixels, so the pill background
        // underneath is not erased.
        val layer = canvas.saveLayer(left, top, right, bottom, null)
        canvas.clipRect(left, top, right, bottom)
        canvas.drawText(title, left - offset, baseline, titlePaint)
        // A second copy one cycle later fills the gap as the first scrolls out, making the loop
        // seamless.
        canvas.drawText(title, left - offset + cycle, baseline, titlePaint)
        fadePaint.shader = fadeLeft
        canvas.drawRect(left, top, left + FADE * sx, bottom, fadePaint)
        fadePaint.shader = fadeRight
        canvas.drawRect(right - FADE * sx, top, right, bottom, fadePaint)
        canvas.restoreToCount(layer)
    }

    /**
     * With CONTROLS_STEP at 72, prev is centered at 146.5, play at 218.5 and next at 290.5. Each
     * hit zone is 72 units wide and 70% of the pill height: cy = 637.75 and the half-height is
     * 38.85. The next zone ends at the smaller of 326.5 and the pill's right edge.
     */
    private fun drawControls(canvas: Canvas, sx: Float, sy: Float) {
        iconPaint.strokeWidth = 1.6f * sy
        val t = ICON_T * sy
        val b = ICON_B * sy
        val cy = (t + b) / 2f
        val cx = CONTROLS_CX * sx
        drawSkip(canvas, cx - CONTROLS_STEP * sx, t, b, sx, forward = false)
        drawSkip(canvas, cx + CONTROLS_STEP * sx, t, b, sx, forward = true)
        if (playing) {
            val bw = PAUSE_BAR_W * sx
            val gap = PAUSE_GAP * sx / 2f
            val pt = PAUSE_T * sy
            val pb = PAUSE_B * sy
            // PAUSE_GAP is halved, so the bars span cx−11..cx−5 and cx+5..cx+11.
            canvas.drawRoundRect(cx - gap - bw, pt, cx - gap, pb, 2f * sx, 2f * sx, iconPaint)
            canvas.drawRoundRect(cx + gap, pt, cx + gap + bw, pb, 2f * sx, 2f * sx, iconPaint)
        } else {
            val w = PLAY_W * sx
            val l = cx - w / 2f + 1f * sx   // +1 optical centering
            path.reset()
            path.moveTo(l, PLAY_T * sy)
            path.lineTo(l + w, (PLAY_T + PLAY_B) / 2f * sy)
            path.lineTo(l, PLAY_B * sy)
            path.close()
            canvas.drawPath(path, iconPaint)
        }
        val py = pill.height() * 0.7f / 2f
        prevHit.set(cx - CONTROLS_STEP * sx * 1.5f, cy - py, cx - CONTROLS_STEP * sx * 0.5f, cy + py)
        playHit.set(cx - CONTROLS_STEP * sx * 0.5f, cy - py, cx + CONTROLS_STEP * sx * 0.5f, cy + py)
        nextHit.set(cx + CONTROLS_STEP * sx * 0.5f, cy - py, minOf(pill.right, cx + CONTROLS_STEP * sx * 1.5f), cy + py)
    }

    /** Prev: bar left of a triangle pointing at it. Next mirrored. */
    private fun drawSkip(canvas: Canvas, cx: Float, t: Float, b: Float, sx: Float, forward: Boolean) {
        val bw = SKIP_BAR_W * sx
        val s = SKIP_W * sx
        val k = if (forward) 1f else -1f
        // For next (k = 1) with width 20, the 4-unit bar fills cx+6..cx+10, and the triangle runs
        // from its base at cx−10 to a point at cx+4.5, which is 1.5 units short of the bar. k = −1
        // mirrors everything for prev.
        val bar = k * (s / 2f)
        canvas.drawRect(minOf(cx + bar, cx + bar - k * bw), t, maxOf(cx + bar, cx + bar - k * bw), b, iconPaint)
        path.reset()
        path.moveTo(cx - bar, t)                                           // triangle base top
        path.lineTo(cx + bar - k * (bw + SKIP_TRI_GAP * sx), (t + b) / 2f) // point toward the bar
        path.lineTo(cx - bar, b)
        path.close()
        canvas.drawPath(path, iconPaint)
    }

    /**
     * Builds a filled band along the pill bottom from 49 sampled heights and clips it to the pill
     * outline, so the rounded ends cut it off. Each height is a weighted sum of two sines moving
     * in opposite directions at different speeds, times an envelope that is zero at both ends and
     * higher on the left. At nx = 0.5 the envelope is 0.85. Clamping to 0..1 keeps the band within
     * WAVE_H.
     */
    private fun drawWave(canvas: Canvas, sx: Float, sy: Float) {
        val t = (SystemClock.uptimeMillis() - startedAt) / 1000f
        val baseY = pill.bottom
        val amp = WAVE_H * sy
        canvas.save()
        canvas.clipPath(clip)
        // The gradient runs from the saturated edge color at the crest line to the lighter color
        // at the bottom; it stays cached until the palette changes.
        fill.shader = waveShader ?: LinearGradient(0f, baseY - amp, 0f, baseY,
            waveEdge, waveLight, Shader.TileMode.CLAMP).also { waveShader = it }
        path.reset()
        path.moveTo(pill.left, baseY)
        // Drifting band of waves: interference of two phases gives organic drift.
        val steps = 48
        for (i in 0..steps) {
            val nx = i / steps.toFloat()
            val x = pill.left + pill.width() * nx
            val env = sin(PI * nx).toFloat() * (1.1f - nx * 0.5f)       // taper at edges
            val p1 = sin((nx * 2.3 - t * 0.9) * 2.0 * PI).toFloat()
            val p2 = sin((nx * 5.1 + t * 1.7) * 2.0 * PI).toFloat()
            val h = (0.55f + 0.25f * p1 + 0.2f * p2) * env
            path.lineTo(x, baseY - h.coerceIn(0f, 1f) * amp)
        }
        path.lineTo(pill.right, baseY)
        path.close()
        canvas.drawPath(path, fill)
        fill.shader = null
        canvas.restore()
    }

    // Draw scale and vertical origin from onDraw; touch maps raw coordinates
    // back through them.
    private var scale = 1f
    private var originY = 0f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // No pill is drawn without a title, so nothing on it can be touched.
        if (controller == null || title.isEmpty()) return false
        // Inverse of onDraw's transform: the raw screen coordinates, minus originY and divided by
        // scale, give reference units that match the hit zones.
        val x = event.rawX / scale
        val y = (event.rawY - originY) / scale
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x; downY = y
                downInside = pill.contains(x, y)
                // Returning false for a touch outside the pill lets the rest of the gesture go
                // elsewhere.
                downInside
            }
            MotionEvent.ACTION_UP -> {
                if (!downInside || Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)
                    return downInside                    // drag started on the pill: swallow rest of gesture
                val c = controller ?: return true
                // Order matters where zones overlap: openHit reaches the art's right edge at 112.5
                // while prevHit starts at 110.5, so a tap in that strip skips back. A tap on the
                // pill outside every zone is still consumed.
                val action = when {
                    prevHit.contains(x, y) -> { c.transportControls.skipToPrevious(); "previous" }
                    nextHit.contains(x, y) -> { c.transportControls.skipToNext(); "next" }
                    playHit.contains(x, y) -> {
                        // Uses the drawn state, so while buffering the play icon shows and a tap
                        // sends play.
                        if (playing) { c.transportControls.pause(); "pause" }
                        else { c.transportControls.play(); "play" }
                    }
                    openHit.contains(x, y) -> { openPlayer(c); "open" }
                    else -> null
                }
                action?.let { Log.d("FlipFix", "media pill tap: $it (${c.packageName})") }
                true
            }
            else -> downInside
        }
    }

    /**
     * Does nothing when the session has no activity or the view has no display.
     */
    private fun openPlayer(c: MediaController) {
        // Launch the session's own activity on this view's display.
        val pi = c.sessionActivity ?: return
        val opts = ActivityOptions.makeBasic()
            .setLaunchDisplayId(display?.displayId ?: return)
        try {
            pi.send(context, 0, null, null, null, null, opts.toBundle())
        } catch (t: Throwable) {
            Log.w("FlipFix", "could not open ${c.packageName}", t)
        }
    }

    /**
     * Receives the new active list directly, so no extra query is made.
     */
    private val sessionsListener =
        MediaSessionManager.OnActiveSessionsChangedListener { pickController(it) }

    /**
     * View.post moves the pick onto the UI thread's queue.
     */
    private val mediaNotificationsObserver: () -> Unit = {
        post { pickController(activeSessions()) }
    }

    /** Re-picks the controller when its state is no longer showable or its
     *  session ends. */
    private val controllerCallback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = readMetadata()
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            // A null or non-showable state may mean another session should take over, so the full
            // pick runs again instead of only a redraw.
            if (state == null || !isShowable(state)) pickController(activeSessions())
            else readState()
        }
        override fun onSessionDestroyed() = pickController(activeSessions())
    }

    /**
     * Kept in a field so the same instance can be posted and later removed.
     */
    private val frameCallback = Choreographer.FrameCallback { onFrame(it) }

    private companion object {
        // Pill geometry in reference units (density 2).
        const val PILL_L = 30f
        const val PILL_T = 574f
        const val PILL_R = 352f
        const val PILL_B = 685f
        /**
         * scale is the device density divided by this value.
         */
        const val REF_DENSITY = 2f
        // Reference screen height the pill is anchored against.
        const val REF_H = 720f
        // Tall-cover pill lift, reference units per dp of screen height above 360dp.
        const val TALL_COVER_LIFT = 0.0463f

        /**
         * The art circle spans 50.5..112.5 horizontally and 599..661 vertically.
         */
        const val ART_CX = 81.5f
        const val ART_CY = 630f
        const val ART_R = 31f

        const val TITLE_LEFT = 121f
        const val TITLE_RIGHT = 334f
        const val TITLE_BASELINE = 599f
        const val TITLE_SIZE = 21.5f
        const val TITLE_GAP = 70f   // scroll break
        const val FADE = 14f        // title edge fade width
        const val MARQUEE_SPEED = 30f
        const val MARQUEE_DELAY_MS = 1500L  // resting pause before scroll
        const val FRAME_SLACK_NANOS = 4_000_000L // tolerance for frames arriving early
        const val SCROLL_FRAME_NANOS = 1_000_000_000L / 60
        const val WAVE_FRAME_NANOS = 1_000_000_000L / 30

        // Transport controls: prev/play/next centred on CONTROLS_CX, CONTROLS_STEP apart.
        const val CONTROLS_CX = 218.5f
        const val CONTROLS_STEP = 72f
        const val ICON_T = 626f
        const val ICON_B = 649.5f
        const val PLAY_T = 625f
        const val PLAY_W = 20f
        const val PLAY_B = 650.5f
        const val SKIP_W = 20f
        const val SKIP_BAR_W = 4f
        const val SKIP_TRI_GAP = 1.5f     // triangle offset from the bar edge
        const val PAUSE_T = 624f
        const val PAUSE_BAR_W = 6f
        const val PAUSE_GAP = 10f         // between the two bars
        const val PAUSE_B = 651.5f

        const val WAVE_H = 17f             // wave band height

        val DEFAULT_BG_TOP = Color.rgb(58, 58, 62)
        val DEFAULT_BG_BOTTOM = Color.rgb(34, 34, 37)
        val DEFAULT_WAVE = Color.rgb(255, 85, 91)

        /**
         * Moves each channel toward 255 by the fraction k: lighten(rgb(255, 85, 91), 0.45) gives
         * rgb(255, 161, 164).
         */
        fun lighten(c: Int, k: Float): Int = Color.rgb(
            (Color.red(c) + (255 - Color.red(c)) * k).toInt(),
            (Color.green(c) + (255 - Color.green(c)) * k).toInt(),
            (Color.blue(c) + (255 - Color.blue(c)) * k).toInt(),
        )

        // One UI Sans variable font at weight 450; falls back to the default typeface.
        fun titleTypeface(): Typeface =
            runCatching {
                Typeface.Builder(File("/system/fonts/OneUISans-VF.ttf"))
                    .setFontVariationSettings("'wght' 450").build()
            }.getOrNull() ?: Typeface.DEFAULT
    }
}
