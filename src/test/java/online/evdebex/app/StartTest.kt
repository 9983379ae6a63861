/*
 * Checks that a signed-out launch shows the title, the sign-in form and both account tabs.
 */
package online.evdebex.app

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun signedOutStartShowsTheLoginScreen() {
        launch("wait:EvdeBex", "wait:Sign in", "wait:Customer", "wait:Agent")
    }
}
