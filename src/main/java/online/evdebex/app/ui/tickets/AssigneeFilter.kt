package online.evdebex.app.ui.tickets

import androidx.annotation.StringRes
import online.evdebex.app.R

/**
 * Assignee scope for the ticket queue.
 *
 * [value] is the filter value; [label] is the display string resource.
 */
enum class AssigneeFilter(val value: String, @StringRes val label: Int) {
    /**
     * value is what the filter matches on; label only picks the shown text.
     */
    Me("me", R.string.assigned_to_me),
    Unassigned("unassigned", R.string.unassigned_only),
}
