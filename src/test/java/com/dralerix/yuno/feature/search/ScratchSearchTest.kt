package com.dralerix.yuno.feature.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dralerix.yuno.testing.AppTest
import org.junit.Test

class ScratchSearchTest : AppTest() {
    private fun open() {
        logIn(); launch()
        waitForText("主页")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitForText("搜索歌曲、专辑或歌手")
    }
    @Test fun a1() { open() }
    @Test fun a2() { open() }
    @Test fun a3() { open(); compose.onNode(hasSetTextAction()).performTextInput("aurora"); waitForText("Glass Horizon") }
    @Test fun a4() { open() }
}
