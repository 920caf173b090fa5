/*
 * Invoking this callback removes the queue entry at the stored index.
 */
package com.dralerix.yuno.feature.player

internal class RemoveTrackAction(
    private val vm: PlayerViewModel,
    private val index: Int,
) : () -> Unit {
    override fun invoke() { vm.removeFromQueue(index) }
}
