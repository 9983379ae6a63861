package online.evdebex.app.ui.tickets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import online.evdebex.app.R
import online.evdebex.app.data.Account
import online.evdebex.app.data.HelpdeskRepository
import online.evdebex.app.data.Session
import online.evdebex.app.data.sessionKey
import online.evdebex.app.ui.components.HelpButton
import online.evdebex.app.ui.components.MenuChip
import online.evdebex.app.ui.components.errorText
import online.evdebex.app.ui.switchToAccount
import online.evdebex.app.ui.update.appUpdater

/**
 * The ticket list with its filters, search and menu. [account] is the active account as last
 * stored (the view model keeps the one it started with); [others] are the stored accounts to
 * switch to; [selected] marks the ticket shown beside the list on wide screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TicketListScreen(
    repository: HelpdeskRepository,
    account: Account,
    others: List<Session>,
    selected: String?,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onAddAccount: () -> Unit,
    vm: TicketListViewModel = viewModel(key = "tickets-" + sessionKey(account)) {
        TicketListViewModel(repository, account)
    },
) {
    val uiState = vm.state.collectAsStateWithLifecycle()
    val state by uiState
    val listState = rememberLazyListState()
    // Starts at the current version, so coming back to the list keeps its scroll position.
    val shownVersion = remember { mutableIntStateOf(uiState.value.listVersion) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val updater = appUpdater()
    val upToDate = stringResource(R.string.update_up_to_date)
    var menu by remember { mutableStateOf(false) }
    var showTheme by remember { mutableStateOf(false) }
    var showDeletion by remember { mutableStateOf(false) }

    LaunchedEffect(state.listVersion) { scrollToTopOnVersionChange(listState, uiState, shownVersion) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.onResume() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (account.isAgent) R.string.tickets else R.string.my_tickets)) },
                actions = {
                    HelpButton(
                        R.string.help_list_title,
                        if (account.isAgent) R.string.help_list_agent else R.string.help_list_customer,
                    )
                    Box {
                        IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, account.name) }
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            val close = { menu = false }
                            MenuEntry(stringResource(R.string.new_ticket), close, onNew)
                            MenuEntry(stringResource(R.string.appearance), close) { showTheme = true }
                            if (!account.isAgent) MenuEntry(stringResource(R.string.switch_context), close, vm::loadContexts)
                            others.forEach { other ->
                                MenuEntry(
                                    stringResource(
                                        if (other.account.isAgent) R.string.switch_to_agent else R.string.switch_to_customer,
                                        other.account.name,
                                    ),
                                    close,
                                ) { scope.launch { switchToAccount(repository, other.key) } }
                            }
                            MenuEntry(stringResource(R.string.add_account), close, onAddAccount)
                            MenuEntry(stringResource(R.string.update_check), close) {
                                scope.launch { if (!updater.checkNow()) snackbar.showSnackbar(upToDate) }
                            }
                            MenuEntry(stringResource(R.string.deletion_note), close) { showDeletion = true }
                            MenuEntry(stringResource(R.string.logout), close, vm::logout)
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNew) { Icon(Icons.Default.Add, stringResource(R.string.new_ticket)) }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                MenuChip(
                    stringResource(R.string.status),
                    state.status,
                    stringResource(state.status.label),
                    StatusFilter.entries.map { it to stringResource(it.label) },
                    vm::setStatus,
                )
                if (account.isAgent) {
                    MenuChip(
                        stringResource(R.string.assignee),
                        state.assignee,
                        stringResource(state.assignee?.label ?: R.string.assignee_any),
                        listOf<Pair<AssigneeFilter?, String>>(null to stringResource(R.string.assignee_any)) +
                            AssigneeFilter.entries.map { it to stringResource(it.label) },
                        vm::setAssignee,
                    )
                    MenuChip(
                        stringResource(R.string.sort_title),
                        state.sort,
                        stringResource(state.sort.label),
                        TicketSort.entries.map { it to stringResource(it.label) },
                        vm::setSort,
                    )
                } else if (account.canViewCompanyTickets) {
                    FilterChip(
                        selected = state.companyScope,
                        onClick = vm::toggleCompanyScope,
                        label = { Text(stringResource(R.string.scope_company)) },
                    )
                }
            }
            OutlinedTextField(
                value = state.search,
                onValueChange = vm::setSearch,
                placeholder = { Text(stringResource(R.string.search)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            )
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = vm::refresh,
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                val tickets = state.tickets
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    state.error?.let { error ->
                        item {
                            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(errorText(error), color = MaterialTheme.colorScheme.error)
                                TextButton(onClick = vm::reload) { Text(stringResource(R.string.retry)) }
                            }
                        }
                    }
                    if (tickets.isEmpty() && !state.loading && state.error == null) {
                        item {
                            Text(
                                stringResource(R.string.no_tickets),
                                modifier = Modifier.fillMaxWidth().padding(32.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // Called through its own type: the class's bridge for the generic function
                    // interface is not generated correctly, so it is not passed as the lambda itself.
                    val itemContent = TicketItemContent(tickets, account, selected, onOpen, vm, uiState)
                    items(
                        count = tickets.size,
                        key = TicketItemKey({ _, t -> t.number }, tickets),
                        contentType = TicketItemContentType(tickets),
                    ) { index -> itemContent(this, index) }
                    if (state.loading && !state.refreshing) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }
        }
    }

    if (showTheme) {
        val stored by vm.theme.collectAsStateWithLifecycle(initialValue = "auto")
        // Any other stored value follows the system, as the theme does.
        val theme = stored.takeIf { it == "light" || it == "dark" } ?: "auto"
        AlertDialog(
            onDismissRequest = { showTheme = false },
            title = { Text(stringResource(R.string.appearance)) },
            text = {
                Column {
                    Text(stringResource(R.string.appearance_help), style = MaterialTheme.typography.bodyMedium)
                    listOf("auto" to R.string.theme_auto, "light" to R.string.theme_light, "dark" to R.string.theme_dark)
                        .forEach { (value, label) ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .selectable(theme == value, role = Role.RadioButton) { vm.setTheme(value) }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = theme == value, onClick = null)
                                Text(stringResource(label), modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                }
            },
            confirmButton = { TextButton(onClick = { showTheme = false }) { Text(stringResource(R.string.done)) } },
        )
    }

    state.contexts?.let { contexts ->
        AlertDialog(
            onDismissRequest = vm::dismissContexts,
            title = { Text(stringResource(R.string.switch_context)) },
            text = {
                Column {
                    contexts.forEach { context ->
                        Row(
                            Modifier.fillMaxWidth().clickable { vm.switchContext(context.contactId) }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The active context is marked.
                            RadioButton(selected = context.contactId == account.id, onClick = null)
                            Column(Modifier.padding(start = 8.dp)) {
                                Text(context.company.name, style = MaterialTheme.typography.bodyLarge)
                                Text(context.service.name, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = vm::dismissContexts) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (showDeletion) AccountDeletionDialog(account, vm::requestAccountDeletion) { showDeletion = false }
}

/** A menu entry that closes the menu before it acts. */
@Composable
private fun MenuEntry(text: String, close: () -> Unit, action: () -> Unit) {
    DropdownMenuItem(text = { Text(text) }, onClick = { close(); action() })
}
