package com.alnenix.authenticator.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.alnenix.authenticator.AuthUiState
import com.alnenix.authenticator.R

@Composable
fun PairScreen(
    state: AuthUiState,
    onAccountChange: (String) -> Unit,
    onSecretChange: (String) -> Unit,
    onEmailCodeChange: (String) -> Unit,
    onPairClick: () -> Unit,
    onConfirmPair: () -> Unit,
    onResendPairCode: () -> Unit,
) = Page("Pair this phone with the CRM", state) {
    OutlinedTextField(
        state.account, onAccountChange, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text("CRM username or mobile number") },
    )
    OutlinedTextField(
        state.secret, onSecretChange, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text("Password or PIN") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    Button(onPairClick, enabled = !state.busy) { Text("Pair") }
    if (state.emailCodeSent) {
        OutlinedTextField(
            state.emailCode, onEmailCodeChange, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("4-digit code from your email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        Button(onConfirmPair, enabled = !state.busy) { Text("Confirm pairing") }
        OutlinedButton(onResendPairCode, enabled = !state.busy) { Text("Resend code") }
    }
}

/**
 * Each new lockNonce (a lock, or a tap on the login request) asks for the unlock at once.
 */
@Composable
fun LockScreen(state: AuthUiState, onUnlock: () -> Unit) = Page(stringResource(R.string.app_name), state) {
    LaunchedEffect(state.lockNonce) { if (state.lockNonce > 0) onUnlock() }
    Text("Paired with ${state.displayName}")
    if (state.waiting) Text("A website login is waiting.")
    Button(onUnlock, enabled = !state.busy) { Text("Unlock") }
}

@Composable
fun HomeScreen(
    state: AuthUiState,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    onUnpair: () -> Unit,
) = Page(state.displayName, state) {
    Text(state.userType)
    if (state.waiting) {
        Text("A website login is waiting for your approval.")
        Button(onApprove, enabled = !state.busy) { Text("Approve") }
        OutlinedButton(onDeny, enabled = !state.busy) { Text("Decline") }
    } else {
        Text("No login is waiting.")
    }
    OutlinedButton(onUnpair, enabled = !state.busy) { Text("Unpair this phone") }
}

@Composable
private fun Page(title: String, state: AuthUiState, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        content()
        state.info?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
