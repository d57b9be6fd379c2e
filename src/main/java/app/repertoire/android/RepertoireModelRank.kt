package app.repertoire.android

// Ranks a piece against `before` with the played rating and optional difficulty, then reloads the saved list and the
// musician's record.
internal suspend fun RepertoireModel.rankBody(
    rating: Rating,
    before: Piece?,
    difficulty: Int?,
    piece: Piece,
    done: () -> Unit,
) {
    val body = json("played_rating" to rating.key, "before_piece_id" to before?.id)
    // Difficulty goes in the body only when given; otherwise the key is left out.
    if (difficulty != null) body.put("difficulty", difficulty)
    saved = api.list("repertoire/${piece.id}/rank", method = "PUT", body = body, convert = toPiece)
    user = Musician(api.obj("me"))
    revision += 1
    done()
}
