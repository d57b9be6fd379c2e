/*
 * Lists every screen the app can show as a sealed set, so an exhaustive when over Page must handle
 * each case. Screens that need context carry it as data, such as a profile id, a piece or a post.
 */
package app.repertoire.android

sealed interface Page {
    data object People : Page
    data object Notifications : Page
    data object Practice : Page
    data class Profile(val id: Long) : Page
    data object EditProfile : Page
    data class Plan(val piece: Piece, val showTimeline: Boolean = false) : Page
    data class ProfilePieces(val status: Status) : Page
    data class Details(val piece: Piece) : Page
    data object PracticeHistory : Page
    data object Settings : Page
    data object Themes : Page
    data object Preferences : Page
    data object Manual : Page
    data class Connections(val musician: Musician, val following: Boolean) : Page
    data object ProfileCode : Page

    data class Comments(val post: Post) : Page

    data object Referral : Page
}
