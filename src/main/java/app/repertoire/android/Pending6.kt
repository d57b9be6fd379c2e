package app.repertoire.android

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable fun ProfileTab(model: RepertoireModel, user: Musician, open: (Page) -> Unit) { Text(user.name) }
@Composable fun PeoplePage(model: RepertoireModel, open: (Page) -> Unit) { Text("People") }
@Composable fun PublicProfile(model: RepertoireModel, id: Long, open: (Page) -> Unit, back: () -> Unit) { Text("Profile") }
@Composable fun EditProfilePage(model: RepertoireModel, user: Musician) { Text("Edit profile") }
@Composable fun ConnectionsPage(model: RepertoireModel, musician: Musician, following: Boolean, open: (Page) -> Unit) { Text(musician.name) }
