package live.xproject.xplay.stubs

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import live.xproject.xplay.core.ServiceLocator
import live.xproject.xplay.data.remote.ConfigApi
import live.xproject.xplay.data.remote.NetworkModule
import live.xproject.xplay.data.remote.XtreamApi
import live.xproject.xplay.data.repository.XtreamRepository

/**
 * A slow or failing answer from the stand-ins, for one call: the signed-in panel's API
 * (XtreamRepository's) or the services' API (NetworkModule.configApi) is wrapped so that a
 * [method] call with an argument [arg] (a panel argument, or a query value of the service's URL)
 * first waits or fails on the thread that makes it, then goes to the stand-in as before.
 */
object ServerCalls {
    /** That call is answered once the returned gate opens. */
    fun hold(method: String, arg: String): CountDownLatch = CountDownLatch(1).also { gate -> wrap(method, arg) { gate.await() } }

    /** The next such call fails, as a dropped connection does. */
    fun failOnce(method: String, arg: String) {
        val left = AtomicInteger(1)
        wrap(method, arg) { if (left.getAndDecrement() > 0) throw IOException("connection reset") }
    }

    private fun wrap(method: String, arg: String, before: () -> Unit) {
        fun <T> around(type: Class<T>, real: Any): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            val args = a.orEmpty()
            if (m.name == method && args.any { "$it" == arg || "$it".contains("=$arg&") }) before()
            try { m.invoke(real, *args) } catch (e: InvocationTargetException) { throw e.targetException }
        }
        if (XtreamApi::class.java.methods.any { it.name == method }) {
            val api = XtreamRepository::class.java.getDeclaredField("api").apply { isAccessible = true }
            api.set(ServiceLocator.xtream, around(XtreamApi::class.java, api.get(ServiceLocator.xtream)!!))
        } else {
            NetworkModule.configApi // made first, so that its Lazy holds the real API to wrap
            val lazy = NetworkModule::class.java.getDeclaredField("configApi\$delegate").apply { isAccessible = true }.get(NetworkModule)
            val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            value.set(lazy, around(ConfigApi::class.java, value.get(lazy)))
        }
    }
}
