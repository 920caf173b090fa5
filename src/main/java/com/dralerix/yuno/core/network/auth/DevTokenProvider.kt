package com.dralerix.yuno.core.network.auth

import com.dralerix.yuno.core.network.Http
import com.dralerix.yuno.core.network.YunoLog
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Apple Music 开发者令牌（JWT）。
 *
 * 取自网页播放器 music.apple.com（登录打开的同一页面）：先找页面本身，再找它引用的脚本。
 * 取到一次后留在内存并写入 [AuthStore]（`developerToken`），之后直接复用；
 * 退出登录时随凭证一起清除。取不到时返回 null。
 */
class DevTokenProvider(private val auth: AuthStore) {

    private val mutex = Mutex()

    @Volatile
    private var memo: String? = null

    suspend fun developerToken(): String? {
        // Fast path: the memo still matches the stored credentials.
        memo?.let { if (it == auth.cached.developerToken) return it }
        return mutex.withLock {
            // Reading the store also primes the cache.
            val stored = runCatching { auth.credentials.first() }.getOrNull() ?: auth.cached
            stored.developerToken.takeIf { it.isNotBlank() }?.let { memo = it; return@withLock it }
            // A login saves credentials without the token: keep the memo. A logout clears both.
            val token = memo.takeIf { stored.isLoggedIn } ?: runCatching { fetch() }
                .onFailure { YunoLog.e("DevToken", "fetch failed: ${it.message}") }.getOrNull()
            memo = token
            token?.also { runCatching { auth.patch(developerToken = it) } }
        }
    }

    /** The JWT in the page, or in the first script the page names that carries one. */
    private suspend fun fetch(): String? {
        val page = Http.get(WEB_PLAYER)
        JWT.find(page)?.let { return it.value }
        for (m in SCRIPT.findAll(page)) {
            val src = m.groupValues[1]
            val url = if (src.startsWith("http")) src else WEB_PLAYER + src.trimStart('/')
            runCatching { Http.get(url) }.getOrNull()?.let { js -> JWT.find(js)?.let { return it.value } }
        }
        return null
    }

    private companion object {
        const val WEB_PLAYER = "https://music.apple.com/"
        val SCRIPT = Regex("<script[^>]*\\ssrc=\"([^\"]+\\.js)\"")
        /** A JWT's header always begins `{"alg"`, i.e. `eyJhbGci` in base64url. */
        val JWT = Regex("eyJhbGci[A-Za-z0-9_-]*\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
    }
}
