/*
 * Fans out the OpenIM SDK's advanced message callbacks to any number of registered listener
 * objects by reflection. installIfNeeded builds one dynamic proxy of OnAdvanceMsgListener and
 * registers it with the SDK's message manager. Each interface call on the proxy goes to dispatch,
 * which finds a same-named method of equal arity on each listener and invokes it. The @Volatile
 * fields record the last registration and the last received message for diagnostics.
 */
package com.example.bluechat.im

import android.os.SystemClock
import android.util.Log
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnAdvanceMsgListener
import io.openim.android.sdk.models.Message
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArraySet

object AdvancedMsgDispatcher : OnAdvanceMsgListener {
    /**
     * Created once and reused, so each install re-registers the same proxy instance.
     */
    @Volatile
    private var proxyListener: Any? = null

    /**
     * Typed Any and matched by method name, so listeners need not implement the interface.
     * Iteration walks a snapshot, so adding or removing during a dispatch doesn't disturb it.
     */
    private val listeners = CopyOnWriteArraySet<Any>()

    @Volatile var isInstalled: Boolean = false
        private set

    @Volatile var lastListenerSetAtMs: Long = 0L
        private set
    @Volatile var lastListenerSetError: String = ""
        private set
    @Volatile var lastRecvAtMs: Long = 0L
        private set
    @Volatile var lastRecvSnippet: String = ""
        private set

    /**
     * isInstalled gates only the first-time log; the listener is set on the SDK on every call. A
     * failure stores the exception message, or its class simple name when the message is blank.
     */
    fun installIfNeeded() {
        if (!isInstalled) {
            isInstalled = true
            Log.i("AdvancedMsgDispatcher", "installIfNeeded first-time")
        }
        val result = kotlin.runCatching {
            if (proxyListener == null) proxyListener = createProxy()
            OpenIMClient.getInstance().messageManager.setAdvancedMsgListener(proxyListener as OnAdvanceMsgListener)
        }
        if (result.isSuccess) {
            lastListenerSetAtMs = SystemClock.elapsedRealtime()
            lastListenerSetError = ""
            Log.i("AdvancedMsgDispatcher", "setAdvancedMsgListener applied")
        }
        result.exceptionOrNull()?.let {
            lastListenerSetError = it.message.orEmpty().ifBlank { it.javaClass.simpleName }
            Log.e("AdvancedMsgDispatcher", "setAdvancedMsgListener failed", it)
        }
    }

    fun addListener(listener: Any) {
        listeners.add(listener)
    }

    fun removeListener(listener: Any) {
        listeners.remove(listener)
    }

    /**
     * Runs only when this object itself is registered with the SDK; installIfNeeded registers the
     * proxy instead.
     */
    override fun onRecvNewMessage(msg: Message?) {
        lastRecvAtMs = SystemClock.elapsedRealtime()
        lastRecvSnippet = msg?.toString().orEmpty().take(200)
        Log.i("AdvancedMsgDispatcher", "onRecvNewMessage listeners=${listeners.size} msg=${msg?.toString().orEmpty().take(200)}")
        listeners.forEach { listener ->
            runCatching {
                // Takes the first public one-argument onRecvNewMessage. A listener without one is
                // skipped, and one that throws is logged without stopping the rest.
                val method = listener.javaClass.methods.firstOrNull { it.name == "onRecvNewMessage" && it.parameterCount == 1 }
                method?.invoke(listener, msg)
            }.onFailure {
                Log.e("AdvancedMsgDispatcher", "dispatch onRecvNewMessage failed listener=${listener.javaClass.name}", it)
            }
        }
    }

    /**
     * Forwards every interface method by name, not only onRecvNewMessage. A null args array, which
     * is passed for no-argument methods, becomes empty so arity matching still works.
     */
    private fun createProxy(): Any {
        return Proxy.newProxyInstance(
            OnAdvanceMsgListener::class.java.classLoader,
            arrayOf(OnAdvanceMsgListener::class.java)
        ) { _, method, args ->
            val callArgs = args ?: emptyArray<Any?>()
            if (method.name == "onRecvNewMessage" && callArgs.size == 1) {
                lastRecvAtMs = SystemClock.elapsedRealtime()
                lastRecvSnippet = callArgs.firstOrNull()?.toString().orEmpty().take(200)
                Log.i("AdvancedMsgDispatcher", "onRecvNewMessage listeners=${listeners.size} msg=${lastRecvSnippet}")
            }
            dispatch(method.name, callArgs)
            // A proxy can't return null for a primitive return type, so a zero of that type is
            // returned.
            defaultReturnValue(method.returnType)
        }
    }

    private fun dispatch(methodName: String, args: Array<out Any?>) {
        listeners.forEach { listener ->
            runCatching {
                dispatchToListener(listener, methodName, args)
            }.onFailure {
                Log.e("AdvancedMsgDispatcher", "dispatch failed method=$methodName listener=${listener.javaClass.name}", it)
            }
        }
    }

    // Prefers an overload whose parameter types accept the given arguments, else the first by name and arity.
    private fun dispatchToListener(listener: Any, methodName: String, args: Array<out Any?>) {
        val methods = listener.javaClass.methods.filter { it.name == methodName && it.parameterCount == args.size }
        if (methods.isEmpty()) return
        // A null argument fits any parameter. An Integer argument fits an int parameter only
        // through isBoxTypeAssignableToPrimitive, since isAssignableFrom is false between a box
        // class and its primitive.
        val exact = methods.firstOrNull { method ->
            method.parameterTypes.withIndex().all { (idx, type) ->
                val arg = args[idx] ?: return@all true
                type.isAssignableFrom(arg.javaClass) || (type.isPrimitive && isBoxTypeAssignableToPrimitive(arg.javaClass, type))
            }
        }
        // If no overload fits, invoke throws IllegalArgumentException, which dispatch catches and
        // logs.
        val target = exact ?: methods.first()
        target.invoke(listener, *args)
    }

    private fun isBoxTypeAssignableToPrimitive(boxed: Class<*>, primitive: Class<*>): Boolean {
        return when (primitive) {
            java.lang.Boolean.TYPE -> boxed == java.lang.Boolean::class.java
            java.lang.Integer.TYPE -> boxed == java.lang.Integer::class.java
            java.lang.Long.TYPE -> boxed == java.lang.Long::class.java
            java.lang.Float.TYPE -> boxed == java.lang.Float::class.java
            java.lang.Double.TYPE -> boxed == java.lang.Double::class.java
            java.lang.Short.TYPE -> boxed == java.lang.Short::class.java
            java.lang.Byte.TYPE -> boxed == java.lang.Byte::class.java
            java.lang.Character.TYPE -> boxed == java.lang.Character::class.java
            else -> false
        }
    }

    private fun defaultReturnValue(returnType: Class<*>): Any? {
        return when (returnType) {
            java.lang.Void.TYPE -> null
            java.lang.Boolean.TYPE -> false
            java.lang.Integer.TYPE -> 0
            java.lang.Long.TYPE -> 0L
            java.lang.Float.TYPE -> 0f
            java.lang.Double.TYPE -> 0.0
            java.lang.Short.TYPE -> 0.toShort()
            java.lang.Byte.TYPE -> 0.toByte()
            java.lang.Character.TYPE -> '\u0000'
            else -> null
        }
    }
}
