/*
 * Signs up or logs in by posting trimmed credentials. A reply that needs verification only records
 * the email; any other reply is accepted as the session.
 */
package app.repertoire.android

suspend fun RepertoireModel.authenticateBody(
    signUp: Boolean,
    name: String,
    email: String,
    password: String,
) {
    val body =
        if (signUp) {
            // Only sign-up sends the name and invite code, and the password is never trimmed.
            json(
                "name" to name.trim(),
                "email" to email.trim(),
                "password" to password,
                "invite_code" to inviteCode.trim(),
            )
        } else {
            json("email" to email.trim(), "password" to password)
        }
    val path = if (signUp) "auth/signup" else "auth/login"
    val response = api.obj(path, "POST", body)
    if (response.optBoolean("verification_required")) {
        verificationEmail = response.getString("email")
    } else {
        acceptSession(response)
    }
}
