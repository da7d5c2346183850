package adsmanager.core.adqualitykit.monitors

import adsmanager.core.adqualitykit.AdQualityLogger
import android.content.Intent
import android.os.Build
import java.lang.reflect.Field
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Proxies the system activity manager so that each activity-start request is
 * checked before it runs. A check returning false suppresses the start.
 */
object ActivityStartHook {
    @Volatile
    private var onStart: ((Intent) -> Boolean)? = null

    /** True while our proxy holds the system reference. */
    @Volatile
    var isInstalled: Boolean = false
        private set

    private var replaced: Replaced? = null

    private val logger = AdQualityLogger(AdQualityLogger.Component.INIT)

    /**
     * Starts watching. `onStart` returns true to let the start through, false to
     * block it.
     */
    @Synchronized
    fun install(onStart: (Intent) -> Boolean): Boolean {
        this.onStart = onStart
        if (isInstalled) return true

        isInstalled = try {
            replaced = replaceActivityManagerProxy()
            true
        } catch (e: Throwable) {
            logger.error("ad quality cannot watch activity starts error=%s", e.javaClass.simpleName)
            false
        }
        return isInstalled
    }

    /** Stops watching and restores the system reference when nothing replaced ours. */
    @Synchronized
    fun uninstall() {
        onStart = null
        val current = replaced ?: return
        try {
            if (current.restoreIfStillOurs()) {
                replaced = null
                isInstalled = false
                logger.info("ad quality stopped watching activity starts")
            }
        } catch (e: Throwable) {
            logger.error("ad quality cannot stop watching activity starts error=%s", e.javaClass.simpleName)
        }
    }

    private fun replaceActivityManagerProxy(): Replaced {
        // The hidden interface and its accessor moved across Android versions.
        val (singletonClassName, fieldName, interfaceName) = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                Triple("android.app.ActivityTaskManager", "IActivityTaskManagerSingleton", "android.app.IActivityTaskManager")
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Triple("android.app.ActivityManager", "IActivityManagerSingleton", "android.app.IActivityManager")
            else ->
                Triple("android.app.ActivityManagerNative", "gDefault", "android.app.IActivityManager")
        }

        val holderClass = Class.forName(singletonClassName)
        val holderField = holderClass.getDeclaredField(fieldName).apply { isAccessible = true }
        val holder = holderField.get(null)

        val singletonClass = Class.forName("android.util.Singleton")
        val original = singletonClass.getMethod("get").invoke(holder)
            ?: error("$singletonClassName has no activity manager yet")

        val interfaceClass = Class.forName(interfaceName)
        val proxy = Proxy.newProxyInstance(
            interfaceClass.classLoader,
            arrayOf(interfaceClass),
            Handler(original),
        )
        val instanceField = singletonClass.getDeclaredField("mInstance").apply { isAccessible = true }
        return Replaced(holder!!, instanceField, original, proxy!!).also {
            it.replace()
            logger.info("ad quality watching activity starts")
        }
    }

    class Handler(private val original: Any) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
            val name = method.name
            if (name.startsWith("startActivit") && args != null) {
                if (!allowStart(args)) {
                    // startActivity* methods report a result code; a blocked start
                    // reports success instead of throwing.
                    return if (method.returnType == Int::class.javaPrimitiveType) START_SUCCESS else null
                }
            }
            return try {
                if (args == null) method.invoke(original) else method.invoke(original, *args)
            } catch (e: InvocationTargetException) {
                // Rethrow the original manager's own failure.
                throw e.targetException
            }
        }

        private fun allowStart(args: Array<Any?>): Boolean {
            val gate = onStart ?: return true
            // The Intent is found by type rather than by a fixed argument position.
            for (arg in args) {
                val intents = when (arg) {
                    is Intent -> listOf(arg)
                    is Array<*> -> arg.filterIsInstance<Intent>()
                    else -> continue
                }
                for (intent in intents) {
                    val allowed = try {
                        gate(intent)
                    } catch (e: Throwable) {
                        // A failing check lets the start through.
                        logger.error("ad quality activity start check failed error=%s", e.javaClass.simpleName)
                        true
                    }
                    if (!allowed) return false
                }
            }
            return true
        }
    }

    class Replaced(
        private val holder: Any,
        private val instance: Field,
        private val original: Any,
        private val proxy: Any,
    ) {
        fun replace() {
            synchronized(holder) {
                instance.set(holder, proxy)
            }
        }

        /** Restores the original only while ours is still installed. */
        fun restoreIfStillOurs(): Boolean = synchronized(holder) {
            if (instance.get(holder) !== proxy) {
                false
            } else {
                instance.set(holder, original)
                true
            }
        }
    }

    private const val START_SUCCESS = 0
}
