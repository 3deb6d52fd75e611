package live.xproject.xplay

import android.app.Application
import live.xproject.xplay.core.ServiceLocator

/** The process's Application: wires the app's services before any screen reads them. */
class XPlayApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }
}
