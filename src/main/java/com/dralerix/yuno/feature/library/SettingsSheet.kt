/*
 * Shows a modal bottom sheet of settings: the account name and subscription line, radio lists for
 * audio quality, lyrics source and lyric font, a Dolby Atmos switch, an export-log button and a
 * logout button. Each choice goes to its settings object first and then to a local remembered
 * copy, and the rows read that copy to show what is selected. The logout dialog sits outside the
 * sheet and is driven by the confirmLogout flag; confirming calls onLogout before onDismiss.
 * SectionTitle, ChoiceRow and the two label functions only lay out and name these rows.
 */
package com.dralerix.yuno.feature.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralerix.yuno.core.network.AudioQuality
import com.dralerix.yuno.core.network.LyricsSourcePref
import com.dralerix.yuno.core.network.Quality
import com.dralerix.yuno.core.ui.component.LyricFont
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary

/**
 * 设置面板：账号与订阅、音质、杜比全景声、歌词来源、歌词字体、导出日志、退出登录。
 *
 * The settings objects hold plain volatile values, not Compose state, so the sheet keeps its own
 * copies for display and writes every choice through the object's setter, which persists it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    state: LibraryUiState,
    onDismiss: () -> Unit,
    onExportLog: () -> Unit,
    onLogout: () -> Unit,
) {
    // Read only once, when the sheet first enters composition; a change made to AudioQuality from
    // elsewhere while the sheet is open does not show here.
    var quality by remember { mutableStateOf(AudioQuality.quality) }
    var atmos by remember { mutableStateOf(AudioQuality.dolbyAtmosEnabled) }
    var lyricsMode by remember { mutableStateOf(LyricsSourcePref.mode) }
    var fontPreset by remember { mutableStateOf(LyricFont.preset) }
    // Starts false each time the sheet enters composition, so the dialog never opens by itself.
    var confirmLogout by remember { mutableStateOf(false) }

    // skipPartiallyExpanded = true makes the sheet open fully expanded instead of stopping at a
    // half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The settings can be taller than the sheet, so the column scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
        ) {
            // A name that is empty or only whitespace falls back to the literal "Apple Music".
            Text(
                state.accountName.ifBlank { "Apple Music" },
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                when {
                    // Checked first, so an inactive subscription reads as unsubscribed even when a
                    // non-blank tier is present.
                    !state.subscription.active -> "未订阅 Apple Music"
                    // An active subscription with a blank tier drops the " · tier" suffix.
                    state.subscription.tier.isBlank() -> "Apple Music 订阅有效"
                    else -> "Apple Music 订阅有效 · ${state.subscription.tier}"
                },
                color = YunoTextSecondary,
            )

            SectionTitle("音质")
            // One row per Quality entry in declaration order. The setter runs before the local
            // copy is updated, so if setQuality throws, the row keeps showing the old selection.
            Quality.entries.forEach { q ->
                ChoiceRow(q.label, q.spec, selected = q == quality) {
                    AudioQuality.setQuality(q)
                    quality = q
                }
            }
            // The whole row carries the toggle, and the Switch has onCheckedChange = null, so it
            // only displays the state and does not add a second click target.
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(atmos, role = Role.Switch) {
                        // `it` is the new checked value that toggleable passes in, which is the
                        // opposite of the current atmos value.
                        AudioQuality.setDolbyAtmos(it)
                        atmos = it
                    }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("杜比全景声", color = Color.White, modifier = Modifier.weight(1f))
                Switch(checked = atmos, onCheckedChange = null)
            }

            SectionTitle("歌词来源")
            // Same pattern as the quality list: the setter first, then the local copy that decides
            // the selected row.
            LyricsSourcePref.Mode.entries.forEach { m ->
                ChoiceRow(lyricsModeLabel(m), null, selected = m == lyricsMode) {
                    LyricsSourcePref.setMode(m)
                    lyricsMode = m
                }
            }

            SectionTitle("歌词字体")
            // Same pattern again for the font preset. The labels come from fontPresetLabel.
            LyricFont.Preset.entries.forEach { p ->
                ChoiceRow(fontPresetLabel(p), null, selected = p == fontPreset) {
                    LyricFont.setPreset(p)
                    fontPreset = p
                }
            }

            Spacer(Modifier.height(12.dp))
            // Only calls onExportLog. The sheet stays open.
            TextButton(onClick = onExportLog, content = ComposableSingletonsLibraryScreen.exportLogsButtonContent)
            // Does not log out. It only raises the flag that shows the confirmation dialog below.
            TextButton(onClick = { confirmLogout = true }, content = ComposableSingletonsLibraryScreen.logoutButtonContent)
            Spacer(Modifier.height(24.dp))
        }
    }

    // Cancelling or dismissing the dialog only clears the flag and leaves the sheet open.
    // Confirming clears the flag, calls onLogout and then asks for the sheet to close.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = ComposableSingletonsSettingsSheet.logoutDialogTitle,
            text = ComposableSingletonsSettingsSheet.logoutDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        onLogout()
                        onDismiss()
                    },
                    content = ComposableSingletonsSettingsSheet.logoutConfirmButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmLogout = false },
                    content = ComposableSingletonsSettingsSheet.cancelButtonContent,
                )
            },
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    // The 16dp top padding is what separates one section from the one before it.
    Text(
        text,
        color = YunoTextSecondary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

/** One radio choice; the whole row is the touch target. */
@Composable
private fun ChoiceRow(title: String, detail: String?, selected: Boolean, onClick: () -> Unit) {
    // The RadioButton gets onClick = null, so clicks go only to the row's selectable and each
    // choice has a single click handler.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(title, color = Color.White, modifier = Modifier.padding(start = 8.dp).weight(1f))
        // Only the quality rows pass a detail (q.spec). The lyrics and font rows pass null and
        // show no right-hand text.
        if (detail != null) Text(detail, color = YunoTextSecondary, fontSize = 13.sp)
    }
}

/**
 * Used as an expression with no else branch, so adding a Mode value makes this fail to compile
 * until it gets a label.
 */
private fun lyricsModeLabel(mode: LyricsSourcePref.Mode): String = when (mode) {
    LyricsSourcePref.Mode.AUTO -> "自动（Apple → LRCLIB → 网易云）"
    LyricsSourcePref.Mode.APPLE_ONLY -> "仅 Apple Music"
    LyricsSourcePref.Mode.LRCLIB_ONLY -> "仅 LRCLIB"
    LyricsSourcePref.Mode.NETEASE_ONLY -> "仅网易云音乐"
}

/**
 * Exhaustive like lyricsModeLabel: a new Preset value needs a label here before the code compiles.
 */
private fun fontPresetLabel(preset: LyricFont.Preset): String = when (preset) {
    LyricFont.Preset.SYSTEM -> "系统默认"
    LyricFont.Preset.SF_PRO -> "SF Pro"
    LyricFont.Preset.PING_FANG -> "苹方"
}
