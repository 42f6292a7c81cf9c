/*
 * Exercises TypedPagesScreenViewModel against a reflective Proxy in place of ApiService. Every
 * call records its method name, throws while down is true, and otherwise returns a fixed response
 * for four methods or fails the test for any other. settle() drains the main looper so the model's
 * work finishes before each assertion. Together the tests show that a tab loads once, a failed
 * reload keeps earlier data, and page 0 reloads when a part came back empty.
 */
package com.symetor.home

import com.symetor.data.vmodel.GenericResponse
import com.symetor.data.vmodel.TypePageData
import com.symetor.data.vmodel.VodSection
import com.symetor.rpc.ApiService
import com.symetor.ui.vm.TypedPagesScreenViewModel
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Loading rules of the home pages: once per tab, failures keep the previous data, the library loads itself. */
@RunWith(RobolectricTestRunner::class)
class TypedPagesRulesTest {
    private val calls = mutableListOf<String>()
    private var down = false

    /**
     * Responses by method name: getTypePage, the banner and the hot hits return data, while
     * getType0SpecialSubject returns code 1 with no data. Any other method ends the test through
     * error.
     */
    private val api = Proxy.newProxyInstance(ApiService::class.java.classLoader, arrayOf(ApiService::class.java)) { _, m, _ ->
        calls += m.name
        if (down) throw IllegalStateException("server down")
        when (m.name) {
            "getTypePage" -> GenericResponse(data = TypePageData(typeList = listOf("动作")))
            "getType0RankBanner" -> GenericResponse(data = VodSection(rankName = "轮播"))
            "getType0RankHotHits" -> GenericResponse(data = listOf(VodSection(rankName = "热播")))
            "getType0SpecialSubject" -> GenericResponse<List<VodSection>>(code = 1, msg = "refused")
            else -> error(m.name)
        }
    } as ApiService

    /**
     * Built directly with the proxy, so nothing else can answer a request.
     */
    private val model = TypedPagesScreenViewModel(api)

    private fun settle() = ShadowLooper.idleMainLooper()

    @Test
    fun categoryPageLoadsOnceAndKeepsItsDataWhenAReloadFails() {
        model.dynamicLoadCurrentTypePageData(1)
        // The second call comes before settling yet still produces only one getTypePage call.
        model.dynamicLoadCurrentTypePageData(1)
        settle()
        assertEquals(listOf("getTypePage"), calls)
        assertEquals(listOf("动作"), model.getPageFlowByType(1).value.typeList)

        down = true
        // refresh ignores the once-per-tab rule, so a second call is made. Its failure leaves
        // typeList as it was and leaves isLoading false.
        model.refresh(1)
        settle()
        assertEquals(2, calls.size)
        assertEquals(listOf("动作"), model.getPageFlowByType(1).value.typeList)
        assertFalse(model.isLoading.value)
    }

    @Test
    fun page0KeepsWhatLoadedAndRetriesWhileAPartFailed() {
        model.dynamicLoadCurrentTypePageData(0)
        settle()
        val page = model.type0PageFlow.value
        assertEquals("轮播", page.banner?.rankName)
        assertEquals("热播", page.yunYing?.single()?.rankName)
        assertNull(page.topics) // refused by the server

        calls.clear()
        // topics is null, so page 0 counts as incomplete and all three page-0 requests are made
        // again, in this order.
        model.dynamicLoadCurrentTypePageData(0) // not complete, so loaded again
        settle()
        assertEquals(listOf("getType0RankBanner", "getType0RankHotHits", "getType0SpecialSubject"), calls)
    }

    @Test
    fun vodLibraryTabLoadsNothingHere() {
        // 1000 is the library tab, which neither loads nor refreshes through this model.
        model.dynamicLoadCurrentTypePageData(1000)
        model.refresh(1000)
        settle()
        assertEquals(emptyList<String>(), calls)
        assertFalse(model.isLoading.value)
    }
}
