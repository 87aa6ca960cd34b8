/*
 * The app's start on a desktop: creates MainActivity under Robolectric (the device's part) from an
 * intent, shows the content it kept in a window, passes the Escape key to onBackPressed and idles
 * the main looper until the window closes. The app's log goes to standard output. Run only when
 * named: mvn test -Dtest=Start [-Ddebuggable=true -Dmission=ID -Dseed=N] [-Dlink=zdc://licence?key=…]
 */
package app.zenvenia.android

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.awt.ComposePanel
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Robolectric's runner sets headless; the window needs AWT with a display.
        System.setProperty("java.awt.headless", "false")
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // As a debug build would have it, so that the mission and seed extras count.
        if (System.getProperty("debuggable") == "true") app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("mission")?.let { intent.putExtra("mission", it) }
        System.getProperty("seed")?.let { intent.putExtra("seed", it.toLong()) }
        System.getProperty("link")?.let { intent.data = Uri.parse(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val closed = CountDownLatch(1)
        SwingUtilities.invokeAndWait {
            val frame = JFrame("app.zenvenia.android")
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) = closed.countDown()
            })
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
                if (e.id == KeyEvent.KEY_PRESSED && e.keyCode == KeyEvent.VK_ESCAPE) {
                    activity.onBackPressed()
                    if (activity.isFinishing) frame.dispose()
                }
                false
            }
            frame.contentPane.add(ComposePanel().apply { setContent { activity.content!!() } })
            frame.setSize(420, 860)
            frame.isVisible = true
        }
        while (!closed.await(20, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }
}
