/*
 * Caches user avatar URLs by trimmed user ID in a memory map backed by SharedPreferences, and
 * fills gaps by calling the OpenIM SDK's user and friendship managers through reflection. init
 * loads the stored entries into memory and rewrites old hosts with migrateUrl, while put and
 * putAll trim, reject device file paths, migrate, then write both layers. getOrFetch reads memory,
 * then disk, then the server, and fetchMissing does the same for a batch. pendingFetches keeps two
 * requests for the same ID from overlapping, and preloadFromFriendList bulk-loads friends' avatars
 * and then notifies listeners. Until init runs, prefs is null, so every write reaches memory only.
 */
package com.example.bluechat.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

object AvatarCache {
    private const val TAG = "AvatarCache"
    private const val PREF_NAME = "avatar_cache"
    /**
     * The disk key is this prefix plus the trimmed user ID, and init strips the prefix to get the
     * ID back, so changing it leaves existing entries unreadable.
     */
    private const val KEY_PREFIX = "face_"

    /**
     * Values here have already been passed through migrateUrl, except disk hits promoted by
     * getOrFetch, which init has already migrated.
     */
    private val memoryCache = ConcurrentHashMap<String, String>()
    /**
     * Holds IDs whose server request is in flight. fetchFromServer claims an ID through add, which
     * returns false if it is already present, and every completion path removes the ID again.
     */
    private val pendingFetches: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Null until init, and every use goes through a safe call, so disk reads and writes before
     * init are silently skipped.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Listeners are matched by instance, so removing one needs the same lambda object that was
     * added.
     */
    private val preloadListeners = java.util.concurrent.ConcurrentHashMap.newKeySet<() -> Unit>()

    fun addPreloadListener(listener: () -> Unit) {
        preloadListeners.add(listener)
    }

    fun removePreloadListener(listener: () -> Unit) {
        preloadListeners.remove(listener)
    }

    /**
     * Each listener is wrapped in runCatching, so a throwing listener neither stops the others nor
     * escapes into the SDK callback.
     */
    private fun notifyPreloadComplete() {
        preloadListeners.forEach { listener ->
            runCatching { listener() }
        }
    }

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        var migrated = 0
        // One editor collects all rewrites and is applied once, and only if at least one value
        // changed.
        val editor = prefs?.edit()
        // Only non-blank String values under the prefix are loaded, and other keys are ignored.
        prefs?.all?.forEach { (key, value) ->
            if (key.startsWith(KEY_PREFIX) && value is String && value.isNotBlank()) {
                val userId = key.removePrefix(KEY_PREFIX)
                val migratedUrl = migrateUrl(value)
                // Memory always gets the migrated URL, but disk is rewritten only when migration
                // changed it. A stored URL on a legacy host ends up on the current host in both
                // layers.
                memoryCache[userId] = migratedUrl
                if (migratedUrl != value) {
                    editor?.putString(key, migratedUrl)
                    migrated++
                }
            }
        }
        if (migrated > 0) {
            editor?.apply()
            Log.i(TAG, "init: migrated $migrated cached avatar URLs from old IP")
        }
    }

    // Rewrites avatar URLs that point at legacy server addresses to the current host.
    fun migrateUrl(url: String): String {
        return url
            .replace("http://203.0.113.10:10005", "https://media.example:8443")
            .replace("http://203.0.113.11:10005", "https://media.example:8443")
            .replace("http://203.0.113.12:10005", "https://media.example:8443")
            .replace("https://203.0.113.12:10005", "https://media.example:8443")
            .replace("http://media.example", "https://media.example")
    }

    /**
     * Clearing pendingFetches does not cancel requests already sent, and a success that arrives
     * later still writes through putAll.
     */
    fun clear() {
        memoryCache.clear()
        pendingFetches.clear()
        prefs?.edit()?.clear()?.apply()
        Log.i(TAG, "clear: all avatar cache cleared")
    }

    /**
     * Reads memory only, with no disk lookup or fetch, and a blank ID gives null.
     */
    fun get(userId: String): String? {
        val key = userId.trim()
        if (key.isBlank()) return null
        return memoryCache[key]
    }

    fun put(userId: String, faceUrl: String) {
        val key = userId.trim()
        val value = faceUrl.trim()
        if (key.isBlank() || value.isBlank()) {
            Log.d(TAG, "put: rejected empty value for userId=$userId faceUrl=$faceUrl")
            return
        }
        // put never caches a device file path, so values it writes are always remote URLs.
        if (isLocalFilePath(value)) {
            Log.w(TAG, "put: skipping local file path for user $key: $value")
            return
        }
        val migrated = migrateUrl(value)
        Log.d(TAG, "put: caching avatar for user $key: $migrated")
        memoryCache[key] = migrated
        prefs?.edit()?.putString(KEY_PREFIX + key, migrated)?.apply()
    }

    private fun isLocalFilePath(path: String): Boolean {
        val p = path.trim()
        if (p.isBlank()) return false
        if (p.startsWith("http://") || p.startsWith("https://")) return false
        return p.startsWith("/") || p.contains("/data/") || p.contains("/storage/")
    }

    /**
     * All valid entries go through one editor with a single apply. Entries with a blank ID or URL
     * are dropped silently, and local paths are logged and skipped.
     */
    fun putAll(faces: Map<String, String>) {
        if (faces.isEmpty()) return
        val editor = prefs?.edit()
        var count = 0
        faces.forEach { (uid, face) ->
            val key = uid.trim()
            val value = face.trim()
            if (key.isNotBlank() && value.isNotBlank() && !isLocalFilePath(value)) {
                val migrated = migrateUrl(value)
                memoryCache[key] = migrated
                editor?.putString(KEY_PREFIX + key, migrated)
                count++
            } else if (isLocalFilePath(value)) {
                Log.w(TAG, "putAll: skipping local file path for user $key")
            }
        }
        editor?.apply()
        if (count > 0) Log.i(TAG, "putAll: cached $count avatar URLs")
    }

    /**
     * The callback runs synchronously on a memory or disk hit, and later, on whatever thread the
     * SDK uses, when a fetch is needed.
     */
    fun getOrFetch(userId: String, callback: (String?) -> Unit) {
        val key = userId.trim()
        if (key.isBlank()) {
            callback(null)
            return
        }

        // L1 memory
        val memValue = memoryCache[key]
        if (!memValue.isNullOrBlank()) {
            callback(memValue)
            return
        }

        // L2 disk
        val diskValue = prefs?.getString(KEY_PREFIX + key, null)?.trim()
        // A disk hit is copied into memory so the next lookup stops at the first layer.
        if (!diskValue.isNullOrBlank()) {
            memoryCache[key] = diskValue
            callback(diskValue)
            return
        }

        // L3 network: the callback gets what putAll cached (migrated URL; no device file path)
        fetchFromServer(listOf(key)) { _ ->
            callback(memoryCache[key])
        }
    }

    /**
     * Example: ["a", " a ", "", "b"] with "b" already cached fetches only ["a"]. The callback
     * receives the fetched map with trimmed but unmigrated URLs, or an empty map when nothing
     * needs fetching.
     */
    fun fetchMissing(userIds: Collection<String>, callback: ((Map<String, String>) -> Unit)? = null) {
        val toFetch = userIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { memoryCache[it].isNullOrBlank() }
            .filter { prefs?.getString(KEY_PREFIX + it, null).isNullOrBlank() }
            .distinct()
        if (toFetch.isEmpty()) {
            callback?.invoke(emptyMap())
            return
        }
        fetchFromServer(toFetch, callback)
    }

    private fun fetchFromServer(userIds: List<String>, callback: ((Map<String, String>) -> Unit)?) {
        // filter with add both selects and claims IDs in one step, so an ID another caller is
        // fetching is left out of this request.
        val toFetch = userIds.filter { pendingFetches.add(it) }
        if (toFetch.isEmpty()) {
            Log.i(TAG, "fetchFromServer: toFetch is empty, all pending")
            callback?.invoke(emptyMap())
            return
        }
        Log.i(TAG, "fetchFromServer: fetching ${toFetch.size} users: $toFetch")

        // The manager and method are looked up by reflection again on every call, because nothing
        // caches them.
        val userManager = resolveUserManager()
        val method = userManager?.let { resolveGetUsersInfoMethod(it) }
        Log.i(TAG, "fetchFromServer: userManager=${userManager?.javaClass?.simpleName}, method=${method?.name}")

        if (userManager != null && method != null) {
            val cb = object : OnBase<Any> {
                override fun onError(code: Int, error: String?) {
                    Log.e(TAG, "fetchFromServer onError: code=$code, error=$error")
                    toFetch.forEach { pendingFetches.remove(it) }
                    callback?.invoke(emptyMap())
                }

                override fun onSuccess(data: Any?) {
                    Log.i(TAG, "fetchFromServer onSuccess: data type=${data?.javaClass?.simpleName}, data=$data")
                    // Values are trimmed raw URLs. putAll migrates them for the cache, but the
                    // callback receives them unmigrated.
                    val result = HashMap<String, String>()
                    // The response is reduced to a list: a single object is wrapped and null
                    // becomes empty.
                    val listAny = when (data) {
                        is List<*> -> data.filterNotNull()
                        null -> emptyList()
                        else -> listOf(data)
                    }
                    Log.i(TAG, "fetchFromServer: listAny size=${listAny.size}")
                    listAny.forEach { item ->
                        Log.i(TAG, "fetchFromServer item: class=${item.javaClass.simpleName}")
                        Log.i(TAG, "fetchFromServer item fields: ${item.javaClass.declaredFields.map { it.name }}, getters: ${item.javaClass.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 }.map { it.name }}")

                        // The first name that yields a value wins, and getStringProperty already
                        // turns blank strings and the literal "null" into null.
                        val uid = getStringProperty(item, "userID")
                            ?: getStringProperty(item, "userId")
                            ?: getStringProperty(item, "uid")
                            ?: getStringProperty(item, "id")
                        val face = getStringProperty(item, "faceURL")
                            ?: getStringProperty(item, "faceUrl")
                            ?: getStringProperty(item, "avatar")
                            ?: getStringProperty(item, "face")
                            ?: getStringProperty(item, "pictureUrl")
                            ?: getStringProperty(item, "picture")
                            ?: getStringProperty(item, "headUrl")
                            ?: getStringProperty(item, "head")
                        Log.i(TAG, "fetchFromServer: uid=$uid, face=$face, rawFaceURL=${getStringProperty(item, "faceURL")}")
                        if (!uid.isNullOrBlank() && !face.isNullOrBlank()) {
                            result[uid.trim()] = face.trim()
                        }
                    }
                    Log.i(TAG, "fetchFromServer: result size=${result.size}, result=$result")
                    if (result.isNotEmpty()) {
                        putAll(result)
                    }
                    // IDs are released only after putAll, so a new request for the same ID finds
                    // the cached value first.
                    toFetch.forEach { pendingFetches.remove(it) }
                    callback?.invoke(result)
                }
            }
            runCatching {
                // resolveGetUsersInfoMethod accepts the List and OnBase parameters in either
                // order, so the first parameter's type decides how the arguments are passed.
                val p0Type = method.parameterTypes.firstOrNull()
                if (p0Type != null) {
                    Log.i(TAG, "fetchFromServer: invoking method with p0=${p0Type.simpleName}")
                    if (List::class.java.isAssignableFrom(p0Type)) {
                        method.invoke(userManager, toFetch, cb)
                    } else {
                        method.invoke(userManager, cb, toFetch)
                    }
                }
            }.onFailure { e ->
                Log.e(TAG, "fetchFromServer: invoke failed", e)
                toFetch.forEach { pendingFetches.remove(it) }
                callback?.invoke(emptyMap())
            }
            return
        }

        Log.w(TAG, "fetchFromServer: userManager or method is null, cannot fetch")
        // Logs the manager's user- or info-related methods to show which signatures exist when
        // getUsersInfo cannot be matched.
        if (userManager != null) {
            val availableMethods = userManager.javaClass.methods
                .filter { it.name.contains("user", ignoreCase = true) || it.name.contains("info", ignoreCase = true) }
                .map { "${it.name}(${it.parameterTypes.joinToString(", ") { p -> p.simpleName }})" }
            Log.i(TAG, "Available methods on userManager: $availableMethods")
        }
        toFetch.forEach { pendingFetches.remove(it) }
        callback?.invoke(emptyMap())
    }

    private fun resolveUserManager(): Any? {
        // Any exception during lookup becomes null, which fetchFromServer treats as no manager.
        return runCatching { findUserManager() }.getOrNull()
    }

    /**
     * Tries named no-arg methods, then fields, then a loose name match, and returns the first
     * non-null result.
     */
    private fun findUserManager(): Any? {
        val client = OpenIMClient.getInstance()
        val candidates = listOf(
            "getUserInfoManager", "getUserManager", "userInfoManager", "userManager"
        )
        val methods = client.javaClass.methods
        for (name in candidates) {
            val m = runCatching {
                methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
            }.getOrNull()
            // Invocation errors are swallowed, so the next candidate name is tried.
            val result = runCatching { m?.invoke(client) }.getOrNull()
            if (result != null) {
                Log.i(TAG, "resolveUserManager: found via method $name")
                return result
            }
        }
        val fields = client.javaClass.declaredFields
        for (name in listOf("userInfoManager", "userManager", "mUserInfoManager", "mUserManager")) {
            val f = fields.firstOrNull { it.name.equals(name, ignoreCase = true) }
            // isAccessible lets private fields be read, and declaredFields covers only the
            // client's own class, not its superclasses.
            val result = runCatching { f?.apply { isAccessible = true }?.get(client) }.getOrNull()
            if (result != null) {
                Log.i(TAG, "resolveUserManager: found via field $name")
                return result
            }
        }
        // fallback: any no-arg, non-void method whose name contains "user" and either "manager" or "info"
        val userManagerMethod = methods.firstOrNull { m ->
            val n = m.name.lowercase()
            (n.contains("user") && (n.contains("manager") || n.contains("info")) &&
            m.parameterTypes.isEmpty() && m.returnType != Void.TYPE)
        }
        if (userManagerMethod != null) {
            val result = runCatching { userManagerMethod.invoke(client) }.getOrNull()
            if (result != null) {
                Log.i(TAG, "resolveUserManager: found via fallback method ${userManagerMethod.name}")
                return result
            }
        }
        Log.w(TAG, "resolveUserManager: no userManager found")
        return null
    }

    private fun resolveGetUsersInfoMethod(userManager: Any): Method? {
        // Requires exactly two parameters, one assignable to List and one to OnBase, in either
        // order.
        return userManager.javaClass.methods.firstOrNull { m ->
            m.name == "getUsersInfo" &&
                m.parameterTypes.size == 2 &&
                m.parameterTypes.any { List::class.java.isAssignableFrom(it) } &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
        }
    }

    /**
     * Listeners are notified only from onSuccess, so a missing manager, missing method, invoke
     * failure or SDK error never fires them.
     */
    fun preloadFromFriendList() {
        Log.i(TAG, "preloadFromFriendList: starting")
        val friendshipManager = resolveFriendshipManager()
        if (friendshipManager == null) {
            Log.w(TAG, "preloadFromFriendList: friendshipManager is null")
            return
        }
        Log.i(TAG, "preloadFromFriendList: friendshipManager=${friendshipManager.javaClass.simpleName}")
        Log.i(TAG, "preloadFromFriendList: available list methods: ${friendshipManager.javaClass.methods.filter { it.name.contains("friend", ignoreCase = true) && it.name.contains("list", ignoreCase = true) }.map { "${it.name}(${it.parameterTypes.joinToString(", ") { p -> p.simpleName }})" }}")

        // Only a one-parameter getFriendList that takes an OnBase callback qualifies.
        val method = friendshipManager.javaClass.methods.firstOrNull { m ->
            m.name == "getFriendList" &&
                m.parameterTypes.size == 1 &&
                m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
        }
        if (method == null) {
            Log.w(TAG, "preloadFromFriendList: getFriendList method not found")
            return
        }
        Log.i(TAG, "preloadFromFriendList: found method ${method.name}")

        val cb = object : OnBase<Any> {
            override fun onError(code: Int, error: String?) {
                Log.e(TAG, "preloadFromFriendList onError: code=$code, error=$error")
            }

            override fun onSuccess(data: Any?) {
                Log.i(TAG, "preloadFromFriendList onSuccess: data type=${data?.javaClass?.simpleName}")
                // The list is the response itself, or else the first List found under several
                // property names of a wrapper object, or else null.
                val list = when (data) {
                    is List<*> -> data
                    else -> {
                        if (data != null) {
                            Log.i(TAG, "preloadFromFriendList: data is not List, checking properties")
                            Log.i(TAG, "preloadFromFriendList data fields: ${data.javaClass.declaredFields.map { it.name }}, getters: ${data.javaClass.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 }.map { it.name }}")
                            getAnyProperty(data, "friendInfoList") as? List<*>
                                ?: getAnyProperty(data, "friendList") as? List<*>
                                ?: getAnyProperty(data, "data") as? List<*>
                                ?: getAnyProperty(data, "list") as? List<*>
                        } else null
                    }
                }
                // A null or unrecognised response becomes an empty list, so the flow still ends
                // with notifyPreloadComplete.
                val items = list?.filterNotNull() ?: emptyList()
                Log.i(TAG, "preloadFromFriendList: list size=${items.size}")
                val faces = HashMap<String, String>()
                items.forEach { item ->
                    Log.i(TAG, "preloadFromFriendList item: class=${item.javaClass.simpleName}")
                    Log.i(TAG, "preloadFromFriendList item fields: ${item.javaClass.declaredFields.map { it.name }}, getters: ${item.javaClass.methods.filter { it.name.startsWith("get") && it.parameterCount == 0 }.map { it.name }}")
                    // friendUserID is tried before generic names because friend entries may carry
                    // the friend's ID under that name.
                    val uid = getStringProperty(item, "userID")
                        ?: getStringProperty(item, "userId")
                        ?: getStringProperty(item, "friendUserID")
                        ?: getStringProperty(item, "uid")
                        ?: getStringProperty(item, "id")
                    if (uid != null) {
                        val face = getStringProperty(item, "faceURL")
                            ?: getStringProperty(item, "faceUrl")
                            ?: getStringProperty(item, "avatar")
                            ?: getStringProperty(item, "face")
                            ?: getStringProperty(item, "pictureUrl")
                            ?: getStringProperty(item, "picture")
                            ?: getStringProperty(item, "headUrl")
                            ?: getStringProperty(item, "head")
                        Log.i(TAG, "preloadFromFriendList: uid=$uid, face=$face")
                        if (!face.isNullOrBlank() && uid.isNotBlank()) {
                            faces[uid.trim()] = face.trim()
                        }
                    }
                }
                val total = items.size
                // For the log only, this counts just faceURL and faceUrl, so it can differ from
                // faces.size, which also counts the fallback names.
                val withFace = items.count { item ->
                    val face = getStringProperty(item, "faceURL") ?: getStringProperty(item, "faceUrl")
                    !face.isNullOrBlank()
                }
                Log.i(TAG, "preloadFromFriendList: total=$total withFace=$withFace cached=${faces.size}")
                Log.i(TAG, "preloadFromFriendList: faces=$faces")
                if (faces.isNotEmpty()) {
                    putAll(faces)
                }
                // Runs even when no avatars were found, so listeners can refresh either way.
                notifyPreloadComplete()
            }
        }
        runCatching { method.invoke(friendshipManager, cb) }.onFailure { e ->
            Log.e(TAG, "preloadFromFriendList: invoke failed", e)
        }
    }

    private fun resolveFriendshipManager(): Any? {
        return runCatching { findFriendshipManager() }.getOrNull()
    }

    /**
     * Uses the same order as findUserManager, but the fallback only needs "friend" in the method
     * name.
     */
    private fun findFriendshipManager(): Any? {
        val client = OpenIMClient.getInstance()
        val clientMethods = client.javaClass.methods
        Log.i(TAG, "resolveFriendshipManager: available getters on OpenIMClient: ${clientMethods.filter { it.name.startsWith("get") && it.parameterTypes.isEmpty() }.map { it.name }}")
        val candidates = listOf(
            "getFriendshipManager", "getFriendManager", "friendshipManager", "friendManager"
        )
        for (name in candidates) {
            val result = runCatching {
                clientMethods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                    ?.invoke(client)
            }.getOrNull()
            if (result != null) {
                Log.i(TAG, "resolveFriendshipManager: found via method $name")
                return result
            }
        }
        val fields = client.javaClass.declaredFields
        for (name in listOf("friendshipManager", "friendManager", "mFriendshipManager", "mFriendManager")) {
            val f = fields.firstOrNull { it.name.equals(name, ignoreCase = true) }
            val result = runCatching { f?.apply { isAccessible = true }?.get(client) }.getOrNull()
            if (result != null) {
                Log.i(TAG, "resolveFriendshipManager: found via field $name")
                return result
            }
        }
        // fallback: search for any method containing "friend" that returns non-void and has no params
        val friendMethod = clientMethods.firstOrNull { m ->
            val n = m.name.lowercase()
            n.contains("friend") && m.parameterTypes.isEmpty() && m.returnType != Void.TYPE
        }
        if (friendMethod != null) {
            val result = runCatching { friendMethod.invoke(client) }.getOrNull()
            if (result != null) {
                Log.i(TAG, "resolveFriendshipManager: found via fallback method ${friendMethod.name}")
                return result
            }
        }
        Log.w(TAG, "resolveFriendshipManager: no friendshipManager found")
        return null
    }

    /**
     * "friendList" gives the getter "getFriendList", matched ignoring case with no parameters. The
     * field is read only when no getter exists or the getter returns null.
     */
    private fun getAnyProperty(obj: Any?, name: String): Any? {
        if (obj == null) return null
        val getterName = "get" + name.replaceFirstChar { it.uppercaseChar() }
        val getterMatch = runCatching {
            obj.javaClass.methods.firstOrNull { it.name.equals(getterName, ignoreCase = true) && it.parameterCount == 0 }
                ?.invoke(obj)
        }.getOrNull()
        if (getterMatch != null) return getterMatch
        return runCatching {
            obj.javaClass.declaredFields
                .firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?.apply { isAccessible = true }
                ?.get(obj)
        }.getOrNull()
    }

    /**
     * A method named like the property itself, such as "faceURL", also matches. The value is
     * converted with toString and trimmed, and blank or "null" counts as absent, so a getter
     * returning "  " falls through to the field lookup.
     */
    private fun getStringProperty(obj: Any?, name: String): String? {
        if (obj == null) return null
        val methodName = "get" + name.replaceFirstChar { it.uppercaseChar() }
        return runCatching {
            obj.javaClass.methods.firstOrNull {
                (it.name.equals(methodName, ignoreCase = true) || it.name.equals(name, ignoreCase = true)) &&
                    it.parameterCount == 0
            }?.invoke(obj)?.toString()?.trim()
        }.getOrNull()?.takeIf { it.isNotBlank() && it != "null" }
            ?: runCatching {
                obj.javaClass.declaredFields.firstOrNull {
                    it.name.equals(name, ignoreCase = true)
                }?.apply { isAccessible = true }?.get(obj)?.toString()?.trim()
            }.getOrNull()?.takeIf { it.isNotBlank() && it != "null" }
    }
}
