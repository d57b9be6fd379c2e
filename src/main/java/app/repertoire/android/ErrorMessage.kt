package app.repertoire.android

import java.io.IOException

// Translates a failure into a sentence a musician can act on. API and state errors show their own message; connection
// failures and anything else get a fixed text.
fun message(failure: Exception): String = when (failure) {
    is ApiError -> failure.message ?: "Something went wrong. Try again."
    is IllegalStateException -> failure.message ?: "Something went wrong. Try again."
    is IOException -> "Couldn\u2019t connect to the server. Check your connection and try again."
    else -> "Something went wrong. Try again."
}
