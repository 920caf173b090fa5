/*
 * Holds one track; invoking it passes only that track's id to the view model's toggleFavorite.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Track

class AllSongsToggleFavoriteAction(
    val vm: LibraryViewModel,
    val track: Track,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFavorite(track.id)
    }
}
