/*
 * Renders a Compose login flow driven by the state that LoginViewModel exposes. LoginScreen
 * collects that state, picks one of three private step composables from state.step, and shows a
 * shared error line and setup hint below whichever step is active. Each step reads the same
 * LoginUiState snapshot. It writes back only through model.update with a copy lambda, or through
 * submit, chooseContext and back, so the view model decides every move between steps. SubmitButton
 * is shared by the credentials and two-factor steps. The optional onBack callback turns the screen
 * into its add-account variant.
 */
package online.evdebex.app.ui.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import online.evdebex.app.R
import online.evdebex.app.ui.components.HelpButton

/**
 * Login screen with the steps credentials, context choice and two-factor.
 * A non-null [onBack] shows the add-account hint and a back button.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel, onBack: (() -> Unit)? = null) {
    // Each new state emitted while the lifecycle is at least STARTED triggers recomposition, and
    // every child below reads this one snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // When onBack is null no handler is registered, so system back goes to whatever handler sits
    // below this screen.
    if (onBack != null) BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize()) {
        // The inset paddings come before verticalScroll, so the status bar, navigation bar and
        // keyboard shrink the scroll viewport instead of covering fields. The 24dp padding comes
        // after it, so that padding scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            if (onBack != null) {
                Text(
                    stringResource(R.string.add_account_hint),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(24.dp))
            // widthIn is applied before fillMaxWidth, so the card fills narrow screens but stops
            // at 420dp on wide ones. On a 600dp-wide window it is 420dp and centred by the column.
            Card(Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Only one step's fields are composed at a time. Switching steps is left to
                    // the view model, which changes state.step.
                    when (state.step) {
                        LoginStep.Credentials -> CredentialsStep(state, viewModel)
                        LoginStep.ChooseContext -> ContextStep(state, viewModel)
                        LoginStep.TwoFactor -> TwoFactorStep(state, viewModel)
                    }
                    // A literal error message wins over a resource one.
                    (state.error ?: state.errorRes?.let { stringResource(it) })?.let { msg ->
                        Text(
                            msg,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The setup hint is independent of the step and of the error, so it can appear
                    // together with an error message.
                    if (state.setupRequired) {
                        Text(
                            stringResource(R.string.agent_setup_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            if (onBack != null) {
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
            }
        }
        // The help button is placed after the column inside the Box, so it draws on top at the
        // top-right corner and stays fixed while the column scrolls. Its own safeDrawingPadding
        // keeps it clear of the status bar.
        HelpButton(
            titleRes = R.string.help_login_title,
            textRes = R.string.help_login,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .safeDrawingPadding()
                .padding(8.dp),
        )
    }
}

/**
 * The list pairs the agent flag with its label, and forEachIndexed supplies each segment's
 * position so itemShape rounds only the outer ends; the count of 2 matches the list length.
 * Picking a role clears both error fields so a message from the previous attempt does not linger.
 * Editing email or password only copies the new text and leaves any error shown. The keyboard Done
 * action on the password field calls the same submit as the button.
 */
@Composable
private fun CredentialsStep(state: LoginUiState, model: LoginViewModel) {
    Text(stringResource(R.string.login_title), style = MaterialTheme.typography.titleLarge)
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        listOf(false to R.string.login_as_customer, true to R.string.login_as_agent)
            .forEachIndexed { i, (agent, labelRes) ->
                SegmentedButton(
                    selected = state.agent == agent,
                    onClick = { model.update { copy(agent = agent, error = null, errorRes = null) } },
                    shape = SegmentedButtonDefaults.itemShape(index = i, count = 2),
                    label = { Text(stringResource(labelRes)) },
                )
            }
    }
    OutlinedTextField(
        value = state.email,
        onValueChange = { v -> model.update { copy(email = v) } },
        label = { Text(stringResource(R.string.email)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        modifier = Modifier.fillMaxWidth(),
    )
    // PasswordVisualTransformation only masks what is drawn; state.password still holds the typed
    // characters.
    OutlinedTextField(
        value = state.password,
        onValueChange = { v -> model.update { copy(password = v) } },
        label = { Text(stringResource(R.string.password)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { model.submit() }),
        modifier = Modifier.fillMaxWidth(),
    )
    SubmitButton(R.string.login_button, state.loading) { model.submit() }
}

/**
 * Each context card passes its contactId to chooseContext. The click is disabled while loading, so
 * only one choice is sent at a time, and a spinner shows in the meantime. The back button stays
 * active during loading.
 */
@Composable
private fun ContextStep(state: LoginUiState, model: LoginViewModel) {
    Text(stringResource(R.string.choose_context_title), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.choose_context_help), style = MaterialTheme.typography.bodyMedium)
    state.contexts.forEach { context ->
        Card(Modifier.fillMaxWidth().clickable(!state.loading) { model.chooseContext(context.contactId) }) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {
                Text(context.company.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    context.service.name,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    if (state.loading) CircularProgressIndicator(Modifier.size(28.dp))
    TextButton(onClick = { model.back() }) { Text(stringResource(R.string.back)) }
}

/**
 * The hint text depends on twoFactorByEmail, and the field's label and keyboard depend on
 * useRecoveryCode. Normal codes get a numeric password keyboard, while recovery codes get an ASCII
 * one because they are not purely digits.
 */
@Composable
private fun TwoFactorStep(state: LoginUiState, model: LoginViewModel) {
    Text(stringResource(R.string.two_factor_title), style = MaterialTheme.typography.titleLarge)
    Text(
        stringResource(if (state.twoFactorByEmail) R.string.two_factor_email else R.string.two_factor_app),
        style = MaterialTheme.typography.bodyMedium,
    )
    OutlinedTextField(
        value = state.code,
        onValueChange = { v -> model.update { copy(code = v) } },
        label = {
            Text(stringResource(if (state.useRecoveryCode) R.string.recovery_code else R.string.two_factor_code))
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (state.useRecoveryCode) KeyboardType.Ascii else KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { model.submit() }),
        modifier = Modifier.fillMaxWidth(),
    )
    SubmitButton(R.string.verify, state.loading) { model.submit() }
    // Toggling the mode also empties the code, so digits typed for one kind of code are not
    // submitted as the other kind.
    TextButton(onClick = {
        model.update { copy(useRecoveryCode = !useRecoveryCode, code = "") }
    }) {
        Text(
            stringResource(
                if (state.useRecoveryCode) R.string.use_code else R.string.use_recovery_code,
            ),
        )
    }
    // Back here goes through the view model rather than onBack, so leaving this step is a state
    // change and does not leave the screen.
    TextButton(onClick = { model.back() }) { Text(stringResource(R.string.back)) }
}

/**
 * The button is disabled while loading, so repeated taps cannot start a second submit. The 20dp
 * spinner replaces the label inside the full-width button, so the layout does not jump when
 * loading starts or ends.
 */
@Composable
private fun SubmitButton(labelRes: Int, loading: Boolean, onClick: () -> Unit) {
    Button(onClick = onClick, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(stringResource(labelRes))
        }
    }
}
