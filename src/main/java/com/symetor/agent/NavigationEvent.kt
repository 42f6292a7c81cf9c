package com.symetor.agent

import com.symetor.config.Route

/** [value] is the route (or popup text); [tag] picks how AppLayout navigates (0 push, 1 pop to it, 2 clear, 3 single top). */
data class NavigationEventData(
    val route: String = Route.Popup(),
    val value: Any? = null,
    val tag: Int = 0,
)

sealed class NavigationEvent {
    data class Navigate(val nav: NavigationEventData) : NavigationEvent()
    data class Popup(val data: NavigationEventData) : NavigationEvent()
    data class ExitPopup(val data: NavigationEventData) : NavigationEvent()
    data object RewardDialog : NavigationEvent()

    companion object {
        /** Goes to [route], reusing the top entry when it already is that route. */
        fun NavigateTo(route: String): NavigationEvent = Navigate(NavigationEventData(route, route, 3))

        /** Pushes a new entry for [route]. */
        fun NavigateNew(route: String): NavigationEvent = Navigate(NavigationEventData(route, route, 0))
    }
}
