/*
 * Builds the app's root navigation: an outer NavHost holds the tabbed main shell and two detail
 * routes, and a full-screen player sheet is drawn above all of them from state kept at this level.
 * The sheet's position comes from one Animatable, where 1 means collapsed and 0 means expanded,
 * plus a separate visibility flag. Both are driven by openPlayer, closePlayer and the mini-bar
 * drag callbacks, which the main shell and the detail overlay bar share. MainShell runs its own
 * inner NavHost for the tabs and sinks its bottom bar as the sheet rises. DetailHost plays an exit
 * animation before each detail route is popped.
 */
package com.dralerix.yuno.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dralerix.yuno.core.model.Album
import com.dralerix.yuno.core.model.Playlist
import com.dralerix.yuno.core.playback.PlaybackStateHub
import com.dralerix.yuno.core.ui.component.BottomTab
import com.dralerix.yuno.core.ui.component.LiquidGlassBottomBar
import com.dralerix.yuno.core.ui.theme.YunoInk
import com.dralerix.yuno.di.AppGraph
import com.dralerix.yuno.feature.detail.AlbumDetailScreen
import com.dralerix.yuno.feature.detail.AlbumDetailViewModel
import com.dralerix.yuno.feature.detail.PlaylistDetailScreen
import com.dralerix.yuno.feature.detail.PlaylistDetailViewModel
import com.dralerix.yuno.feature.home.HomeScreen
import com.dralerix.yuno.feature.home.HomeViewModel
import com.dralerix.yuno.feature.library.LibraryScreen
import com.dralerix.yuno.feature.library.LibraryViewModel
import com.dralerix.yuno.feature.player.FullPlayerScreen
import com.dralerix.yuno.feature.player.MiniPlayer
import com.dralerix.yuno.feature.player.PlayerViewModel
import com.dralerix.yuno.feature.search.SearchScreen
import com.dralerix.yuno.feature.search.SearchViewModel
import com.dralerix.yuno.ui.shareYunoLog
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 顶层导航。主容器 ("main") 内部也是一个子 NavHost，承载首页/媒体库/搜索。
 *
 * 播放详情不是路由目的地——它是作为一层从底部升起的全屏 sheet 叠在主界面之上：
 * 由 MiniPlayer 的点击/上滑、或启动时自动打开触发。详情页（专辑/歌单）仍是
 * 普通路由，从右侧入场。详情页与详情层 Mini 条共享根层 HazeState。
 */
@Composable
fun AppNavHost(graph: AppGraph, autoOpenPlayer: Boolean = false) {
    // This controller only holds "main" and the two detail routes. Tab routes live in MainShell's
    // own controller, so isDetail never sees them.
    val navController = rememberNavController()
    val playerViewModel: PlayerViewModel =
        viewModel(factory = graph.viewModelFactory)

    val backStack by navController.currentBackStackEntryAsState()
    // The route is the pattern with its placeholder, such as "album/{albumId}", not the filled-in
    // id. That is why the checks below compare against the placeholder strings.
    val currentRoute = backStack?.destination?.route
    // 处于专辑/歌单详情路由时，主容器隐藏自己的 Mini 条，改由根层在详情页上方显示。
    val isDetail = currentRoute == "album/{albumId}" ||
        currentRoute == "playlist/{playlistId}"
    // 根层共享的 HazeState，供详情页与详情层 Mini 条使用。
    val sharedHaze = rememberHazeState()

    // 当前是否有在播——决定要不要渲染底部浮层 Mini 播放条。只在状态值变化时才重组。
    val hasTrack by remember {
        // remember keeps one flow instance across recompositions, so collection is not restarted
        // on every recomposition. The value reads false until the first emission.
        PlaybackStateHub.state
            .map { it.currentTrack != null }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(false)

    // 播放详情 sheet：进度 1 = 收起（屏幕下方），0 = 完全展开；可见与否独立记录，
    // 收起动画走完后才卸载。
    val sheetProgress = remember { Animatable(1f) }
    // Kept apart from the progress value so the sheet stays composed while it animates back to 1
    // and is removed only afterwards.
    var sheetVisible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Density converts the drag range and the sheet's resting offset from dp to pixels.
    val density = LocalDensity.current
    // Mini 条拖拽 260dp 对应进度从 1 走到 0。
    val sheetHeightPx = with(density) { 260.dp.toPx() }

    // The flag is set first so the sheet is composed before progress leaves 1. A dampingRatio of
    // 0.92 gives almost no overshoot past 0.
    fun openPlayer() {
        if (!sheetVisible) sheetVisible = true
        scope.launch { sheetProgress.animateTo(0f, spring(dampingRatio = 0.92f, stiffness = 1500f)) }
    }
    fun closePlayer() {
        scope.launch {
            // A new animateTo or snapTo on the same Animatable cancels this one. When that
            // happens, the line that hides the sheet is skipped and the sheet stays composed.
            sheetProgress.animateTo(1f, tween(300, easing = FastOutLinearInEasing))
            sheetVisible = false
        }
    }

    LaunchedEffect(Unit) {
        // This runs only once, at first composition. It reads the hub itself: hasTrack starts
        // at false until its collection first emits, which may come after this check.
        if (autoOpenPlayer && PlaybackStateHub.current.currentTrack != null) {
            // The 200 ms wait runs before the sheet opens. The check above is made once, with no
            // retry if no track exists yet.
            delay(200)
            openPlayer()
        }
    }

    // Mini 条拖拽：上滑提前打开播放器（进度跟手），下滑收起；松手按位移/速度结算。
    val onMiniDrag: (Float) -> Unit = { totalY ->
        val p = (1f + totalY / sheetHeightPx).coerceIn(0f, 1f)
        if (p < 1f && !sheetVisible) sheetVisible = true
        scope.launch {
            // totalY is negative for an upward drag. For example, with sheetHeightPx of 520, a
            // drag of -130 gives p = 1 - 0.25 = 0.75. Any downward total clamps to 1, and p drops
            // to 0 at -520. snapTo also cancels a running open or close animation.
            sheetProgress.snapTo(p)
        }
    }
    // An upward fling faster than 350 always opens the sheet. Otherwise the position decides:
    // releasing at 0.6 collapses it and releasing at 0.4 opens it. The collapse branch repeats
    // closePlayer, so it also only hides the sheet if its animation is not interrupted.
    val onMiniDragEnd: (Float) -> Unit = { velocityY ->
        when {
            velocityY < -350f -> openPlayer()
            sheetProgress.value >= 0.5f -> scope.launch {
                sheetProgress.animateTo(1f, tween(300, easing = FastOutLinearInEasing))
                sheetVisible = false
            }
            else -> openPlayer()
        }
    }

    // The children stack in order: the NavHost, then the detail mini bar, then the sheet. This
    // keeps the sheet above everything else.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        NavHost(
            navController = navController,
            startDestination = "main",
        ) {
            // Reading sheetProgress.value here recomposes the shell on every animation frame. For
            // example, a visible sheet at progress 0.25 passes a cover of 0.75.
            composable("main") {
                MainShell(
                    graph = graph,
                    playerVm = playerViewModel,
                    onAlbumClick = { navController.navigate("album/${it.id}") },
                    onPlaylistClick = { navController.navigate("playlist/${it.id}") },
                    onOpenPlayer = { openPlayer() },
                    miniPlayerHidden = isDetail,
                    onMiniDrag = onMiniDrag,
                    onMiniDragEnd = onMiniDragEnd,
                    // 播放详情 sheet 升起时底栏随之下沉并淡出；收起时滑回。
                    sheetCover = if (sheetVisible) 1f - sheetProgress.value else 0f,
                )
            }
            composable(
                route = "album/{albumId}",
                arguments = listOf(navArgument("albumId") { type = NavType.StringType }),
            ) {
                // 入场/退场动画由 DetailHost 负责，退场动画结束后再出栈。
                val onSelfClose: () -> Unit = { navController.popBackStack() }
                // Detail screens receive close rather than onSelfClose, so their back action also
                // waits for the exit animation.
                DetailHost(onSelfClose) { close ->
                    val model: AlbumDetailViewModel =
                        viewModel(factory = graph.viewModelFactory)
                    // The root-level sharedHaze is given to the screen and to the overlay
                    // MiniPlayer below. This lets the bar blur the detail content, which is not
                    // under MainShell's haze source.
                    AlbumDetailScreen(
                        vm = model, onBack = close, hazeState = sharedHaze,
                    )
                }
            }
            composable(
                route = "playlist/{playlistId}",
                arguments = listOf(navArgument("playlistId") { type = NavType.StringType }),
            ) {
                val onSelfClose: () -> Unit = { navController.popBackStack() }
                DetailHost(onSelfClose) { close ->
                    val model: PlaylistDetailViewModel =
                        viewModel(factory = graph.viewModelFactory)
                    PlaylistDetailScreen(
                        vm = model, onBack = close, hazeState = sharedHaze,
                    )
                }
            }
        }

        // 详情页专属 Mini 条：有在播时盖在详情内容底部。
        if (isDetail && hasTrack) {
            // Uses the same drag callbacks as the shell's bar, so dragging here drives the same
            // sheet. Insets plus 10dp keep it above the navigation bar.
            MiniPlayer(
                vm = playerViewModel, onExpand = { openPlayer() }, hazeState = sharedHaze,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .windowInsetsPadding(androidx.compose.foundation.layout.WindowInsets.navigationBars)
                    .padding(bottom = 10.dp),
                onDragUpdate = onMiniDrag, onDragEnd = onMiniDragEnd,
            )
        }

        // 播放详情 sheet：随进度 1→0 从底部升起、放大并淡入；收起时反向。
        if (sheetVisible) {
            val p = sheetProgress.value
            val bottomPad = 84.dp
            // At p = 1 the sheet is pushed down by 260dp plus 84dp, with scale 0.86 and alpha
            // 0.45. At p = 0.5 it is pushed half that distance, with scale 0.93 and alpha 0.725.
            // At 0 it sits in place with no offset.
            val sheetOffsetPx = sheetHeightPx + with(density) { bottomPad.toPx() }
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        translationY = sheetOffsetPx * p
                        val scale = 1f - 0.14f * p
                        scaleX = scale
                        scaleY = scale
                        // Scaling from the bottom-center keeps the sheet's lower edge anchored
                        // while it shrinks.
                        transformOrigin = TransformOrigin(0.5f, 1f)
                        alpha = (1f - p * 0.55f).coerceIn(0f, 1f)
                    },
            ) {
                FullPlayerScreen(
                    viewModel = playerViewModel, onClose = { closePlayer() },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/**
 * 主容器：首页/媒体库/搜索三个标签页，底部是 Mini 条与底栏。
 */
@Composable
private fun MainShell(
    graph: AppGraph,
    playerVm: PlayerViewModel,
    onAlbumClick: (Album) -> Unit,
    onPlaylistClick: (Playlist) -> Unit,
    onOpenPlayer: () -> Unit,
    miniPlayerHidden: Boolean = false,
    onMiniDrag: (Float) -> Unit = {},
    onMiniDragEnd: (Float) -> Unit = {},
    sheetCover: Float = 0f,
) {
    // This HazeState belongs to the shell. The content box below is its source, and the mini bar,
    // bottom bar and the library and search screens read from it.
    val hazeState = rememberHazeState()
    // The inner controller's current route is what the bottom bar uses to pick its selected tab.
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route

    val hasTrack by remember {
        PlaybackStateHub.state
            .map { it.currentTrack != null }
            .distinctUntilChanged()
    }.collectAsStateWithLifecycle(false)

    Scaffold(
        bottomBar = {
            // 播放详情 sheet 覆盖程度越高，底栏下沉越多、越透明。
            Column(
                Modifier.graphicsLayer {
                    // For example, a cover of 0.5 moves the bar down 48dp and sets alpha to 0.2.
                    // From a cover of 0.625 onward the alpha is clamped to 0.
                    translationY = 96.dp.toPx() * sheetCover
                    alpha = (1f - sheetCover * 1.6f).coerceIn(0f, 1f)
                },
            ) {
                // Hidden on detail routes because the root layer draws its own bar there.
                if (hasTrack && !miniPlayerHidden) {
                    MiniPlayer(
                        vm = playerVm, onExpand = onOpenPlayer, hazeState = hazeState,
                        onDragUpdate = onMiniDrag, onDragEnd = onMiniDragEnd,
                    )
                }
                LiquidGlassBottomBar(
                    currentRoute,
                    { tab ->
                        navController.navigate(tab.route) {
                            // Popping to the start tab with saveState, then restoreState, keeps
                            // the tab back stack shallow and restores each tab's saved state.
                            // launchSingleTop stops the current tab from being pushed twice.
                            popUpTo(navController.graph.startDestinationId) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    hazeState,
                )
            }
        },
        containerColor = YunoInk,
    ) { _ ->
        Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
            // A black base layer sits under the tab content inside the haze source.
            Box(Modifier.fillMaxSize().background(Color.Black))
            NavHost(
                navController = navController,
                startDestination = BottomTab.HOME.route,
                modifier = Modifier.fillMaxSize().statusBarsPadding(),
            ) {
                composable(BottomTab.HOME.route) {
                    val model: HomeViewModel = viewModel(factory = graph.viewModelFactory)
                    HomeScreen(model, onAlbumClick)
                }
                composable(BottomTab.LIBRARY.route) {
                    val model: LibraryViewModel = viewModel(factory = graph.viewModelFactory)
                    // The context is captured during composition so the share callback can use it
                    // later, outside composition.
                    val context = LocalContext.current
                    LibraryScreen(
                        model,
                        onAlbumClick,
                        onPlaylistClick,
                        hazeState,
                        { shareYunoLog(context) },
                        { graph.logoutNow() },
                    )
                }
                composable(BottomTab.SEARCH.route) {
                    val model: SearchViewModel = viewModel(factory = graph.viewModelFactory)
                    SearchScreen(model, onAlbumClick, hazeState)
                }
            }
        }
    }
}

/**
 * 详情页入场/退场包装：
 *  - 入场：从右侧平移、放大并淡入。
 *  - 退场：close 首次调用时淡出并缩小，动画结束后调用 onSelfClose。
 * 返回键同样经 close 退场。
 */
@Composable
private fun DetailHost(
    onSelfClose: () -> Unit,
    content: @Composable (close: () -> Unit) -> Unit,
) {
    // enter: 0→1 入场；exit: 1→0 退场。selfClose 防止重复关闭。
    val enter = remember { Animatable(0f) }
    // exit starts at 1, so it has no effect until close runs.
    val exit = remember { Animatable(1f) }
    var selfClose by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Entry takes 300 ms with the same accelerating easing as the player's collapse.
    LaunchedEffect(Unit) { enter.animateTo(1f, tween(300, easing = FastOutLinearInEasing)) }

    val close: () -> Unit = {
        if (!selfClose) {
            // The flag is set before the coroutine starts, so repeated back presses during the 260
            // ms exit do nothing and onSelfClose runs once. BackHandler stays enabled, so those
            // presses are consumed instead of popping early.
            selfClose = true
            scope.launch {
                exit.animateTo(0f, tween(260, easing = FastOutLinearInEasing))
                onSelfClose()
            }
        }
    }
    // 返回键 → close（先播完退场动画再出栈）。
    BackHandler(onBack = close)

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Both factors multiply, so entry and exit fade the same layer. For example, enter
                // 0.5 with exit 1 gives alpha 0.5, an offset of 32dp and a scale of 0.98.
                alpha = enter.value * exit.value
                translationX = (1f - enter.value) * 64.dp.toPx()
                // Scale rises from 0.96 to 1 on entry and falls back toward 0.96 as exit goes to
                // 0. The horizontal offset depends only on enter.
                val s = 0.96f + 0.04f * enter.value * exit.value
                scaleX = s
                scaleY = s
            },
    ) {
        // content receives close so an in-screen back button follows the same animated path as the
        // system back key.
        content(close)
    }
}
