/*
 * Builds the app's reusable media items in Jetpack Compose: album and track cards for grids, and
 * track and artist rows for lists. Artwork in the cards and track rows goes through ArtworkImage,
 * which loads the URL with Coil's AsyncImage, clips it and paints a shared placeholder gradient
 * behind it. ArtistRow instead calls AsyncImage directly with a circle clip. Only TrackRow holds
 * state: a menu-visibility flag that, when either queue callback is supplied, swaps its plain
 * click for a tap/long-press gesture that opens a dropdown. Callers own all data and click
 * handling, and these functions only lay out content and forward events.
 */
package com.dralerix.yuno.core.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Artist
import com.dralerix.yuno.core.model.Track
import com.dralerix.yuno.core.ui.theme.YunoAccent
import com.dralerix.yuno.core.ui.theme.YunoTextSecondary

/** Gradient drawn behind artwork, visible while it loads or when it is missing. */
private val ArtworkPlaceholder =
    Brush.linearGradient(listOf(Color(0xFF2A2438), Color(0xFF17151F)))

/**
 * Artwork tile clipped to [shape], with an optional subtle highlight border.
 */
@Composable
fun ArtworkImage(
    url: String?,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(24.dp),
    borderHighlight: Boolean = true,
) {
    // Modifier order matters here. The clip comes first, so both the border and the placeholder
    // background stay inside the rounded shape. The background sits under the image content and
    // shows through until an image is drawn.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier
            .clip(shape)
            .let {
                // The highlight is a 1 dp vertical gradient from stronger to fainter white, so the
                // top edge reads brighter than the bottom. When borderHighlight is false, the
                // modifier passes through unchanged.
                if (borderHighlight) it.border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.White.copy(alpha = 0.05f)),
                    ),
                    shape,
                ) else it
            }
            .background(ArtworkPlaceholder),
    )
}

/**
 * Grid card for an album: a square cover of coverSize above a one-line title and a one-line
 * subtitle, both ellipsized when too long.
 */
@Composable
fun AlbumCard(
    album: Album,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    coverSize: Dp = 156.dp,
    subtitleOverride: String? = null,
) {
    // The clickable is on the whole Column, so tapping the cover or either text line runs onClick.
    Column(
        modifier = modifier.clickable(onClick = onClick),
    ) {
        // The shadow uses clip = false and the same 24 dp radius as ArtworkImage's default shape.
        // The shadow therefore follows the clipped cover's outline while spreading outside it.
        ArtworkImage(
            url = album.artworkUrl,
            modifier = Modifier
                .size(coverSize)
                .shadow(
                    elevation = 14.dp,
                    shape = RoundedCornerShape(24.dp),
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.45f),
                    spotColor = Color.Black.copy(alpha = 0.5f),
                ),
        )
        Spacer(Modifier.height(9.dp))
        Text(
            text = album.title,
            color = Color.White,
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        // subtitleOverride replaces the artist name whenever it is non-null. An empty string still
        // replaces it, because only null falls back to album.artist.
        Text(
            text = subtitleOverride ?: album.artist,
            color = YunoTextSecondary,
            fontSize = MaterialTheme.typography.bodySmall.fontSize,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Square track card with artwork, title and artist. */
@Composable
fun TrackCard(
    track: Track,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    coverSize: Dp = 132.dp,
) {
    Column(
        modifier = modifier.clickable(onClick = onClick),
    ) {
        // The same 22 dp shape goes to both the shadow and ArtworkImage. If only one of them
        // changed, the shadow corners would no longer match the clipped artwork.
        ArtworkImage(
            url = track.artworkUrl,
            modifier = Modifier
                .size(coverSize)
                .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(22.dp),
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.4f),
                    spotColor = Color.Black.copy(alpha = 0.45f),
                ),
            shape = RoundedCornerShape(22.dp),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = track.title,
            color = Color.White,
            fontSize = MaterialTheme.typography.titleSmall.fontSize,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Unlike AlbumCard, there is no spacer between title and artist, so the two lines sit
        // directly together.
        Text(
            text = track.artist,
            color = YunoTextSecondary,
            fontSize = MaterialTheme.typography.bodySmall.fontSize,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * List row for a track: an optional index number, an optional thumbnail, and title and artist
 * filling the remaining width, followed by optional trailing text and a caller slot. When playing
 * is true, the index and title use the accent colour. A context menu is added when onAddToQueue or
 * onPlayNext is set.
 */
@Composable
fun TrackRow(
    track: Track,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIndex: Int? = null,
    leadingArtwork: Boolean = true,
    trailingText: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    playing: Boolean = false,
    onAddToQueue: ((Track) -> Unit)? = null,
    onPlayNext: ((Track) -> Unit)? = null,
) {
    // remember keeps the menu's open state across recompositions. Because the state is local, each
    // row tracks its own menu independently.
    var menuVisible by remember { mutableStateOf(false) }
    // The gesture block below outlives recompositions, so it reads the latest onClick from here.
    val currentOnClick by rememberUpdatedState(onClick)
    // This flag decides both which input handling the row uses and whether the DropdownMenu is
    // composed at all.
    val hasMenu = onAddToQueue != null || onPlayNext != null

    // The Box wraps the row so that the DropdownMenu below is positioned relative to the row
    // rather than to some outer layout.
    Box(contentAlignment = Alignment.TopStart) {
        // The caller's modifier applies to the Row, not the Box. The clip precedes the input
        // modifier, and the padding follows it, so the whole padded, rounded area responds to
        // touches.
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .then(
                    if (hasMenu) {
                        // Long press opens the context menu; a tap still plays.
                        Modifier.pointerInput(track) {
                            // pointerInput is keyed on track, so the gesture coroutine restarts
                            // only when the row shows a different track. onClick changes are
                            // picked up through currentOnClick without a restart, and long press
                            // just flips the menu state. detectTapGestures draws no click
                            // indication.
                            detectTapGestures(
                                onTap = { currentOnClick() },
                                onLongPress = { menuVisible = true },
                            )
                        }
                    } else {
                        // Without menu callbacks, a plain clickable is used, which also provides
                        // the standard click indication.
                        Modifier.clickable(onClick = onClick)
                    },
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The index sits in a fixed 28 dp box, so titles line up across rows whose numbers
            // differ in width, such as 9 and 10.
            if (leadingIndex != null) {
                Box(modifier = Modifier.width(28.dp), contentAlignment = Alignment.Center) {
                    Text(
                        text = leadingIndex.toString(),
                        color = if (playing) YunoAccent else YunoTextSecondary,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize,
                    )
                }
                Spacer(Modifier.width(6.dp))
            }
            if (leadingArtwork) {
                ArtworkImage(
                    url = track.artworkUrl,
                    modifier = Modifier.size(46.dp),
                    shape = RoundedCornerShape(10.dp),
                    borderHighlight = false,
                )
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the text column whatever width remains after the leading and
            // trailing parts. Long titles then ellipsize instead of pushing trailing content out
            // of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = track.title,
                    color = if (playing) YunoAccent else Color.White,
                    fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = track.artist,
                    color = YunoTextSecondary,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The spacer is added only together with the text, so rows without trailingText get no
            // extra gap.
            if (trailingText != null) {
                Spacer(Modifier.width(10.dp))
                Text(
                    text = trailingText,
                    color = YunoTextSecondary,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize,
                )
            }
            // The trailing slot renders last, after trailingText when both are given.
            trailing?.invoke()
        }

        if (hasMenu) {
            // Dismissing the menu, for example by tapping outside it, clears menuVisible so the
            // menu collapses.
            DropdownMenu(
                expanded = menuVisible,
                onDismissRequest = { menuVisible = false },
                containerColor = Color(0xFF1E1E28),
            ) {
                // Each item appears only when its callback is non-null, so a row with only
                // onPlayNext shows a one-item menu. Both items close the menu before passing this
                // row's track to their callback.
                if (onAddToQueue != null) {
                    DropdownMenuItem(
                        text = { Text("添加到播放队列", color = Color.White) },
                        onClick = {
                            menuVisible = false
                            onAddToQueue(track)
                        },
                    )
                }
                if (onPlayNext != null) {
                    DropdownMenuItem(
                        text = { Text("下一首播放", color = Color.White) },
                        onClick = {
                            menuVisible = false
                            onPlayNext(track)
                        },
                    )
                }
            }
        }
    }
}

/**
 * List row for an artist: a circular picture, the name in one ellipsized line, and a genre line
 * below it. The whole padded row is clickable.
 */
@Composable
fun ArtistRow(
    artist: Artist,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The picture is clipped to a circle without the highlight border, with the shared
        // placeholder gradient drawn behind it.
        AsyncImage(
            model = artist.artworkUrl,
            contentDescription = null,
            modifier = Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(ArtworkPlaceholder),
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = artist.name,
                color = Color.White,
                fontSize = MaterialTheme.typography.bodyLarge.fontSize,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // ifBlank substitutes a fixed label when genre is empty or only whitespace, so this
            // line is never blank. It has no maxLines, so a long genre can wrap.
            Text(
                text = artist.genre.ifBlank { "歌手" },
                color = YunoTextSecondary,
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
            )
        }
    }
}
