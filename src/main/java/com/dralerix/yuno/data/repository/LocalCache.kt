package com.dralerix.yuno.data.repository

import java.io.File

/**
 * Small on-device JSON cache for catalog content: one `<key>.json` file per key under
 * a `catalog` directory. Best-effort: every operation is wrapped and no-ops on
 * I/O failure, and [read] returns null when nothing could be read.
 */
class LocalCache(cacheDir: File) {
    /**
     * Created once at construction; if mkdirs fails, later reads return null and writes do
     * nothing.
     */
    private val dir = File(cacheDir, "catalog").apply { mkdirs() }

    /**
     * The key goes straight into the file name, so a key containing a path separator points
     * outside a flat file.
     */
    fun read(key: String): String? = runCatching {
        File(dir, "$key.json").takeIf { it.exists() }?.readText()
    }.getOrNull()

    /**
     * Overwrites any existing entry for the key whole; a failed write leaves nothing thrown.
     */
    fun write(key: String, content: String) {
        runCatching { File(dir, "$key.json").writeText(content) }
    }
}
