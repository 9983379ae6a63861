/*
 * Scrolls the list to its first item when the state's list version differs from the version
 * recorded as shown.
 */
package online.evdebex.app.ui.tickets

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

internal suspend fun scrollToTopOnVersionChange(
    listState: LazyListState,
    state: State<TicketListUiState>,
    shownVersion: MutableIntState
) {
    if (state.value.listVersion != shownVersion.intValue) {
        listState.scrollToItem(0)
        // Recording the new version stops the scroll from repeating.
        shownVersion.intValue = state.value.listVersion
    }
}
