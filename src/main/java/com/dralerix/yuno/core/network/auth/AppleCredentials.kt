package com.dralerix.yuno.core.network.auth

/**
 * Apple Music 鉴权快照。
 *
 * - [mediaUserToken] 非空白即视为已登录
 * - [storefront] 小写两位地区码，来自 `itua` Cookie，默认 "us"
 */
data class AppleCredentials(
    val mediaUserToken: String = "",
    val developerToken: String = "",
    val mediaApiToken: String = "",
    val storefront: String = "us",
    val accountName: String = "",
    val subscription: String = "",
) {
    /**
     * Whitespace-only tokens count as logged out; the other tokens play no part here.
     */
    val isLoggedIn: Boolean get() = mediaUserToken.isNotBlank()
}
