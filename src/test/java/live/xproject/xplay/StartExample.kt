package live.xproject.xplay

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.time.Duration
import live.xproject.xplay.stubs.StandIns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/**
 * The start: the real MainActivity, with the real Application, under its host (Robolectric), the
 * stand-ins running. Lets it settle, prints the text on screen and saves a PNG of it where
 * Robolectric's native graphics load (x86_64). Run by `bash tools/start.sh`; surefire's default
 * includes don't match this name, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        StandIns.start()
        // Frames come as the clock moves on, not as fast as they are asked for: the intro is seen.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Prints each screen as it comes, until one has stayed for five seconds of the device's time.
        var last = MainActivityTest.texts(activity)
        println("== on screen at start ==")
        last.forEach(::println)
        var same = 0
        MainActivityTest.settle(activity) { seen ->
            if (seen != last) { println("== on screen =="); seen.forEach(::println); last = seen; same = 0 }
            seen.isNotEmpty() && ++same >= 50
        }
        runCatching {
            val view = activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            val png = File("target/start.png")
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== saved ${png.absolutePath} ==")
        }.onFailure { println("== no PNG on this machine: $it ==") }
    }
}
