package com.dralerix.yuno.feature.detail

import com.dralerix.yuno.core.model.Track

private class AlbumDetailContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    // Items carry no content type; the lookup still touches the list.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here rather than returning null.
        items[index]
        return null
    }
}
