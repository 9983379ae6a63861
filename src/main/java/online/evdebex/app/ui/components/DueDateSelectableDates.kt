package online.evdebex.app.ui.components

import androidx.compose.material3.SelectableDates

/**
 * Restricts which dates can be picked.
 *
 * When `futureOnly` is set, only `today` and later dates are selectable; otherwise every date is.
 */
internal class DueDateSelectableDates(private val futureOnly: Boolean, private val today : Long ) : SelectableDates {

    override fun isSelectableYear(year: Int): Boolean {
        // Year is never restricted, even when futureOnly is set.
        return super.isSelectableYear(year)
    }

    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        return if (futureOnly) {
            // The check is inclusive, so a date equal to today can be picked. Both values must be
            // UTC milliseconds.
            utcTimeMillis >= today
        } else {
            true
        }
    }


}
