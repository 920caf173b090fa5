package com.dralerix.yuno.core.model

/** 艺人。 */
data class Artist(
    val id: String,
    val name: String,
    /** 头像 URL；无则为空串。 */
    val artworkUrl: String = "",
    val genre: String = "",
)
