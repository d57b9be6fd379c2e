package app.repertoire.android

// Sets or clears a piece's status, then reloads the saved list and the musician's record in separate requests.
internal suspend fun RepertoireModel.setStatusBody(piece: Piece, status: Status?, done: () -> Unit) {
    if (status != null) api.obj("repertoire/${piece.id}", "PUT", json("status" to status.key))
    else api.obj("repertoire/${piece.id}", "DELETE")
    // The change's response is discarded; the full list and the record are fetched again.
    saved = api.list("repertoire", convert = ::Piece)
    user = Musician(api.obj("me"))
    revision += 1
    done()
}
