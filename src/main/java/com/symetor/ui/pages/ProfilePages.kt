package com.symetor.ui.pages

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.nb_android.R
import com.symetor.config.Route
import com.symetor.extension.safeNavigateBack
import com.symetor.persist.DownloadState
import com.symetor.ui.clips.HomeSearchBackIcon
import com.symetor.ui.clips.ThumbnailAsyncImage
import com.symetor.ui.clips.openVod
import com.symetor.ui.theme.contentPadding
import com.symetor.ui.theme.typographic
import com.symetor.ui.vm.DownloadsViewModel
import com.symetor.ui.vm.FavorViewModel
import com.symetor.ui.vm.GlobalViewModel

/** A plain page: a title bar with a back action over [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SubPage(title: String, navController: NavHostController, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = { navController.safeNavigateBack() }) { HomeSearchBackIcon() }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(contentPadding), content = content)
    }
}

@Composable
fun SharePage(navController: NavHostController) {
    val context = LocalContext.current
    val appName = stringResource(R.string.app_name)
    val link = stringResource(R.string.official_link)
    SubPage("分享好友", navController) {
        AppBanner()
        Button(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, appName)
                .putExtra(Intent.EXTRA_TEXT, "$appName $link")
            context.startActivity(Intent.createChooser(send, "分享到").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, modifier = Modifier.fillMaxWidth()) {
            Text("分享给好友")
        }
    }
}

@Composable
fun StatementPage(navController: NavHostController) {
    SubPage("免责声明", navController) {
        Text(stringResource(R.string.statement_text), Modifier.verticalScroll(rememberScrollState()))
    }
}

@Composable
fun PrivacyPage(navController: NavHostController) {
    SubPage("隐私政策", navController) {
        Text(stringResource(R.string.privacy_text), Modifier.verticalScroll(rememberScrollState()))
    }
}

@Composable
fun SettingsPage(navController: NavHostController) {
    SubPage("设置", navController) {
        AppBanner()
        listOf("免责声明" to Route.Statement(), "隐私政策" to Route.Privacy()).forEach { (label, route) ->
            Text(label, Modifier.fillMaxWidth().clickable { navController.navigate(route) }.padding(vertical = 12.dp))
        }
    }
}

/** One row of a vod list: cover, title and a line under it. */
@Composable
private fun VodRow(pic: String?, title: String, sub: String, onClick: () -> Unit, extra: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ThumbnailAsyncImage(pic ?: "", modifier = Modifier.width(120.dp).aspectRatio(16f / 9f))
        Column(Modifier.weight(1f)) {
            Text(title, style = typographic.titleSmall)
            Text(sub, color = Color.Gray, style = typographic.bodySmall)
            extra()
        }
    }
}

@Composable
fun FavorPage(
    navController: NavHostController,
    model: FavorViewModel = hiltViewModel(),
    globalViewModel: GlobalViewModel = hiltViewModel(),
) {
    val items by model.items.collectAsStateWithLifecycle()
    val open: (String) -> Unit = { id -> openVod(globalViewModel, mutableMapOf("id" to id)) }
    SubPage("收藏", navController) {
        if (items.isEmpty()) Text("暂无收藏", color = Color.Gray)
        LazyColumn {
            items(items, key = { it.vodId }) { fav ->
                VodRow(fav.vodPic, fav.vodName ?: "", "", onClick = { open(fav.vodId) })
            }
        }
    }
}

@Composable
fun DownloadPage(
    navController: NavHostController,
    model: DownloadsViewModel = hiltViewModel(),
    globalViewModel: GlobalViewModel = hiltViewModel(),
) {
    val items by model.items.collectAsStateWithLifecycle()
    val open: (String) -> Unit = { id -> openVod(globalViewModel, mutableMapOf("id" to id)) }
    SubPage("我的下载", navController) {
        if (items.isEmpty()) Text("暂无下载", color = Color.Gray)
        LazyColumn {
            items(items, key = { it.key }) { dl ->
                val state = when (dl.state) {
                    DownloadState.QUEUED -> "等待下载"
                    DownloadState.RUNNING -> "下载中 ${dl.progress}%"
                    DownloadState.DONE -> "已下载"
                    DownloadState.FAILED -> "下载失败"
                }
                VodRow(dl.vodPic, dl.vodName ?: "", "${dl.episodeName} · $state", onClick = { open(dl.vodId) }) {
                    if (dl.state == DownloadState.RUNNING) {
                        LinearProgressIndicator(progress = { dl.progress / 100f }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
