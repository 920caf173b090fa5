package com.dralerix.yuno.core.network

import com.dralerix.yuno.core.model.HomeSection
import com.dralerix.yuno.core.model.LyricsSource
import com.dralerix.yuno.core.network.auth.DevTokenProvider
import com.dralerix.yuno.testing.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's clients, as AppGraph builds them, against the stand-in server. */
class NetworkClientsTest : AppTest() {

    private fun requests(prefix: String) = server.received.count { it.startsWith(prefix) }

    @Test fun searchAndAlbumDetail() = runBlocking {
        val found = graph.catalogRepository.search("aurora")
        assertEquals(listOf("200001", "200002", "200003", "200011", "200012"), found.tracks.map { it.id })
        assertEquals(listOf("Northern Lights", "Paper Moons"), found.albums.map { it.title })
        assertEquals("Aurora Lane", found.artists.single().name)
        assertTrue(found.tracks[0].artworkUrl.endsWith("/art/200001/632x632bb.jpg"))
        assertTrue(graph.catalogRepository.search("glass zzz").isEmpty)

        val detail = graph.catalogRepository.albumDetail("100001")!!
        assertEquals("Northern Lights" to 3, detail.album.title to detail.album.trackCount)
        assertEquals(listOf("Glass Horizon", "Slow Satellite", "Winter Radio"), detail.tracks.map { it.title })
        assertEquals(201_000L, detail.tracks[0].durationMs)
        // An unknown album answers 404, which reaches the caller as a failure.
        assertTrue(runCatching { graph.catalogRepository.albumDetail("999999") }.isFailure)
    }

    @Test fun librarySongsFollowNextPastTheFirstHundred() = runBlocking {
        logIn()
        val songs = graph.libraryRepository.librarySongs()
        assertEquals(127, songs.size)
        // Library entries carry their catalog ids; library-only songs keep their library ids.
        assertEquals("200001" to "Glass Horizon", songs[0].id to songs[0].title)
        assertEquals("i.extra120", songs.last().id)
        assertEquals(2, requests("GET /api.music.apple.com/v1/me/library/songs"))
        assertTrue(server.received.any { it.contains("library/songs?") && it.contains("offset=100") })
    }

    @Test fun homeFindsRecommendationsInsideModules() = runBlocking {
        logIn()
        val sections = graph.catalogRepository.homeSections()
        val shelves = sections.associate { it.title to it }
        assertEquals(listOf("继续播放", "为你推荐", "为你精选的歌单", "热门专辑"), sections.map { it.title })
        // 100003 sits in both modules: it is shown once.
        assertEquals(listOf("100003", "100005"), (shelves["为你推荐"] as HomeSection.AlbumsShelf).albums.map { it.id })
        assertEquals(
            listOf("Late Night Chill" to "Apple Music Chill", "Deep Focus" to "Apple Music"),
            (shelves["为你精选的歌单"] as HomeSection.PlaylistsShelf).playlists.map { it.name to it.curator },
        )
    }

    @Test fun addAlbumToLibrary() = runBlocking {
        // Without a user token the /v1/me call is refused.
        assertFalse(graph.libraryRepository.addAlbumToAppleLibrary("100005"))
        logIn()
        assertFalse(graph.libraryRepository.addAlbumToAppleLibrary("999999"))
        assertTrue(graph.libraryRepository.addAlbumToAppleLibrary("100005"))
        assertEquals(listOf("100001", "100002", "100004", "100005"), graph.libraryRepository.libraryAlbums().map { it.id })
        assertEquals("100005", graph.libraryRepository.recentlyAddedAlbums().first().id)
    }

    @Test fun developerTokenIsKeptAndCleared() = runBlocking {
        val page = "GET /music.apple.com/"
        val token = graph.devTokenProvider.developerToken()
        assertEquals(server.developerToken, token)
        assertEquals(token, graph.authStore.credentials.first().developerToken)
        val fetches = requests(page)
        // Reused: by the same provider, after a login, and by a new provider reading the stored credentials.
        logIn()
        assertEquals(token, graph.devTokenProvider.developerToken())
        assertEquals(token, DevTokenProvider(graph.authStore).developerToken())
        assertEquals(token, graph.authStore.credentials.first().developerToken)
        assertEquals(fetches, requests(page))
        // Logout clears it; the next call takes it from the page again.
        graph.authStore.clear()
        assertEquals("", graph.authStore.credentials.first().developerToken)
        assertEquals(token, graph.devTokenProvider.developerToken())
        assertTrue(requests(page) > fetches)
    }

    @Test fun missingDeveloperToken() = runBlocking {
        graph.authPrimed.first { it }
        graph.devTokenProvider.developerToken()
        graph.authStore.clear()
        server.failing = true
        assertNull(graph.devTokenProvider.developerToken())
        // Without a token, lyrics are not even asked for.
        assertNull(graph.appleLyricsApi.fetchTtml("200001"))
        assertEquals(0, requests("GET /amp-api.music.apple.com/"))
        // A failure is not remembered: the token comes once the page is back.
        server.failing = false
        assertEquals(server.developerToken, graph.devTokenProvider.developerToken())
    }

    @Test fun lyricsFromLrcLibAndNetEase() = runBlocking {
        val harbor = graph.catalogRepository.albumDetail("100002")!!.tracks
        val exact = graph.lyricsRepository.getLyrics(harbor[0])!!
        assertEquals(LyricsSource.LRCLIB_LRC to "Lanterns on the water", exact.source to exact.lines[0].plainText)
        assertEquals(0, requests("GET /lrclib.net/api/search"))
        // Tidewater: LRCLIB's record is 7 s shorter, so the exact lookup fails and its search finds it.
        val fallback = graph.lyricsRepository.getLyrics(harbor[1])!!
        assertEquals(LyricsSource.LRCLIB_LRC to "Tidewater rising slow", fallback.source to fallback.lines[0].plainText)
        assertEquals(1, requests("GET /lrclib.net/api/search"))
        // Winter Radio: Apple's TTML has an all-zero timeline, so LRCLIB's lines win.
        val winter = graph.lyricsRepository.getLyrics(graph.catalogRepository.albumDetail("100001")!!.tracks[2])!!
        assertEquals(LyricsSource.LRCLIB_LRC, winter.source)
        // Static Bloom: NetEase's best-scoring candidate (title, artist and length) is 1902, not the live take or the cover.
        val bloomTrack = graph.catalogRepository.albumDetail("100003")!!.tracks[0]
        val bloom = graph.lyricsRepository.getLyrics(bloomTrack)!!
        assertEquals(LyricsSource.NETEASE to "Static bloom on the wire", bloom.source to bloom.lines[0].plainText)
        assertTrue(server.received.any { it.startsWith("GET /music.163.com/api/song/lyric?id=1902&") })
        // NetEase answers ids as numbers. A title that none of the artist's songs has finds no lyrics there.
        assertNull(graph.lyricsRepository.getLyrics(bloomTrack.copy(id = "200099", title = "Northern Song")))
    }
}
