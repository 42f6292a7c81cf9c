/*
 * Builds the profile page. ProfileScreen collects the signed-in user and the viewing history from
 * two view models, wraps navigation and link opening in remembered callbacks, and passes plain
 * data and lambdas to ProfileScreenContent, which draws everything in one four-column lazy grid.
 * In order, the grid holds a full-width block with the header and a horizontal history row, a
 * spacer, one cell per quick action, a full-width native ad and a closing spacer. The login button
 * sets an integer state that shows LoginRegistryPopup, a bottom sheet around LoginRegistryHoist.
 * LoginRegistryHoist keeps the form fields and a loading flag, and submits through suspend login
 * or register functions; dismissing the sheet sets the state back to zero.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nb_android.R
import com.symetor.agent.NavigationEvent
import com.symetor.config.Route
import com.symetor.config.RouteInstance
import com.symetor.persist.VodViewHistoryEntity
import com.symetor.ui.ad.NativeAdView
import com.symetor.ui.ad.rememberNativeAdController
import com.symetor.ui.clips.ConfirmDialog
import com.symetor.ui.clips.LoadingBox
import com.symetor.ui.clips.ThumbnailAsyncImage
import com.symetor.ui.clips.formatTime
import com.symetor.ui.theme.accentBgTextColor
import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.lightAppBgColor
import com.symetor.ui.theme.typographic
import com.symetor.ui.vm.GlobalViewModel
import com.symetor.ui.vm.ViewHistoryViewModel
import com.symetor.utils.openLink
import com.symetor.utils.openTelegramLink
import compose.icons.tablericons.BrandTelegram
import compose.icons.tablericons.Download
import compose.icons.tablericons.PlayCard
import compose.icons.tablericons.Settings
import compose.icons.tablericons.Share
import compose.icons.tablericons.Star
import compose.icons.tablericons.X
import compose.icons.TablerIcons
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    model: ViewHistoryViewModel = hiltViewModel(),
    globalModel: GlobalViewModel = hiltViewModel(),
) {
    // 0 hides the login sheet and any positive value shows it. Only onLoginClick sets it, to 1, so
    // the sheet opens in login mode; dismissing the sheet sets it back to 0.
    var loginState by remember { mutableIntStateOf(0) }

    // The confirm dialog appears only while this flag is true and confirmMessage is non-null. Both
    // dialog buttons clear just this flag and leave the message in place.
    val showConfirm = remember { mutableStateOf(false) }
    val confirmMessage = remember { mutableStateOf<Pair<String, String>?>(null) }

    // Keying on globalModel keeps the same lambda across recompositions, so ProfileScreenContent
    // does not get a new callback every frame. A new one is built only if the view model instance
    // changes.
    val onHistoryNav = remember(globalModel) {
        {
            // The params map is empty, so withMapArgs gets no arguments for this route.
            val instance = RouteInstance("history", Route.History, params = mutableMapOf())
            globalModel.emitNavEvent(NavigationEvent.NavigateTo(instance.route.withMapArgs(instance.params)))
        }
    }
    // The value is null until the user flow emits, and a null user is shown as the guest header.
    val loginResult by globalModel.userFlow.collectAsStateWithLifecycle(initialValue = null)
    // The route gets the entry's vodId, or an empty string when it is null, plus its stored
    // position. The same position is shown on the history card.
    val onVodClick = remember(globalModel) {
        { v: VodViewHistoryEntity ->
            val instance = RouteInstance(
                "history-detail",
                Route.Vod,
                params = mutableMapOf("id" to (v.vodId ?: ""), "position" to v.positionMs)
            )
            // Like settings, this uses NavigateNew, while the history list and the quick actions
            // use NavigateTo. How the two differ is decided by whatever handles the emitted
            // events.
            globalModel.emitNavEvent(NavigationEvent.NavigateNew(instance.route.withMapArgs(instance.params)))
        }
    }
    // Settings takes no params, so it uses withArgs() rather than withMapArgs.
    val onSettings = remember(globalModel) {
        {
            val instance = RouteInstance("settings", Route.Settings)
            globalModel.emitNavEvent(NavigationEvent.NavigateNew(instance.route.withArgs()))
        }
    }
    // Context is read here because the link-opening actions below need it outside composition.
    val context = LocalContext.current
    // Context is a key next to globalModel because the external-link branches capture it. A new
    // context gives a callback that opens links from that context.
    val onQuickAction = remember(globalModel, context) {

        fun(action: QuickAction) {
            // Dispatch is by the string id from defaultActions, so an id renamed on one side
            // silently stops working. An id with no matching branch does nothing.
            when (action.id) {
                "fav" -> {
                    val instance = RouteInstance("fav", Route.Favor, params = mutableMapOf())
                    globalModel.emitNavEvent(NavigationEvent.NavigateTo(instance.route.withMapArgs(instance.params)))
                }

                "dl" -> {
                    val instance = RouteInstance(
                        "download",
                        Route.Download,
                        params = mutableMapOf()
                    )
                    globalModel.emitNavEvent(
                        NavigationEvent.NavigateTo(
                            instance.route.withMapArgs(instance.params)
                        )
                    )
                }

                "tg" -> {
                    openTelegramLink(context, "example_channel")
                }

                "share" -> {
                    val instance = RouteInstance("feedback", Route.Share, params = mutableMapOf())
                    globalModel.emitNavEvent(
                        NavigationEvent.NavigateTo(
                            instance.route.withMapArgs(instance.params)
                        )
                    )
                }

                "official" -> {
                    openLink(context, "https://official.example")
                }

                "feedback" -> {
                }
            }
        }
    }

    // The list starts empty, so the history section shows its empty placeholder until the first
    // emission arrives.
    val vodItems by model.items.collectAsStateWithLifecycle(initialValue = emptyList())

    // UserUi is rebuilt on every recomposition from the current user. A signed-in user gets their
    // username as nickname and level 0; null becomes UserUi.guest().
    val ui = if (loginResult != null) UserUi(true, loginResult!!.username, 0) else UserUi.guest()
    // The sheet's loginMode is loginState == 1, so this opens it in login mode.
    val onLoginClick = remember { { loginState = 1 } }

    ProfileScreenContent(
        list = vodItems,
        ui = ui,
        onHistoryMore = onHistoryNav,
        onVodClick = onVodClick,
        onMore = onSettings,
        onLogin = onLoginClick,
        onQuickAction = onQuickAction
    )

    // Both the flag and the message must be set; a message without the flag, or the reverse, shows
    // nothing.
    if (showConfirm.value && confirmMessage.value != null) {
        val title = confirmMessage.value?.first ?: "提示"
        val text = confirmMessage.value?.second ?: ""
        ConfirmDialog(
            title,
            text,
            onConfirm = remember { { showConfirm.value = false } },
            onCancel = remember { { showConfirm.value = false } }
        )
    }
    // This block leaves composition as soon as loginState returns to 0, which removes the sheet.
    if (loginState > 0) {
        // The function references are taken once per view model, so LoginRegistryHoist's
        // remembered submit lambda, which is keyed on these callbacks, is not rebuilt on every
        // recomposition.
        val onRegister = remember(globalModel) { globalModel::register }
        val onLogin = remember(globalModel) { globalModel::login }

        LoginRegistryPopup(
            loginMode = loginState == 1,
            onLogin = onLogin,
            onRegister = onRegister,
            onDismiss = { loginState = 0 }
        )
    }


}

/**
 * Stateless: it only draws what it is given and reports taps through the callbacks. Every
 * parameter has a default, so the preview can call it bare and show a guest header, an empty
 * history and the five default actions.
 */
@Composable
fun ProfileScreenContent(
    ui: UserUi = UserUi.guest(),
    list: List<VodViewHistoryEntity> = listOf(),
    quickActions: List<QuickAction> = defaultActions(),
    onMore: () -> Unit = {},
    onLogin: () -> Unit = {},
    onProfile: () -> Unit = {},
    onSpare3: () -> Unit = {},
    onVodClick: (VodViewHistoryEntity) -> Unit = {},
    onHistoryMore: () -> Unit = {},
    onQuickAction: (QuickAction) -> Unit = {},
    onSpare7: () -> Unit = {},
    onSpare8: () -> Unit = {},
    onSpare9: () -> Unit = {},
    onSpare10: () -> Unit = {},
) {

    // The top safe-drawing inset is passed to the header. The settings row then sits below the
    // status bar, while the header background still draws behind it.
    val padding = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding()
    // The controller is remembered across recompositions, so the native ad slot is not rebuilt
    // while the page redraws.
    val controller = rememberNativeAdController(
        adSlotId = "profile_0_native_stream",
        unitId = "YOUR_AD_UNIT_ID",
        playId = "profile"
    )
    val grid = rememberLazyGridState()
    Box(Modifier.fillMaxSize().background(lightAppBgColor)) {
        // The bottom inset plus 24.dp keeps the last grid item above the navigation bar with some
        // extra space. For example, a 48.dp inset gives 72.dp of bottom padding.
        val bottomPadding = WindowInsets.safeDrawing.asPaddingValues()
            .calculateBottomPadding() + 24.dp

        // Full-span items fill a whole row, and each quick action takes one of the four cells.
        // With the five default actions the first row holds four and the second row holds one, in
        // the first cell.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxSize(),
            state = grid,
            contentPadding = PaddingValues(
                start = 0.dp,
                top = 0.dp,
                end = 0.dp,
                bottom = bottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            // A single item for the header and the history keeps them in one grid row, so the
            // history row always starts right under the header.
            item(span = { GridItemSpan(maxLineSpan) }) {
              Column {
                ProfileHeader(
                    user = ui,
                    padding,
                    onMore = onMore,
                    onLogin = onLogin,
                    onProfile = onProfile
                )
                // The header and the history share one full-span grid item, so they scroll
                // together as a single block (a column: an item's children would overlap).
                HistorySection(list = list, onVodClick = onVodClick, onMore = onHistoryMore)
              }
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(16.dp))
            }

            // Items are indexed by position with no key, so reordering the actions recomposes the
            // cells by index.
            items(quickActions.size) { index ->
                val action = quickActions[index]
                // fillMaxWidth makes the whole cell, not just the icon and label, take the tap.
                Column(Modifier.fillMaxWidth().clickable { onQuickAction(action) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The label doubles as the content description for accessibility, and icon and
                    // text are drawn white on the page background.
                    Icon(action.icon, contentDescription = action.label, tint = Color.White)
                    Text(text = action.label, color = Color.White, fontSize = 12.sp)
                }
            }

            // The ad gets its own full-width row between the actions and the closing spacer.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    NativeAdView(controller = controller)
                }
            }

            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(16.dp))
            }


        }


    }


}

/**
 * The three children of the outer Box are stacked, and each later one draws on top: a 200.dp
 * background image, the top row with the settings button, and a 200.dp column that pushes the
 * avatar row to its bottom edge. Because the background and the column have the same height, the
 * avatar row lines up with the bottom of the image.
 */
@Composable
private fun ProfileHeader(
    user: UserUi,
    topInset: Dp,
    onMore: () -> Unit,
    onLogin: () -> Unit,
    onProfile: () -> Unit
) {

    Box(Modifier.fillMaxWidth()) {


        // FillBounds stretches the drawable to exactly the full width by 200.dp, without cropping,
        // whatever the screen's aspect ratio.
        Box(
            modifier = Modifier.fillMaxWidth()
                .height(200.dp)
                .paint(
                    painter = painterResource(id = R.drawable.mine_header_bg),
                    contentScale = ContentScale.FillBounds
                )
        )
        // topInset is applied before the 8.dp padding, so the row starts below the status bar.
        // With SpaceBetween and a spacer first, the settings button sits at the end.
        Row(
            Modifier.fillMaxWidth().padding(top = topInset).padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(Modifier.width(8.dp))

            SmallCircleButton(icon = TablerIcons.Settings, contentDescription = "更多", onClick = onMore)
        }

        // Arrangement.Bottom inside the fixed 200.dp height puts the avatar row and the 16.dp
        // spacer below it at the bottom of the header image.
        Column(
            Modifier.fillMaxWidth().height(200.dp).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // 中部头像与操作
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 64.dp avatar is clipped to a circle before the tint and the drawable are
                // painted, so both stay round.
                Box(
                    modifier = Modifier.size(64.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.2f))
                        .border(2.dp, Color.Transparent, CircleShape)
                        .paint(
                            painter = painterResource(id = R.drawable.user_selected),
                        )
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name column all the width that is left over, which pushes
                // the login button to the end of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // A signed-in user sees their nickname; a guest sees the login or register
                    // prompt.
                    if (user.isLogin) {
                        Text(text = user.nickname, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    } else {
                        Text(text = "登录 / 注册", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.width(8.dp))

                // The tap goes to onProfile when signed in and to onLogin otherwise. ProfileScreen
                // leaves onProfile at its empty default.
                ElevatedButton(
                    onClick = if (user.isLogin) onProfile else onLogin,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.elevatedButtonColors(
                        containerColor = Color(0xFFFFD54F),
                        contentColor = Color.Black
                    ),
                ) {
                    // The button shows a label only for guests, so a signed-in user sees it with
                    // no text.
                    if (!user.isLogin) {
                        Text(text = "马上登录")
                    }

                }
            }

            Spacer(Modifier.height(16.dp))
        }


    }
}

/**
 * The section is a title row, a horizontal LazyRow of history cards, and, when the list is empty,
 * a placeholder. It is nested in a grid item, so the LazyRow scrolls sideways inside the
 * vertically scrolling grid.
 */
@Composable
private fun HistorySection(list: List<VodViewHistoryEntity>, onVodClick: (VodViewHistoryEntity) -> Unit, onMore: () -> Unit) {


    Column(Modifier.fillMaxWidth() ) {

        // The fixed 48.dp height gives the title row the same height whether or not the trailing
        // button has content.
        Row(
            Modifier.padding(start = 16.dp).height(48.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "观看历史",
                style = typographic.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.weight(1f))
            // onMore goes to ProfileScreen's history navigation, which opens the full history
            // route.
            TextButton(onClick = onMore, contentPadding = PaddingValues(0.dp)) {
            }
        }

        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {

            // Items have no key, so cards are matched by position when the list changes.
            items(list) { entity ->
                HistoryCard(entity = entity) { onVodClick(entity) }

            }

        }



        // With an empty list the LazyRow stays in the layout with no items, and this placeholder
        // is drawn below it.
        if (list.isEmpty()) {
            // The text is aligned to BottomCenter in the same Box, so it sits over the lower part
            // of the 100.dp image.
            Box(Modifier) {
                Image(
                    painter = painterResource(R.drawable.utility_empty),
                    contentDescription = "空空如也",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp).padding(contentPadding / 2)
                )

                Text(
                    text = "暂无观看历史，快去看看吧~",
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = contentPadding)
                        .wrapContentWidth(Alignment.CenterHorizontally),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }


        }


    }
}

/**
 * Every card is 120.dp wide, so cards in the row line up. The 16:9 cover is then 120 × 9 / 16 =
 * 67.5.dp tall. clip comes before clickable, so the ripple keeps the rounded corners.
 */
@Composable
internal fun HistoryCard(entity: VodViewHistoryEntity, onClick: () -> Unit) {
    Column(
        Modifier
            .width(120.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 封面
        Box(Modifier.fillMaxWidth().aspectRatio(16f/9f)) {
            // A null cover URL is passed on as an empty string, and ThumbnailAsyncImage decides
            // what to draw for it.
            ThumbnailAsyncImage(
                entity.vodPic ?: "",
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))
            )
            // The saved position is drawn over the bottom-end corner of the cover. A null position
            // is passed as 0L.
            Text(
                text = formatTime(entity.positionMs ?: 0L),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier.padding(horizontal = 4.dp).align(Alignment.BottomEnd)
            )
        }
        Column(Modifier.padding(horizontal = 6.dp, vertical = 4.dp)) {

            // A null name becomes empty text. Long names are cut at two lines with an ellipsis,
            // and includeFontPadding = false removes Android's extra font padding so the block
            // stays compact.
            Text(
                text = (entity.vodName ?: ""),
                fontSize = 11.sp,      // 更紧凑
                maxLines = 2,          // 允许两行
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(0.dp), // 紧凑文本块
                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
            )


        }

    }
}

/**
 * The Surface takes the click, so the whole circle is tappable. The caller's modifier is applied
 * to the inner 40.dp box, not to the Surface.
 */
@Composable
private fun SmallCircleButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.2f),
        onClick = onClick
    ) {
        Box(modifier.size(40.dp), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = contentDescription, tint = Color.White)
        }
    }
}

/**
 * The ids must match the when branches in ProfileScreen's onQuickAction, and the list order sets
 * the cell order in the grid.
 */
private fun defaultActions(): List<QuickAction> = listOf(
    QuickAction(id = "fav", label = "收藏", icon = TablerIcons.Star),
    QuickAction(id = "dl", label = "我的下载", icon = TablerIcons.Download),
    QuickAction(id = "tg", label = "加入 TG 群", icon = TablerIcons.BrandTelegram),
    QuickAction(id = "share", label = "分享好友", icon = TablerIcons.Share),
    QuickAction(id = "official", label = "进入官网", icon = TablerIcons.PlayCard),
)

/**
 * The form keeps its own state. loginMode only seeds loginModeState, because remember has no key,
 * so later changes to the parameter are ignored until the form leaves composition. The
 * MutableState objects themselves are passed to the title, the mode button and submitLogin, which
 * can read and change them directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginRegistryHoist(
    modifier: Modifier = Modifier,
    loginMode: Boolean = true,
    onDismiss: () -> Unit = {},
    onLogin: suspend (String, String) -> Unit = { _, _ -> },
    onRegister: suspend (String, String) -> Unit = { _, _ -> },
) {
    val loginModeState = remember { mutableStateOf(loginMode) }
    val userNameState = remember { mutableStateOf("") }
    val userPwdState = remember { mutableStateOf("") }
    val loadingState = remember { mutableStateOf(false) }
    var userName by userNameState
    var userPwd by userPwdState
    val loading by loadingState
    // derivedStateOf reads both field states, so this recomputes whenever either text changes. The
    // submit button stays disabled while either field is empty.
    val inputInvalid by remember { derivedStateOf { userName.isEmpty() || userPwd.isEmpty() } }
    val scope = rememberCoroutineScope()

    // 提交期间忽略重复点击
    val onSubmit: () -> Unit = remember(scope, onLogin, onDismiss, onRegister) {
        {
            // loading is delegated to loadingState, so this check reads the state's current value
            // at tap time, not the value captured when the lambda was remembered.
            if (!loading) {
                scope.launch {
                    // loading is set inside the coroutine, so two taps in the same frame could
                    // both pass the check above before either sets it. A refused call keeps the
                    // form open and its reason is shown as a toast.
                    submitLogin(onLogin, onDismiss, onRegister, loadingState, loginModeState, userNameState, userPwdState)
                }
            }
        }
    }

    // Zero window insets stop the bar from adding status-bar padding inside the sheet. The two
    // container colours are the page background and the content colours are the accent colour.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    LoginModeTitle(loginModeState)
                },
                modifier = Modifier.background(lightAppBgColor),
                navigationIcon = {
                    LoginModeButton(loginModeState)
                },
                actions = {
                    DismissButtonContent(onDismiss)
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarColors(
                    lightAppBgColor,
                    lightAppBgColor,
                    accentBgTextColor,
                    accentBgTextColor,
                    accentBgTextColor,
                    accentBgTextColor
                )
            )
        }
    ) { padding ->
        LoadingBox(loading) {
            Column(
                Modifier.fillMaxWidth().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Each keystroke writes straight into the remembered state, which also updates
                // inputInvalid.
                OutlinedTextField(
                    value = userName,
                    onValueChange = { userName = it },
                    label = { Text("用户名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = userPwd,
                    onValueChange = { userPwd = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                // Submitting is blocked while a request is running or while either field is empty.
                Button(
                    onClick = onSubmit,
                    enabled = !loading && !inputInvalid,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("确定")
                }
            }
        }
    }
}

/**
 * 悬浮 BottomSheet 版本。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun LoginRegistryPopup(
    loginMode: Boolean = false,
    onLogin: suspend (String, String) -> Unit = { _, _ -> },
    onRegister: suspend (String, String) -> Unit = { _, _ -> },
    onDismiss: () -> Unit = {},
) {
    // The sheet content is capped at 60% of the screen height; on an 800.dp screen that is 480.dp.
    // skipPartiallyExpanded makes the sheet open fully instead of stopping halfway.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    // The transparent container and empty drag handle leave only the form's own Scaffold visible,
    // with the rounded top shape. Dismissing by swipe or by a tap outside calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = shape,
        containerColor = Color.Transparent,
        dragHandle = {},
    ) {
        // imeNestedScroll lets scrolling inside the sheet work together with the on-screen
        // keyboard while a field is being edited.
        LoginRegistryHoist(
            modifier = Modifier
                .heightIn(max = screenHeight * 0.6f)
                .imeNestedScroll(),
            loginMode = loginMode,
            onDismiss = onDismiss,
            onLogin = onLogin,
            onRegister = onRegister
        )
    }
}

/**
 * The preview wraps the bare content in MaterialTheme, with no view models, so it shows only the
 * default guest data.
 */
@Preview
@Composable
private fun PreviewProfile() {
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    MaterialTheme {
        ProfileScreenContent()
    }
}

/**
 * isLogin picks the header text and what the header button does. guest() is not signed in, with an
 * empty nickname and level 0.
 */
data class UserUi(val isLogin: Boolean, val nickname: String, val level: Int) {
    companion object {
        fun guest() = UserUi(false, "", 0)
    }
}

/**
 * id is what onQuickAction dispatches on. label is both the visible text and the icon's content
 * description.
 */
data class QuickAction(val id: String, val label: String, val icon: ImageVector)
