package online.evdebex.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import online.evdebex.app.data.Account
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.Session
import online.evdebex.app.push.OpenTicket
import online.evdebex.app.push.PushNotifications

/**
 * Obrada push obavijesti s brojem tiketa.
 *
 * `others` je lista preostalih pretinaca (bez aktivnog). Ako tip tiketa ne odgovara aktivnom računu,
 * prebacuje na prvi pretinac čiji tip odgovara tiketu. Kod klijentskog računa s drugim kontaktom
 * najprije prebacuje kontekst na kontakt tiketa. Kad se tiket otvori, ili se ne može otvoriti,
 * stanje se troši pa se isti broj ne ponavlja.
 */
suspend fun handleOpenTicket(
    active: Account,
    others: List<Session>,
    repo: HelpdeskRepository,
    wide: Boolean,
    nav: NavHostController,
    openTicket: State<OpenTicket?>,
    selectedNumber: MutableState<String?>,
) {
    // Nothing pending means nothing to do.
    val open = openTicket.value ?: return
    // A null area fits any account; any value other than "agent" means a client ticket.
    val needAgent = open.area?.let { it == "agent" }
    val activeMatches = needAgent == null || needAgent == active.isAgent

    if (!activeMatches) {
        val other = others.firstOrNull { needAgent == it.account.isAgent }
        if (other != null) {
            // Returns without consuming, so the pending ticket opens on the next call after the
            // switch.
            repo.switchAccount(other.key)
            return
        }
    }
    // Klijentski račun u kontekstu drugog kontakta: prebaci kontekst na kontakt tiketa.
    if (activeMatches && !active.isAgent && open.contactId != null && open.contactId != active.id) {
        try {
            // Not consumed, so the next call opens the ticket in the new context; on failure it is
            // consumed to stop retries.
            repo.switchContext(open.contactId)
            return
        } catch (_: Throwable) {
            PushNotifications.consumed()
            return
        }
    }

    PushNotifications.consumed()
    // With a mismatch and no fitting inbox, the ticket is only consumed.
    if (activeMatches) {
        // Wide layout shows detail beside the list, so select and return to the list instead of
        // pushing.
        if (wide) {
            selectedNumber.value = open.number
            nav.popBackStack(Routes.TICKETS, false)
        } else {
            nav.navigate(Routes.detail(open.number)) { popUpTo(Routes.TICKETS) }
        }
    }
}
