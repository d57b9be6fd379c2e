/*
 * Part of the stand-in for the Repertoire JSON server (see ReplacementServer.kt): the data it
 * starts with, a catalogue of public-domain pieces, three musicians with repertoire, follows and
 * activity, one small MusicXML edition, and the demo account that "Try the demo" signs in to.
 */
package app.repertoire.android.stubs

private const val DAY = 86_400L

internal fun Store.seed() {
    listOf(
        "Prelude in C major (WTC I)" to "Johann Sebastian Bach|BWV 846|Piano",
        "Cello Suite No. 1 in G major" to "Johann Sebastian Bach|BWV 1007|Cello",
        "Partita No. 2 in D minor: Chaconne" to "Johann Sebastian Bach|BWV 1004|Violin",
        "Piano Sonata No. 14 “Moonlight”" to "Ludwig van Beethoven|Op. 27 No. 2|Piano",
        "Für Elise" to "Ludwig van Beethoven|WoO 59|Piano",
        "Violin Sonata No. 5 “Spring”" to "Ludwig van Beethoven|Op. 24|Violin and Piano",
        "Nocturne in E-flat major" to "Frédéric Chopin|Op. 9 No. 2|Piano",
        "Prelude in E minor" to "Frédéric Chopin|Op. 28 No. 4|Piano",
        "Ballade No. 1 in G minor" to "Frédéric Chopin|Op. 23|Piano",
        "Gymnopédie No. 1" to "Erik Satie||Piano",
        "Gnossienne No. 1" to "Erik Satie||Piano",
        "Träumerei (Kinderszenen)" to "Robert Schumann|Op. 15 No. 7|Piano",
        "Fantasiestücke" to "Robert Schumann|Op. 73|Clarinet and Piano",
        "Clair de lune (Suite bergamasque)" to "Claude Debussy|L. 75|Piano",
        "Arabesque No. 1" to "Claude Debussy|L. 66|Piano",
        "Piano Sonata No. 11 in A major" to "Wolfgang Amadeus Mozart|K. 331|Piano",
        "Eine kleine Nachtmusik" to "Wolfgang Amadeus Mozart|K. 525|String Quartet",
        "Élégie" to "Gabriel Fauré|Op. 24|Cello and Piano",
        "The Swan (The Carnival of the Animals)" to "Camille Saint-Saëns|R. 125|Cello and Piano",
        "Méditation (Thaïs)" to "Jules Massenet||Violin and Piano",
        "Liebestraum No. 3" to "Franz Liszt|S. 541|Piano",
        "Canon in D" to "Johann Pachelbel|P. 37|Violin / Cello",
    ).forEach { (title, rest) -> rest.split('|').let { addWork(title, it[0], it[1], it[2]) } }
    scores[piece("Prelude in C")] = prelude()
    val clara = member("Clara Novak", "clara", "Piano", "Vienna", "Pianist and teacher; slow practice believer.")
    val jonas = member("Jonas Meyer", "jonas", "Cello", "Leipzig", "Amateur cellist in a community orchestra.")
    val amara = member("Amara Okafor", "amara", "Violin", "Lagos", "Violinist working through the Bach solo works.").apply { public = false }
    follows += listOf(jonas.id to clara.id, clara.id to jonas.id, amara.id to clara.id)
    val at = now()
    rate(clara, "Nocturne in E-flat", "lovedIt", at - 20 * DAY); rate(clara, "Träumerei", "lovedIt", at - 19 * DAY)
    rate(clara, "Für Elise", "itWasFine", at - 18 * DAY); status(clara, "Ballade No. 1", "learning", at - 6 * DAY)
    status(clara, "Liebestraum", "wantToPlay", at - 2 * DAY)
    rate(jonas, "The Swan", "lovedIt", at - 15 * DAY); status(jonas, "Cello Suite No. 1", "learning", at - 9 * DAY)
    status(jonas, "Élégie", "wantToPlay", at - 4 * DAY)
    rate(amara, "Méditation", "lovedIt", at - 12 * DAY); status(amara, "Chaconne", "learning", at - 8 * DAY)
    practised(clara, "Ballade No. 1", 1_800, 1, 24, at - 3 * DAY, "Coda is finally under my fingers.")
    practised(jonas, "Cello Suite No. 1", 1_500, 1, 16, at - DAY, "Prelude at quarter = 60.")
    practised(amara, "Chaconne", 2_400, 1, 32, at - 2 * DAY, null)
    seedDemo()
}

/** The demo account: its own repertoire, follows both ways, practice history and a few notifications. */
internal fun Store.seedDemo(): User {
    val at = now()
    val demo = newUser("Demo Musician", Store.DEMO, "demo-password", at - 30 * DAY).apply {
        verified = true; instrument = "Piano"; region = "Berlin"; bio = "Trying out Repertoire."
    }
    val others = users.values.filter { it.id != demo.id && it.email.endsWith("@repertoire.example") }
    others.forEach { follows += demo.id to it.id; if (it.public) follows += it.id to demo.id }
    rate(demo, "Moonlight", "lovedIt", at - 25 * DAY); rate(demo, "Träumerei", "lovedIt", at - 24 * DAY)
    rate(demo, "Gymnopédie No. 1", "itWasFine", at - 23 * DAY)
    status(demo, "Prelude in C", "learning", at - 14 * DAY); status(demo, "Nocturne in E-flat", "learning", at - 10 * DAY)
    status(demo, "Clair de lune", "wantToPlay", at - 5 * DAY)
    listOf(12, 10, 9, 7, 5, 4, 2, 1).forEachIndexed { i, ago ->
        val (title, from) = if (i % 3 == 2) "Nocturne in E-flat" to 1 else "Prelude in C" to 1 + i * 2
        practised(demo, title, 900L + i * 180, from, from + 3, at - ago * DAY, if (i == 7) "Even sixteenths at last." else null, i == 7)
    }
    weekly[demo.id to piece("Prelude in C")] = Weekly(3, listOf(2, 4, 6))
    others.firstOrNull { it.public }?.let { friend ->
        posts.values.lastOrNull { it.user == demo.id }?.let { p ->
            p.likes += friend.id
            comments += Comment(id(), p.id, friend.id, "Lovely steady tempo!", null, at - DAY + 600)
            notify(demo, friend, "commented on your practice.")
        }
        notify(demo, friend, "started following you.")
    }
    return demo
}

private fun Store.piece(title: String) = pieces.values.first { title in it.title }.id

private fun Store.member(name: String, login: String, instrument: String, region: String, bio: String) =
    newUser(name, "$login@repertoire.example", "$login-password", now() - 60 * DAY).apply {
        verified = true; this.instrument = instrument; this.region = region; this.bio = bio
    }

private fun Store.status(u: User, title: String, status: String, at: Long) = changeStatus(u, piece(title), status, at)

private fun Store.rate(u: User, title: String, rating: String, at: Long) {
    status(u, title, "played", at)
    u.saved.getValue(piece(title)).apply { this.rating = rating; order = u.saved.values.count { it.rating == rating }.toLong() }
}

private fun Store.practised(u: User, title: String, seconds: Long, from: Int, to: Int, at: Long, note: String?, publish: Boolean = true) {
    val day = at - at % DAY
    record(u, "seed-${id()}", piece(title), seconds, from, to, note, at, day, day + DAY)
    if (publish) addPost(u, piece(title), seconds = seconds, note = note, at = at)
}

/** The first four bars of Bach's Prelude in C (BWV 846) as MusicXML, one sixteenth-note figure twice a bar. */
private fun prelude(): ByteArray {
    val bars = listOf("C4 E4 G4 C5 E5", "C4 D4 A4 D5 F5", "B3 D4 G4 D5 F5", "C4 E4 G4 C5 E5")
    val measures = bars.mapIndexed { i, bar ->
        val notes = bar.split(' ').let { it + it.drop(2) }.let { it + it }.joinToString("") { pitch ->
            "<note><pitch><step>${pitch[0]}</step><octave>${pitch[1]}</octave></pitch><duration>1</duration><type>16th</type></note>"
        }
        val attributes = if (i == 0) "<attributes><divisions>4</divisions><key><fifths>0</fifths></key><time><beats>4</beats>" +
            "<beat-type>4</beat-type></time><clef><sign>G</sign><line>2</line></clef></attributes>" else ""
        "<measure number=\"${i + 1}\">$attributes$notes</measure>"
    }.joinToString("")
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<score-partwise version=\"3.1\"><work><work-title>Prelude in C major, BWV 846" +
        "</work-title></work><part-list><score-part id=\"P1\"><part-name>Piano</part-name></score-part></part-list>" +
        "<part id=\"P1\">$measures</part></score-partwise>\n").encodeToByteArray()
}
