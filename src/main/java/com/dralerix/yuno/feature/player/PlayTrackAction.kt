/*
 * Invoking this callback starts playback of the queue entry at the stored index.
 */
package com.dralerix.yuno.feature.player

internal class PlayTrackAction(
    private val vm: PlayerViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() { vm.playAt(index) }
}
