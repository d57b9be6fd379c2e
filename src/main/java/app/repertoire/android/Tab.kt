/*
 * Defines the app's four tabs, each with a title and a filled material icon; entries returns them
 * in the order they are declared here.
 */
package app.repertoire.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val title: String, val icon: ImageVector) {
    Library("My Repertoire", Icons.Filled.LibraryMusic),
    Search("Search", Icons.Filled.Search),
    Discover("Discover", Icons.Filled.Groups),
    Profile("Profile", Icons.Filled.Person)
}
