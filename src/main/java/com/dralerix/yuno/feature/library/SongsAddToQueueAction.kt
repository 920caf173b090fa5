/*
 * Forwards each track it is given to the view model's addToQueue method.
 */
package com.dralerix.yuno.feature.library

import com.dralerix.yuno.core.model.Track

class SongsAddToQueueAction(
    val vm: LibraryViewModel,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        vm.addToQueue(track)
    }
}
