package online.evdebex.app.ui.tickets

import online.evdebex.app.R

/** Агентский сорт списка. [sort]/[dir] уходят параметрами sort и dir. */
enum class TicketSort(val sort: String, val dir: String, val label: Int) {
    /**
     * Only the enum's sort and dir values are sent; the label is a string resource for display.
     */
    Urgent("sla", "asc", R.string.sort_urgent),       // дедлайн SLA раньше = наверху
    Newest("number", "desc", R.string.sort_newest),   // по номеру заявки, новые сверху
    Oldest("number", "asc", R.string.sort_oldest),    // старые сверху
    Updated("updated", "desc", R.string.sort_updated),// по времени обновления, свежие сверху
    /**
     * Least recently updated tickets come first, the reverse of Updated.
     */
    Stale("updated", "asc", R.string.sort_stale),
}
