/*
 * Tests TicketListViewModel against the stub. The stored sort must apply before the first load,
 * and a newer search must cancel an older one. loadMore must start nothing on the last page or
 * after an error. model signs in and builds the view model for the active account.
 */
package online.evdebex.app.ui.tickets

import kotlinx.coroutines.runBlocking
import online.evdebex.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TicketListViewModelTest : AppTest() {
    private fun model(email: String) = signIn(email).let { TicketListViewModel(it, active().account) }

    @Test
    fun storedSortIsReadBeforeTheFirstLoad() {
        // Stored before the view model exists, so the first load must already sort newest first,
        // with T-1033 on top.
        runBlocking { repository().setTicketSort("Newest") }
        val vm = model("agent@example.test")
        until { vm.state.value.tickets.isNotEmpty() }
        assertEquals(TicketSort.Newest, vm.state.value.sort)
        assertEquals("T-1033", vm.state.value.tickets.first().number)
    }

    @Test
    fun aNewerLoadCancelsTheOlderOne() {
        val vm = model("agent@example.test")
        until { vm.state.value.tickets.isNotEmpty() }
        vm.setSearch("Printer")
        vm.setSearch("zzz")
        val end = System.currentTimeMillis() + 1500
        // Waits a fixed 1.5 s rather than for a condition, so a late answer to the Printer search
        // would have time to overwrite the empty zzz result.
        until { System.currentTimeMillis() > end }
        assertEquals(emptyList<Any>(), vm.state.value.tickets)
    }

    @Test
    fun noNextPageAfterTheLastOrAfterAnError() {
        val vm = model("anna@example.test")
        until { vm.state.value.tickets.isNotEmpty() && !vm.state.value.loading }
        // The customer's tickets fit on one page, so page equals lastPage.
        assertEquals(1 to 1, vm.state.value.page to vm.state.value.lastPage)
        vm.loadMore()
        // loading is still false right after the call, so no request was started.
        assertFalse(vm.state.value.loading)
        server.close()
        vm.reload()
        until { vm.state.value.error != null }
        // After the failed reload, loadMore must not retry either.
        vm.loadMore()
        assertFalse(vm.state.value.loading)
    }
}
