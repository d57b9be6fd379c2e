/*
 * Compose screens for the two account flows that use an emailed code: confirming an email address
 * and resetting a password. Each screen keeps its inputs in Compose state and disables its buttons
 * while model.busy is set. Each also runs a one-second countdown that locks its resend button.
 * Requests go through model.verify, model.requestCode and model.resetPassword, and the callback
 * given to requestCode is where each screen restarts its cooldown.
 */
package app.repertoire.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.delay

@Composable
fun VerifyEmail(model: RepertoireModel) {
    // Renders nothing without a pending address; the saved state below is keyed on email, so a
    // different address starts with an empty code and a fresh cooldown.
    val email = model.verificationEmail ?: return
    val code = rememberSaveable(email) { mutableStateOf("") }
    // Starts at 30, so resending is locked for the first 30 seconds the screen is shown.
    val cooldown = rememberSaveable(email) { mutableIntStateOf(30) }
    val focus = LocalFocusManager.current

    // Keyed on the count itself: each decrement restarts this effect, which waits a second and
    // decrements again, giving 30, 29, …, 0 and stopping at zero; setting 30 from a resend
    // callback starts it over.
    LaunchedEffect(cooldown.intValue) {
        if (cooldown.intValue > 0) {
            delay(1_000)
            cooldown.intValue -= 1
        }
    }
    BackHandler(enabled = !model.busy) { model.leaveVerification() }
    Form {
        SectionTitle("Verify your email")
        Text("Enter the code sent to $email.")
        // Input is cut to 64 characters, so pasting longer text keeps only the first 64.
        Field("Verification code", code.value, { code.value = it.take(64) }, KeyboardType.Ascii)
        Button(
            onClick = {
                focus.clearFocus()
                model.verify(code.value)
            },
            enabled = !model.busy && code.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Verify") }
        TextButton(
            onClick = { model.requestCode(email, false) { cooldown.intValue = 30 } },
            enabled = cooldown.intValue == 0 && !model.busy,
        ) {
            // With 12 seconds left the label reads "Resend code in 12s"; at zero it reads "Resend
            // code".
            Text(
                if (cooldown.intValue == 0) "Resend code"
                else "Resend code in ${cooldown.intValue}s",
            )
        }
        TextButton(onClick = model::leaveVerification, enabled = !model.busy) {
            Text("Back to sign in")
        }
    }
}

@Composable
fun ResetPassword(model: RepertoireModel, initialEmail: String, close: () -> Unit) {
    // Every field except password is saveable, so after recreation the typed password is empty
    // while email, step and code are restored.
    val email = rememberSaveable { mutableStateOf(initialEmail) }
    val sent = rememberSaveable { mutableStateOf(false) }
    // Starts at 0; the cooldown only matters in the sent step, which first sets it to 30.
    val cooldown = rememberSaveable { mutableIntStateOf(0) }
    val code = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val focus = LocalFocusManager.current

    LaunchedEffect(cooldown.intValue) {
        if (cooldown.intValue > 0) {
            delay(1_000)
            cooldown.intValue -= 1
        }
    }
    BackHandler(enabled = !model.busy, onBack = close)
    Form {
        SectionTitle(
            if (sent.value) "Choose a new password" else "Reset your password",
        )
        // sent selects the step: request a code first, then enter it with a new password.
        if (sent.value) {
            Text("If ${email.value} has an account, we sent it a reset code.")
            Field("Reset code", code.value, { code.value = it.take(64) }, KeyboardType.Ascii)
            Field(
                "New password",
                password.value,
                { password.value = it },
                KeyboardType.Password,
            )
            // The button stays disabled until a code is entered and the password has at least 8
            // characters.
            Button(
                onClick = {
                    focus.clearFocus()
                    model.resetPassword(email.value, code.value, password.value, close)
                },
                enabled = !model.busy && code.value.isNotBlank() && password.value.length >= 8,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Reset password") }
            TextButton(
                onClick = { model.requestCode(email.value, true) { cooldown.intValue = 30 } },
                enabled = cooldown.intValue == 0 && !model.busy,
            ) {
                Text(
                    if (cooldown.intValue == 0) "Resend code"
                    else "Resend code in ${cooldown.intValue}s",
                )
            }
        } else {
            Field("Email", email.value, { email.value = it }, KeyboardType.Email)
            Button(
                onClick = {
                    focus.clearFocus()
                    model.requestCode(email.value, true) {
                        // The step switch and the 30-second lock happen together inside the same
                        // requestCode callback.
                        sent.value = true
                        cooldown.intValue = 30
                    }
                },
                enabled = email.value.isNotBlank() && !model.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Send reset code") }
        }
        TextButton(onClick = close, enabled = !model.busy) { Text("Back to sign in") }
    }
}
