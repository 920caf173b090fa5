/*
 * Shares the log file that YunoLog.fileForShare returns through the system chooser as a plain-text
 * attachment; when that call returns null it shows a short toast and stops.
 */
package com.dralerix.yuno.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.dralerix.yuno.core.network.YunoLog

/** 把 Yuno 日志文件通过系统分享面板导出。 */
fun shareYunoLog(context: Context) {
    val file = YunoLog.fileForShare()
    if (file == null) {
        Toast.makeText(context, "日志还没准备好", Toast.LENGTH_SHORT).show()
        return
    }
    val uri = FileProvider.getUriForFile(
        context,
        "com.dralerix.yuno.fileprovider",
        file,
    )
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "Yuno 运行日志")
        // Without this read grant, the receiving app cannot open the FileProvider content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "导出 Yuno 日志"))
}
