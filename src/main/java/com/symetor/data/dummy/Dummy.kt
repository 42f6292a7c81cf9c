package com.symetor.data.dummy

import com.symetor.data.vmodel.VodDetail

/** A vod with nothing loaded yet: the default of views shown before the detail arrives. */
val Dummy_VodInfo: VodDetail = VodDetail()
