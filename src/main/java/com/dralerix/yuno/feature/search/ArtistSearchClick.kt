/*
 * Fixes one artist at construction, so each artist row needs its own instance; ResultArtistItem
 * remembers one per artist.
 */
package com.dralerix.yuno.feature.search

import com.dralerix.yuno.core.model.Artist

/** 点歌手 → 以歌手名作为搜索词。 */
internal class ArtistSearchClick(
    private val vm: SearchViewModel,
    private val artist: Artist,
) : () -> Unit {
    override fun invoke() {
        vm.onQueryChange(artist.name)
    }
}
