/*
 * Watches the user's input on activities by wrapping each window's callback: every touch, key or
 * motion event counts as activity, and touch down/up is reported separately. detachAll puts the
 * original callbacks back.
 */
package adsmanager.core.internal

import android.app.Activity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

class IdleInputHook(
    private val onActivity: () -> Unit,
    private val onTouchDown: (Boolean) -> Unit,
) {
    private val attached = mutableListOf<Pair<WeakReference<Window>, Window.Callback>>()

    fun attach(activity: Activity) {
        val window = activity.window ?: return
        attached.removeAll { (ref, cb) -> ref.get() == null || (cb as? Activity)?.isDestroyed == true }
        if (attached.any { it.first.get() === window }) return
        val original = window.callback ?: return
        val wrapper = Proxy.newProxyInstance(Window.Callback::class.java.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            when (val event = args?.firstOrNull()) {
                is MotionEvent -> {
                    onActivity()
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> onTouchDown(true)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onTouchDown(false)
                    }
                }
                is KeyEvent -> onActivity()
            }
            try {
                method.invoke(original, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        } as Window.Callback
        window.callback = wrapper
        attached.add(WeakReference(window) to original)
    }

    fun detachAll() {
        attached.forEach { (window, original) -> window.get()?.callback = original }
        attached.clear()
    }
}
