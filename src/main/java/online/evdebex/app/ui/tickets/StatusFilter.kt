package online.evdebex.app.ui.tickets

import androidx.annotation.StringRes
import online.evdebex.app.R

/**
 * The status filter offered above the ticket queue.
 *
 * [value] is the filter value; [label] is the display string resource.
 */
enum class StatusFilter(val value: String, @StringRes val label: Int) {
    /**
     * Order here is the declared order; entries() and ordinal follow it.
     */
    Active("active", R.string.filter_active),
    Closed("closed", R.string.filter_closed),
    All("all", R.string.filter_all),
}
