/*
 * Signs the user in either through a full-screen WebView on the Apple Music site or by pasting a
 * media user token into a dialog. Both paths build AppleCredentials and pass them to one login
 * callback, which calls AppGraph.onLoggedIn in a coroutine. The WebView's client reads the site's
 * cookies after each page load and calls the callback at most once, the first time CookieHarvester
 * returns credentials.
 */
package com.dralerix.yuno.ui

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dralerix.yuno.core.network.auth.AppleCredentials
import com.dralerix.yuno.core.network.auth.CookieHarvester
import com.dralerix.yuno.core.ui.theme.YunoAccent
import com.dralerix.yuno.core.ui.theme.YunoInk
import com.dralerix.yuno.di.AppGraph
import kotlinx.coroutines.launch

/** Apple Music 网页登录地址，也是读取 Cookie 的地址。 */
internal const val LOGIN_URL = "https://music.apple.com"

/**
 * 登录页：全屏 WebView 走 Apple 网页登录，底部按钮打开手动粘贴令牌的对话框。
 * 两条路径都以 [AppGraph.onLoggedIn] 结束；凭证落盘后由 Activity 切到主界面。
 */
@Composable
fun LoginScreen(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    var pasting by remember { mutableStateOf(false) }
    // Launched in the composition's scope, so the call is cancelled if LoginScreen leaves
    // composition before onLoggedIn finishes; the WebView client and the dialog share this one
    // lambda.
    val login: (AppleCredentials) -> Unit = { scope.launch { graph.onLoggedIn(it) } }

    Box(Modifier.fillMaxSize().background(YunoInk)) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The Apple sign-in page is a script app that keeps its session in web storage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Cookies must be accepted for the sign-in session to reach the shared
                    // CookieManager, which is where LoginWebClient reads them back.
                    CookieManager.getInstance().setAcceptCookie(true)
                    // The client is set before loadUrl, so the first page load already triggers
                    // onPageFinished.
                    webViewClient = LoginWebClient(login)
                    loadUrl(LOGIN_URL)
                }
            },
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
        )
        // Drawn after the WebView in the Box, so it sits on top of the page at the bottom centre.
        TextButton(
            onClick = { pasting = true },
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 12.dp),
        ) {
            Text("粘贴媒体令牌", color = YunoAccent)
        }
    }

    // The dialog exists only while pasting is true; onDismiss is the only path here that sets it
    // back to false.
    if (pasting) PasteTokenDialog(onDismiss = { pasting = false }, onSave = login)
}

/**
 * After each page load the music.apple.com cookies are read; once they hold a media-user-token the
 * user has signed in, and the credentials are handed over only once.
 */
internal class LoginWebClient(private val onCredentials: (AppleCredentials) -> Unit) : WebViewClient() {
    private var delivered = false

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (delivered) return
        // A null from harvest returns before delivered is set, so a later page load tries again.
        val credentials = CookieHarvester.harvest(CookieManager.getInstance().getCookie(LOGIN_URL)) ?: return
        delivered = true
        onCredentials(credentials)
    }
}

@Composable
private fun PasteTokenDialog(onDismiss: () -> Unit, onSave: (AppleCredentials) -> Unit) {
    // Both fields are remembered inside the dialog, so they start empty each time the dialog
    // reopens.
    var token by remember { mutableStateOf("") }
    var storefront by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = LoginScreenComposables.tokenTitle,
        text = {
            Column {
                OutlinedTextField(token, { token = it }, label = LoginScreenComposables.tokenHint, singleLine = true)
                OutlinedTextField(storefront, { storefront = it }, label = LoginScreenComposables.storefrontHint, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // A blank token is no login: nothing is saved and the dialog stays open.
                    if (token.isNotBlank()) {
                        // Example: token " abc " and storefront " JP " become "abc" and "jp"; a
                        // blank storefront falls back to "us".
                        onSave(
                            AppleCredentials(
                                mediaUserToken = token.trim(),
                                storefront = storefront.trim().lowercase().ifBlank { "us" },
                            ),
                        )
                    }
                },
                content = LoginScreenComposables.saveLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = LoginScreenComposables.cancelLabel) },
    )
}
