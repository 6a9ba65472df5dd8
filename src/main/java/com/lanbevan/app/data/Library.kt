/*
 * Keeps every item in memory and mirrors the whole list to library.json in filesDir. init must run
 * before any other call: it sets the app context, loads the file, and passes each item through
 * Transitions.afterProcessRestart. Each mutating call (upsert, update, remove) changes the list
 * and then calls save. save rewrites the full file through a temp file and posts every listener
 * onto the main thread. All public reads and writes share the object's monitor.
 */
package com.lanbevan.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 手机里所有条目的清单，就一个清单文件。
 * 写入是整表落盘（临时文件 + rename 替换），回调回主线程。
 */
object Library {

    private const val TAG = "Library"
    private const val FILE = "library.json"

    private lateinit var appCtx: Context
    private var items = mutableListOf<Item>()
    /**
     * Copy-on-write, so listeners can be added or removed from any thread without the lock while
     * the main thread iterates them.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    @Synchronized
    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        items = load()
        // 进程重启后让每个条目过一遍 Transitions，有改动就写回盘。
        var changed = false
        items = items.map {
            val fixed = Transitions.afterProcessRestart(it)
            // Items are compared with equals, so the file is rewritten only when at least one item
            // actually differs after the transition.
            if (fixed != it) changed = true
            fixed
        }.toMutableList()
        if (changed) save()
    }

    @Synchronized
    fun all(): List<Item> = items.sortedByDescending { it.createdAt }

    @Synchronized
    fun get(id: String): Item? = items.firstOrNull { it.id == id }

    @Synchronized
    fun upsert(item: Item) {
        // Matches by id: an existing item is replaced in place and keeps its position, and a new
        // id is appended.
        val i = items.indexOfFirst { it.id == item.id }
        if (i >= 0) items[i] = item else items.add(item)
        save()
    }

    @Synchronized
    fun update(id: String, f: (Item) -> Item): Item? {
        val i = items.indexOfFirst { it.id == id }
        if (i < 0) return null
        // f runs while the lock is held, and the value returned is the one now stored. An unknown
        // id leaves the list and file untouched and returns null.
        items[i] = f(items[i])
        save()
        return items[i]
    }

    @Synchronized
    fun remove(id: String): Item? {
        val i = items.indexOfFirst { it.id == id }
        if (i < 0) return null
        val old = items.removeAt(i)
        save()
        return old
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    private fun save() {
        val arr = JSONArray()
        for (it in items) arr.put(toJson(it))
        val dst = File(appCtx.filesDir, FILE)
        // The temp file sits in the same directory as the target, so the rename stays on one
        // filesystem.
        val tmp = File(appCtx.filesDir, ".$FILE.part")
        try {
            tmp.writeText(arr.toString(), Charsets.UTF_8)
            // renameTo reports failure by returning false, not by throwing.
            if (!tmp.renameTo(dst)) {
                // rename 失败时回退成拷贝覆盖。
                tmp.copyTo(dst, overwrite = true)
                tmp.delete()
            }
        } catch (e: Exception) {
            // A write error is only logged. The in-memory list keeps the change, and listeners are
            // still notified below.
            Log.e(TAG, "清单写盘失败", e)
        }
        // One post per save. runCatching keeps a throwing listener from stopping the rest.
        main.post { listeners.forEach { runCatching { it() } } }
    }

    private fun load(): MutableList<Item> {
        val f = File(appCtx.filesDir, FILE)
        // A missing file, as on first run, gives an empty list.
        if (!f.isFile) return mutableListOf()
        return try {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { fromJson(arr.getJSONObject(it)) }.toMutableList()
        } catch (e: Exception) {
            // 清单坏了：另存一份坏文件留证，返回空列表。
            Log.e(TAG, "清单解析失败，已另存", e)
            // The copy gets a millisecond timestamp suffix and never overwrites; any copy failure
            // is ignored. The next save then replaces library.json with the current list, so only
            // this copy keeps the old contents.
            runCatching {
                f.copyTo(File(appCtx.filesDir, "$FILE.broken-${System.currentTimeMillis()}"), overwrite = false)
            }
            mutableListOf()
        }
    }

    /**
     * Enums are stored by name, which is what fromJson's valueOf expects.
     */
    private fun toJson(it: Item) = JSONObject()
        .put("id", it.id).put("kind", it.kind.name).put("name", it.name)
        .put("createdAt", it.createdAt).put("durationMs", it.durationMs).put("bytes", it.bytes)
        .put("file", it.file).put("session", it.session).put("rel", it.rel)
        .put("state", it.state.name).put("error", it.error).put("note", it.note)
        .put("uploadedAt", it.uploadedAt)

    /**
     * Only "id" is required. Other fields fall back to defaults: kind RECORD, state READY, empty
     * strings, and 0 for numbers. A missing id or an unknown enum name throws, so that entry is
     * dropped.
     */
    private fun fromJson(j: JSONObject): Item? = try {
        Item(
            id = j.getString("id"),
            kind = Kind.valueOf(j.optString("kind", "RECORD")),
            name = j.optString("name"),
            createdAt = j.optLong("createdAt"),
            durationMs = j.optLong("durationMs"),
            bytes = j.optLong("bytes"),
            file = j.optString("file"),
            session = j.optString("session"),
            rel = j.optString("rel"),
            state = State.valueOf(j.optString("state", "READY")),
            error = j.optString("error"),
            note = j.optString("note"),
            uploadedAt = j.optLong("uploadedAt"),
        )
    } catch (e: Exception) {
        Log.w(TAG, "跳过一条解析不了的条目", e); null
    }
}
