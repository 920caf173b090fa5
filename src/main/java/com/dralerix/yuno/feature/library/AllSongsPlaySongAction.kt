/*
 * Holds one track; invoking it passes that track to the view model's playSong.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Track

class AllSongsPlaySongAction(
    val vm: LibraryViewModel,
    val track: Track,
) : () -> Unit {
    override fun invoke() {
        vm.playSong(track)
    }
}
