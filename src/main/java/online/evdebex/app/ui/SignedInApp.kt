/*
 * Hosts the signed-in screens in one NavHost and chooses by width whether a ticket opens beside
 * the list or on its own route. The selected ticket number lives here, so the list, the detail
 * pane, the new-ticket screen and the notification handler share one value. On entry it refreshes
 * the account, then sets up notifications and the push token. Each change of the pending
 * notification ticket or of the width goes to handleOpenTicket with the nav controller and that
 * shared selection. The update prompt is composed outside the NavHost.
 */
package online.evdebex.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import online.evdebex.app.R
import online.evdebex.app.data.Account
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.Session
import online.evdebex.app.data.sessionKey
import online.evdebex.app.push.PushNotifications
import online.evdebex.app.ui.components.TwoPaneMinWidth
import online.evdebex.app.ui.create.NewTicketScreen
import online.evdebex.app.ui.detail.TicketDetailScreen
import online.evdebex.app.ui.login.LoginScreen
import online.evdebex.app.ui.login.LoginViewModel
import online.evdebex.app.ui.tickets.TicketListScreen
import online.evdebex.app.ui.tickets.TicketListViewModel
import online.evdebex.app.ui.update.UpdatePrompt

/**
 * The app of a signed-in [account]: list, detail, new ticket and add account. On wide screens the
 * list shows the selected ticket beside it; on narrow ones a ticket opens on its own route.
 */
@Composable
fun SignedInApp(repository: HelpdeskRepository, account: Account, others: List<Session>) {
    val context = LocalContext.current
    // One controller for all four routes; every callback below navigates through it.
    val nav = rememberNavController()
    // The ticket in the right pane on wide screens, null for the hint text; plain remember, so it
    // does not survive activity recreation.
    val selectedNumber = remember { mutableStateOf<String?>(null) }
    // Registered before the effect below launches it.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Recomposes when a notification tap sets the pending ticket or consumed() clears it.
    val openTicket = PushNotifications.openTicket.collectAsState()

    // Keyed on Unit, so it runs once while this stays composed, not again when account changes.
    LaunchedEffect(Unit) {
        // The stored account may be older than the server's; a failure keeps it.
        runCatching { repository.refreshAccount() }
        // Same coroutine as the refresh, so this starts only after the refresh has finished or
        // failed.
        ensureNotificationsAndPushToken(context, permissions, repository)
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= TwoPaneMinWidth
        // Runs again for each new pending ticket and whenever the layout flips between one and two
        // panes.
        LaunchedEffect(openTicket.value, wide) {
            handleOpenTicket(account, others, repository, wide, nav, openTicket, selectedNumber)
        }
        NavHost(nav, startDestination = Routes.TICKETS) {
            composable(Routes.TICKETS) {
                // Keyed by session so each account has its own list state; the instance lives with
                // the list route's back stack entry and so survives visits to detail.
                val listVm = viewModel(key = "tickets-" + sessionKey(account)) { TicketListViewModel(repository, account) }
                Row(Modifier.fillMaxSize()) {
                    Box(if (wide) Modifier.width(400.dp).fillMaxHeight() else Modifier.fillMaxSize()) {
                        // Only wide layouts pass the selection; onOpen sets it there, or pushes
                        // the detail route on narrow screens.
                        TicketListScreen(
                            repository, account, others,
                            selected = if (wide) selectedNumber.value else null,
                            onOpen = { number ->
                                if (wide) selectedNumber.value = number else nav.navigate(Routes.detail(number))
                            },
                            onNew = { nav.navigate(Routes.NEW) },
                            onAddAccount = { nav.navigate(Routes.ADD_ACCOUNT) },
                            vm = listVm,
                        )
                    }
                    if (wide) {
                        VerticalDivider()
                        // weight(1f) gives the detail pane all width left after the 400dp list and
                        // the divider.
                        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                            val number = selectedNumber.value
                            if (number == null) {
                                Text(
                                    stringResource(R.string.select_ticket),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            } else {
                                // The list beside it reloads after each change of the ticket.
                                key(number) { TicketDetailScreen(repository, account, number, null, listVm::reload) }
                            }
                        }
                    }
                }
            }
            composable(Routes.DETAIL, arguments = listOf(navArgument("number") { type = NavType.StringType })) { entry ->
                val number = entry.arguments?.getString("number").orEmpty()
                TicketDetailScreen(repository, account, number, onBack = { nav.popBackStack() })
            }
            composable(Routes.NEW) {
                // After a ticket is created, wide screens select it in the pane; narrow screens
                // open its detail route.
                NewTicketScreen(repository, account, onBack = { nav.popBackStack() }) { number ->
                    if (wide) {
                        selectedNumber.value = number
                        // false keeps the list route itself on the stack and pops only what is
                        // above it.
                        nav.popBackStack(Routes.TICKETS, false)
                    } else {
                        // popUpTo drops the new-ticket screen, so Back from the new ticket's
                        // detail returns to the list.
                        nav.navigate(Routes.detail(number)) { popUpTo(Routes.TICKETS) }
                    }
                }
            }
            composable(Routes.ADD_ACCOUNT) {
                // The view model belongs to this route's back stack entry, so popping the route
                // clears the half-filled login.
                LoginScreen(viewModel(key = "add-account") { LoginViewModel(repository) }, onBack = { nav.popBackStack() })
            }
        }
    }
    UpdatePrompt()
}
