/*
 * Passes the favourites store's list to the UI unchanged. This view model holds no state of its
 * own.
 */
package com.symetor.ui.vm

import androidx.lifecycle.ViewModel
import com.symetor.persist.FavorEntity
import com.symetor.persist.FavorStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class FavorViewModel @Inject constructor(store: FavorStore) : ViewModel() {
    val items: StateFlow<List<FavorEntity>> = store.items
}
