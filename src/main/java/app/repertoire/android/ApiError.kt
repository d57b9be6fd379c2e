package app.repertoire.android

/** Error carrying the response status and whether it came from a gateway. */
class ApiError(val status: Int, message: String, val gateway: Boolean = false) : Exception(message)
