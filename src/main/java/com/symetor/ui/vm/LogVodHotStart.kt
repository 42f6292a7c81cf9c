package com.symetor.ui.vm

import android.util.Log
import com.symetor.data.vmodel.VodBean
import kotlinx.coroutines.flow.FlowCollector

// vodHotFlow 的 onStart 回调
internal val logVodHotStart: suspend FlowCollector<List<VodBean>>.() -> Unit = {
    Log.d("VM", "onStart")
}
