/*
 * Turns a raw Cookie header into AppleCredentials, returning null unless a non-blank
 * media-user-token is present, and can wipe all WebView cookies.
 */
package com.dralerix.yuno.core.network.auth

import android.webkit.CookieManager

/**
 * 从 WebView 的 Cookie 头中提取 [AppleCredentials]。
 *
 * - **Cookie**：`media-user-token`（登录标志）、`itua`（storefront）。
 */
object CookieHarvester {

    fun harvest(rawCookieHeader: String?): AppleCredentials? {
        val map = parseCookieHeader(rawCookieHeader)
        val userToken = map["media-user-token"]?.takeIf { it.isNotBlank() } ?: return null
        // itua is used only if it is exactly two letters. "JP" becomes "jp", while "usa" or a
        // missing cookie gives "us".
        val storefront = map["itua"]?.takeIf { it.matches(Regex("[a-zA-Z]{2}")) }?.lowercase() ?: "us"
        return AppleCredentials(mediaUserToken = userToken, storefront = storefront)
    }

    /** 解析 `key=value; key=value; ...` 形式的 Cookie 头为 Map。 */
    fun parseCookieHeader(raw: String?): Map<String, String> =
        (raw ?: "")
            .split(';')
            .mapNotNull {
                val i = it.indexOf('=')
                // Pieces without '=' or with an empty name are dropped. Splitting at the first '='
                // keeps any '=' inside a value, and toMap keeps the last value for a duplicate
                // name.
                if (i <= 0) null else it.substring(0, i).trim() to it.substring(i + 1).trim()
            }
            .toMap()

    /** 清除全部 WebView Cookie，失败时忽略。 */
    fun clearAllCookies() {
        runCatching {
            CookieManager.getInstance().also { it.removeAllCookies(null); it.flush() }
        }
    }
}
