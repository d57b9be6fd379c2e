/*
 * The start command (README): runs MainActivity under Robolectric with its server setting pointed
 * at the replacement server, lets the first screen settle, saves a picture of it and prints the
 * path. Run with -Drobolectric.graphicsMode=NATIVE where Robolectric's native graphics load (x86).
 */
package app.repertoire.android.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.repertoire.android.MainActivity
import app.repertoire.android.testing.FakeAndroidKeyStore
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val server = ReplacementServer.start()
        try {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("repertoire", Context.MODE_PRIVATE)
                .edit().putString("server", server.url).commit()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("Repertoire is running against ${server.url}")
            // The session restore runs off the main thread; give it a few seconds to settle.
            repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of the first screen: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }
}
