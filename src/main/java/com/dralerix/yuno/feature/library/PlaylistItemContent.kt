package com.dralerix.yuno.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.dralerix.yuno.core.model.Playlist

/**
 * Renders one playlist row per index of items. The list is read by index on each call.
 */
class PlaylistItemContent(
    val items: List<Playlist>,
    val onPlaylistClick: (Playlist) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 0x6 describe scope. The runtime is asked only when the caller left them 0: 4 means
        // changed, 2 means unchanged.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Bits 0x30 do the same for index: 32 means changed, 16 means unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // With changed = 0 and both inputs unchanged, dirty is 2 or 16 = 18. Skipping needs dirty
        // and 0x93 to equal 146, which also requires bit 128.
        if (composer.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws if index is outside items, for example when items shrank but the count did
            // not.
            val playlist = items[index]
            composer.startReplaceGroup(-944566956)
            sourceInformation(composer, "CN(playlist)*291@13128L29,291@13085L73:LibraryScreen.kt#sj743w")
            sourceInformationMarkerStart(composer, 939362755, "CC(remember):LibraryScreen.kt#9igjgp")
            // changed compares the callback by equality. changedInstance compares the playlist by
            // identity, so an equal but new Playlist rebuilds the action.
            val invalid = composer.changed(onPlaylistClick) or composer.changedInstance(playlist)
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing is remembered yet, which is the first composition of
            // this slot.
            if (invalid || remembered === Composer.Empty) {
                remembered = PlaylistClick13Action(onPlaylistClick, playlist)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // Receives the same onClick instance until the callback or playlist changes.
            PlaylistRow(playlist, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        } else {
            // Nothing in the body runs, and the previously emitted row stays as it was.
            composer.skipToGroupEnd()
        }
    }
}
