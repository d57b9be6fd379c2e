/*
 * Checks, under Robolectric, that the app opens on the sign-in screen and that the colour, theme,
 * launcher icon and every ID in R resolve to the expected resources.
 */
package app.repertoire.android

import android.content.res.Resources
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startsOnTheSignInScreen() {
        waitFor("Try the demo")
        compose.onNodeWithText("Repertoire").assertExists()
        compose.onNodeWithText("Forgot password?").assertExists()
    }

    @Test
    fun handWrittenResourceIdsResolve() {
        val activity = compose.activity
        assertEquals(0xFF3F51B5.toInt(), activity.getColor(R.color.launcher_background))
        // Index 0 of the typed array is colorPrimary and index 1 is windowActionBar, following the
        // order of the attribute array.
        val a = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary, android.R.attr.windowActionBar))
        assertEquals(0xFF3F51B5.toInt(), a.getColor(0, 0))
        assertEquals(false, a.getBoolean(1, true))
        a.recycle()
        assertEquals(R.style.Theme_Repertoire, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
        val res: Resources = activity.resources
        // Reflection walks each static int in R's nested classes; e.g. field Theme_Repertoire must
        // come back as entry Theme.Repertoire, with dots read as underscores.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals(type.simpleName, res.getResourceTypeName(id))
            assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
        }
    }
}
