/*
 * Renders a selectable list inside a Material 3 modal bottom sheet. The caller owns the sheet
 * state and the selected value, and gets back the tapped item and the dismiss request. Selection
 * is matched by the value string, not by label or position.
 */
package com.symetor.ui.clips

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.symetor.ui.theme.accentColor
import com.symetor.ui.theme.typographic

/**
 * Only value takes part in selection matching. Two items with the same value are both highlighted
 * when that value is selected, and a null selectedValue highlights none.
 */
data class IOSMenuItem(val label: String, val value: String)

/** A bottom sheet listing [items] under [title]; the item whose value is [selectedValue] is highlighted. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IOSLikeBottomSheetMenu(
    sheetState: SheetState,
    title: String,
    items: List<IOSMenuItem>,
    selectedValue: String?,
    onItemClick: (IOSMenuItem) -> Unit,
    onDismiss: () -> Unit,
) {
    /**
     * A tap only reports the item through onItemClick and does not close the sheet, so hiding it
     * is left to the caller through sheetState or onDismiss.
     */
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            Text(title, style = typographic.titleSmall, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(12.dp))
            items.forEach { item ->
                HorizontalDivider()
                val selected = item.value == selectedValue
                Text(
                    item.label,
                    color = if (selected) accentColor else Color.Unspecified,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable { onItemClick(item) }.padding(14.dp),
                )
            }
        }
    }
}
