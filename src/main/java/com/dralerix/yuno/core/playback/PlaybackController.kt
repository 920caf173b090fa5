/*
 * Drives a Media3 MediaController bound to PlaybackService, so callers can load, edit and control
 * the playback queue. connect() builds the controller asynchronously, publishes the result through
 * connected, and attaches an error listener. Every queue or transport method returns early or does
 * nothing while the controller is null, so connect() must finish first. playQueue awaits only the
 * start track's resolve, then resolves the remaining blank-URL tracks in batches and swaps them in
 * by index. A player error is logged and triggers one fallback resolve per track id.
 */
package com.dralerix.yuno.core.playback

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.network.YunoLog
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.google.common.util.concurrent.ListenableFuture

/**
 * UI-thread friendly facade over the [PlaybackService] via MediaController.
 *
 * 核心设计：**先播已有 streamUrl 的，再后台补齐**——
 * 只 await 起播位那首的 resolve，其余曲目在后台并发解析，
 * 完成后通过 [replaceMediaItem] 填回队列。首音延迟 ≈ 一首歌的 resolve 耗时。
 */
class PlaybackController(
    private val context: Context,
    private val resolver: StreamResolver,
) {
    /**
     * Non-null once connect() has run, which stops a second controller being built. release()
     * clears it so connect() can run again.
     */
    private var connectFuture: ListenableFuture<MediaController>? = null
    /**
     * Assigned on the main executor when the connection completes. Every public method reads it
     * and bails out while it is null.
     */
    @Volatile private var controller: MediaController? = null
    /**
     * Launched work runs on Main, so controller calls stay on the main thread. SupervisorJob keeps
     * one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    fun connect() {
        if (connectFuture != null) return
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        connectFuture = future
        future.addListener({
            // If the connection fails, get() throws and the exception is swallowed, leaving
            // controller null and connected false.
            val c = runCatching { future.get() }.getOrNull()
            controller = c
            _connected.value = c != null
            // 把播放错误打进日志，便于定位播放链路问题。
            c?.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // 拼 cause 链（最多 5 层），每层记录 class 名与 message。
                    val chain = buildString {
                        var t: Throwable? = error
                        var depth = 0
                        // Caps the chain at five links. With seven nested causes, only the first
                        // five appear, joined by " <- ".
                        while (t != null && depth < 5) {
                            if (depth > 0) append(" <- ")
                            append(t::class.simpleName).append(": ").append(t.message)
                            t = t.cause
                            depth++
                        }
                    }
                    // 沿 cause 链找到最底层的 root cause
                    var root: Throwable? = error
                    var next = root?.cause
                    // The identity check stops the walk when a throwable names itself as its
                    // cause, so the loop cannot spin forever.
                    while (next != null && next !== root) {
                        root = next
                        next = root.cause
                    }
                    // root cause 的前 14 帧堆栈
                    val rootTrace = root?.stackTrace?.take(14)?.joinToString("\n    at ") ?: ""
                    val msg = "onPlayerError ${error.errorCodeName}: $chain\n    at $rootTrace"
                    YunoLog.e("Player", msg)
                    // The error is logged before the fallback attempt, so the log keeps the
                    // failure even if the fallback works.
                    handlePlayerError()
                }
            })
        }, ContextCompat.getMainExecutor(context))
    }

    fun release() {
        // Releasing the future also covers a connection that is still pending. Any exception from
        // it is ignored.
        connectFuture?.let { runCatching { MediaController.releaseFuture(it) } }
        connectFuture = null
        controller = null
        _connected.value = false
    }

    suspend fun play(track: Track) = playQueue(listOf(track), 0)

    /**
     * 加载一段队列并开播。首音按起播位那首的 resolve 耗时决定，
     * 其它目标的 streamUrl 在后台并发解析后通过 replaceMediaItem 补齐。
     */
    suspend fun playQueue(tracks: List<Track>, startIndex: Int = 0) {
        if (tracks.isEmpty()) return
        val c = controller ?: return
        // An out-of-range start is clamped. With five tracks, startIndex 7 becomes 4 and -1
        // becomes 0.
        val safeStart = startIndex.coerceIn(0, tracks.lastIndex)
        val startTrack = tracks[safeStart]
        // Only the start track is awaited. If its resolve fails or yields a blank URL, the method
        // returns and the current queue is left untouched.
        val resolved = if (startTrack.streamUrl.isNotBlank()) startTrack
            else runCatching { resolver.resolve(startTrack) }.getOrNull()
        if (resolved == null || resolved.streamUrl.isBlank()) return

        // Every other track goes in as it is, possibly with a blank streamUrl, and is filled in
        // later by backgroundResolveRemaining.
        val items = tracks.mapIndexed { i, t -> (if (i == safeStart) resolved else t).toMediaItem() }
        c.setMediaItems(items, safeStart, 0L)
        c.prepare()
        c.play()
        // 后台补齐其余目标。替换前先简单校验 index 还在范围内（用户可能在补齐期间点击别的歌）。
        backgroundResolveRemaining(c, tracks, skipIndex = safeStart)
    }

    fun addToQueue(track: Track) {
        val c = controller ?: return
        // With an empty queue, the call goes through play() instead, so the track is resolved
        // before playback starts.
        if (c.mediaItemCount == 0) { scope.launch { play(track) }; return }
        // Read before the add, so it equals the index the appended item will occupy.
        val insertAt = c.mediaItemCount
        c.addMediaItem(track.toMediaItem())
        scope.launch {
            // Unlike playQueue, this resolves the track even when it already has a streamUrl.
            val resolved = runCatching { resolver.resolve(track) }.getOrNull() ?: return@launch
            // 用本次插入时记录的 index 直接 replace；该位置已不存在时跳过
            if (insertAt < c.mediaItemCount) c.replaceMediaItem(insertAt, resolved.toMediaItem())
        }
    }

    /** 插到当前播放项之后下一首——原曲继续，新曲在前者结束后立刻播。 */
    fun playNext(track: Track) {
        val c = controller ?: return
        if (c.mediaItemCount == 0) {
            scope.launch { play(track) }
            return
        }
        // This is the slot right after the current item. With current index 4 of 5 items, it
        // becomes 5, which appends at the end.
        val insertAt = (c.currentMediaItemIndex + 1).coerceIn(1, c.mediaItemCount)
        c.addMediaItem(insertAt, track.toMediaItem())
        scope.launch {
            val resolved = runCatching { resolver.resolve(track) }.getOrNull() ?: return@launch
            // Only the item count is checked. The recorded index is used even if the queue was
            // reordered in the meantime.
            if (insertAt < c.mediaItemCount) c.replaceMediaItem(insertAt, resolved.toMediaItem())
        }
    }

    fun moveInQueue(from: Int, to: Int) {
        val c = controller ?: return
        // Equal or out-of-range indices make the call a no-op.
        if (from in 0 until c.mediaItemCount && to in 0 until c.mediaItemCount && from != to) {
            c.moveMediaItem(from, to)
        }
    }

    fun removeFromQueue(index: Int) {
        val c = controller ?: return
        if (index in 0 until c.mediaItemCount) c.removeMediaItem(index)
    }

    /**
     * 后台并发补齐剩余目标的 streamUrl。
     *
     * 关键防护：
     * 1. 按每批 [RESOLVE_BATCH] 首分批并发解析；
     * 2. 解析中间用户可能 dismiss/换歌，下标会变；[replaceMediaItem] 之前 range check 避免 crash；
     * 3. 解析本身失败时静默 skip，不污染 UI（首音已经在播了，别打断）。
     */
    private fun backgroundResolveRemaining(c: MediaController, tracks: List<Track>, skipIndex: Int) {
        // Excludes the start track, which is already resolved, and any track that already has a
        // URL.
        val pending = tracks.withIndex()
            .filter { it.index != skipIndex && it.value.streamUrl.isBlank() }
        if (pending.isEmpty()) return
        scope.launch {
            // Batches run one after another, and the tracks inside a batch are resolved
            // concurrently on IO. Ten pending tracks run as batches of 4, 4 and 2.
            pending.chunked(RESOLVE_BATCH).forEach { batch ->
                val results = coroutineScope {
                    batch.map { indexedTrack ->
                        async(Dispatchers.IO) {
                            indexedTrack.index to runCatching { resolver.resolve(indexedTrack.value) }.getOrNull()
                        }
                    }.awaitAll()
                }
                // Replacements happen on Main after the whole batch finishes. A failed replace is
                // swallowed, and the next batch still runs.
                results.forEach { (index, resolved) ->
                    if (resolved != null && index in 0 until c.mediaItemCount) {
                        runCatching { c.replaceMediaItem(index, resolved.toMediaItem()) }
                    }
                }
            }
        }
    }

    /**
     * 播放器报错时，对当前曲目解析备用音源，替换后自动续播。
     * - 每 track 只尝试一次，避免来回反复；
     * - 失败不抛，错误已由 Player.Listener 记录到日志。
     */
    private val degradedIds = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Ids are never removed from degradedIds, not even by release(). So each track id gets at most
     * one fallback attempt for the lifetime of this object.
     */
    internal fun handlePlayerError() {
        val c = controller ?: return
        val current = runCatching { PlaybackStateHub.current.currentTrack }.getOrNull() ?: return
        if (!degradedIds.add(current.id)) return  // 已降过一次了，不要再降
        scope.launch {
            val alt = runCatching { resolver.resolveFallback(current) }.getOrNull() ?: return@launch
            // 仍在队列里才替换——用户可能已经换歌
            runCatching {
                // Uses the index that is current when the fallback returns, not the one current
                // when the error happened.
                val idx = c.currentMediaItemIndex
                if (idx in 0 until c.mediaItemCount) {
                    c.replaceMediaItem(idx, alt.toMediaItem())
                    c.prepare()
                    c.play()
                }
            }
        }
    }

    private companion object {
        /** 后台补齐时每批并发解析的曲目数。 */
        const val RESOLVE_BATCH = 4
    }

    fun playPause() {
        val c = controller ?: return
        if (c.isPlaying) c.pause() else c.play()
    }

    fun pause() { controller?.pause() }
    fun resume() { controller?.play() }

    /**
     * Negative positions are clamped to 0.
     */
    fun seekTo(positionMs: Long) { controller?.seekTo(positionMs.coerceAtLeast(0)) }

    fun next() { controller?.seekToNextMediaItem() }
    fun prev() {
        val c = controller ?: return
        // When there is no previous item, playback restarts the current one from its start.
        if (c.hasPreviousMediaItem()) c.seekToPreviousMediaItem() else c.seekTo(0)
    }

    fun toggleShuffle() {
        val c = controller ?: return
        c.shuffleModeEnabled = !c.shuffleModeEnabled
    }

    fun cycleRepeat() {
        val c = controller ?: return
        // Cycles OFF → ALL → ONE → OFF. Any other value resets to OFF.
        c.repeatMode = when (c.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }
}
