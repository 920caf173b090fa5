package com.dralerix.yuno

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import com.dralerix.yuno.testing.AppTest
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The app starts from its manifest to the login screen, or to the home tab when a token is stored. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    /** Also the README's start command: prints the texts on the screen and writes target/start.png. */
    @Test fun startsToLoginWhenNoTokenIsStored() {
        launch()
        waitForText("粘贴媒体令牌")
        compose.waitForIdle()
        val root = compose.onRoot(useUnmergedTree = true)
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap(::texts)
        println("Screen texts: " + texts(root.fetchSemanticsNode()))
        File("target/start.png").outputStream().use {
            root.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test fun startsToHomeWhenATokenIsStored() {
        logIn()
        launch()
        waitForText("主页")
        waitForText("继续播放")
    }
}
