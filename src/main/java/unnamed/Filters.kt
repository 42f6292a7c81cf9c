package unnamed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One category's vod filters (type/list). */
@Serializable
data class SourceFilterableType(
    val typeId: Int = 0,
    val typeName: String = "",
    val filters: List<FilterableTyped> = emptyList(),
)

/** One filter row: key is the vod/list field it sets ("class", "area", "year", "lang", "by"). */
@Serializable
data class FilterableTyped(
    val key: String = "",
    val name: String = "",
    val items: List<Item> = emptyList(),
) {
    @Serializable
    data class Item(val label: String = "", val value: String = "")
}

/** The vod library route's arguments. */
@Serializable
data class QueryState(
    val tid: Int? = null,
    @SerialName("class") val vodClass: String? = null,
)
