/*
 * Lists cast devices found by the player's view model and lets the user pick one. Opening the page
 * starts a search once. A local flag tracks whether a search is running, and the device list comes
 * from the view model's flow, so found devices can show while the search goes on. Picking a device
 * hands it to the same view model the vod page uses, then leaves the page.
 */
package com.symetor.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.symetor.extension.safeNavigateBack
import com.symetor.ui.vm.SinglePlayerManagerViewModel
import kotlinx.coroutines.launch

/** The cast route: searches for renderers; picking one sets the cast target and returns to the player. */
@Composable
fun CastPage(
    navController: NavHostController,
    // the player's own view model, from the vod page under this one
    playerKit: SinglePlayerManagerViewModel = navController.previousBackStackEntry?.let { hiltViewModel(it) } ?: hiltViewModel(),
) {
    val devices by playerKit.castDevices.collectAsStateWithLifecycle()
    // Starts as true so the first frame already shows the searching text, before the effect has
    // launched.
    var searching by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // The flag is cleared only after searchCastDevices returns. The retry button reuses this same
    // lambda.
    val search: () -> Unit = { scope.launch { searching = true; playerKit.searchCastDevices(); searching = false } }
    // Keyed on Unit, so the search runs once each time the page enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { search() }
    SubPage("投屏", navController) {
        // Each emission of the device flow recomposes this list, so devices found mid-search
        // appear under the searching text.
        devices.forEach { device ->
            Text(device.name, Modifier.fillMaxWidth().clickable {
                // The device is set before navigating back, so the vod page's view model already
                // holds it when that page resumes.
                playerKit.selectCastDevice(device)
                navController.safeNavigateBack()
            }.padding(vertical = 12.dp))
        }
        // The retry button shows only after a search has finished with no devices.
        if (searching) Text("正在搜索设备…")
        else if (devices.isEmpty()) TextButton(onClick = search) { Text("未找到设备，重新搜索") }
    }
}
