/*
 * Defines fixed-text composable lambdas with a RowScope receiver, ready to pass as the content of
 * row-based Material buttons.
 */
package app.repertoire.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button content lambdas for the account screens.
internal val verifyEmailButton: @Composable RowScope.() -> Unit = { Text("Verify email") }
internal val backToSignInText: @Composable RowScope.() -> Unit = { Text("Back to sign in") }
internal val resetPasswordButton: @Composable RowScope.() -> Unit = { Text("Reset password") }
internal val sendResetCodeButton: @Composable RowScope.() -> Unit = { Text("Send reset code") }
/**
 * Shows the same text as backToSignInText, but the two are separate values, so editing one leaves
 * the other unchanged.
 */
internal val backToSignInLinkText: @Composable RowScope.() -> Unit = { Text("Back to sign in") }
