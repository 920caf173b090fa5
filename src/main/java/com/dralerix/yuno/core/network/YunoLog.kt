package com.dralerix.yuno.core.network

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lightweight in-memory + on-disk diagnostic log.
 *
 * - In-memory ring buffer keeps the last 400 lines.
 * - Appends every line to the log file given to [init], if any.
 */
object YunoLog {
    private const val MAX_BUFFER_LINES = 400

    @Volatile private var logFile: File? = null
    private val buffer = ArrayDeque<String>()
    private val lock = Any()
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(file: File?) {
        synchronized(lock) {
            logFile = file
            try {
                file?.parentFile?.mkdirs()
            } catch (_: Throwable) {}
            // Calling appendLineInternal while holding lock is fine because synchronized is
            // reentrant. The marker begins each session in the new file.
            appendLineInternal("---- Yuno session start ----")
        }
    }

    fun d(tag: String, msg: String) = appendLineInternal("D [$tag] $msg")
    fun e(tag: String, msg: String) = appendLineInternal("E [$tag] $msg")

    private fun appendLineInternal(line: String) {
        synchronized(lock) {
            // SimpleDateFormat isn't thread-safe, so the time is formatted under the lock too.
            val ts = fmt.format(Date())
            val full = "$ts $line"
            buffer.addLast(full)
            // The oldest lines are dropped, so the buffer holds at most 400 lines; the file keeps
            // every line.
            while (buffer.size > MAX_BUFFER_LINES) buffer.removeFirst()
            try {
                // Without a file from init, lines stay in memory only.
                logFile?.appendText("$full\n")
            } catch (_: Throwable) { /* never crash from logging */ }
        }
    }

    fun snapshot(): String = synchronized(lock) { buffer.joinToString("\n") }

    /** Appends a snapshot of the in-memory buffer to the log file and returns
     *  the file, or null if there is no log file or it doesn't exist. */
    fun fileForShare(): File? {
        val f = logFile ?: return null
        try {
            f.parentFile?.mkdirs()
            f.appendText("\n===== snapshot =====\n" + snapshot() + "\n")
        } catch (_: Throwable) {}
        // Returns null if the file still doesn't exist, e.g. because the write above failed.
        return f.takeIf { it.exists() }
    }
}
