/*
 * Drives ImportActivity through share intents served by an in-test content provider, then checks
 * what lands in Library and which service starts. Files are written to a cache folder, exposed as
 * content URIs under AUTH, and sent with ACTION_SEND for one URI or ACTION_SEND_MULTIPLE for
 * several. The activity's results arrive through the main looper, so press and waitFor keep idling
 * it until the expected UI state appears.
 */
package com.lanbevan.app.imports

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanbevan.app.R
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {

    /** Serves files of its folder by name, with name and size for OpenableColumns. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Returns one row with the file name from the last path segment and that file's length.
         */
        override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
                .apply { addRow(arrayOf(u.lastPathSegment, File(dir, u.lastPathSegment!!).length())) }
        /**
         * The type comes from the suffix alone: .txt is text/plain and anything else audio/mpeg,
         * so unsupported-format handling can be exercised.
         */
        override fun getType(u: Uri) = if (u.toString().endsWith(".txt")) "text/plain" else "audio/mpeg"
        override fun openFile(u: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, u.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Read-only provider: insert, delete and update change nothing.
         */
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // dir lives in the companion because Robolectric creates the provider instance, which can
        // reach only static state.
        dir = File(app.cacheDir, "shared").apply { mkdirs() }
        // Registers the provider under AUTH for each test.
        Robolectric.setupContentProvider(Files::class.java, AUTH)
    }

    private fun share(name: String, bytes: String): Uri {
        File(dir, name).writeText(bytes)
        return Uri.parse("content://$AUTH/$name")
    }

    private fun open(vararg uris: Uri): ImportActivity {
        val i = Intent(app, ImportActivity::class.java)
        // One URI goes in a single EXTRA_STREAM; several go as an ArrayList under the same key.
        if (uris.size == 1) i.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else i.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.toList()))
        return Robolectric.buildActivity(ImportActivity::class.java, i).setup().get()
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Idles the main looper between polls so results posted from background work get
        // delivered; after 5 s the assert fails.
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(cond())
    }

    private fun ImportActivity.press(id: Int): String {
        // Waits until the activity has made the button usable before clicking.
        waitFor { findViewById<View>(id).isEnabled }
        findViewById<View>(id).performClick()
        val summary = findViewById<TextView>(R.id.summary)
        // Import ends when the summary switches to the 已导入 text, which carries the counts and the
        // reasons.
        waitFor { summary.text.startsWith("已导入") }
        return summary.text.toString()
    }

    @Test fun sharingTwoAudioFiles_importsThemAsReadyItems() {
        val a = open(share("周会.mp3", "AAAA"), share("访谈.m4a", "BBBBBB"))
        val out = a.press(R.id.btnImportOnly)
        // Both files are counted, stored with their original bytes as READY IMPORT items under
        // 导入/, consent is set, and no upload service starts.
        assertTrue(out, out.startsWith("已导入 2 个"))
        val items = Library.all()
        assertEquals(setOf("AAAA", "BBBBBB"), items.map { File(it.file).readText() }.toSet())
        assertTrue(items.all { it.kind == Kind.IMPORT && it.state == State.READY && it.rel.startsWith("导入/") })
        assertTrue(Prefs(app).consented)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun sameFileAgainIsDuplicate_andUnsupportedFileIsListedAsSuch() {
        val song = share("周会.mp3", "AAAA")
        open(song).press(R.id.btnImportOnly)
        // The same URI with the same bytes is shared again, now together with a text file.
        val a = open(song, share("笔记.txt", "x"))
        val list = a.findViewById<LinearLayout>(R.id.fileList)
        // One row per shared URI; the second row marks the text file as unsupported before any
        // import.
        waitFor { list.childCount == 2 }
        assertTrue((list.getChildAt(1) as TextView).text.endsWith("格式不支持"))
        val out = a.press(R.id.btnImportOnly)
        // The summary lists each skipped file with its reason, and the library still holds only
        // the first import.
        assertTrue(out, out.startsWith("已导入 0 个") && "格式不支持：笔记.txt" in out && "没重复导入：周会.mp3" in out)
        assertEquals(1, Library.all().size)
    }

    @Test fun importAndUpload_queuesAddedItemsOnlyWhenLoggedIn() {
        val out = open(share("周会.mp3", "AAAA")).press(R.id.btnImportUpload)
        // Without a token, import-and-upload still imports, but it asks for login and queues
        // nothing.
        assertTrue(out, "先登录" in out)
        assertNull(shadowOf(app).nextStartedService)

        // A token of "t" is enough to count as logged in; only the newly added item's id is passed
        // to the started service.
        Prefs(app).token = "t"
        open(share("访谈.m4a", "BB")).press(R.id.btnImportUpload)
        val id = Library.all().single { it.name == "访谈.m4a" }.id
        assertEquals(listOf(id), shadowOf(app).nextStartedService.getStringArrayListExtra("ids"))
    }

    @Test fun noUsableUri_saysSoAndOffersNoImport() {
        // A file: URI is not accepted: the summary says nothing was received and import stays
        // disabled.
        val a = open(Uri.parse("file:///data/secret.mp3"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("没有收到可导入的文件", a.findViewById<TextView>(R.id.summary).text)
        assertFalse(a.findViewById<View>(R.id.btnImportOnly).isEnabled)
    }

    companion object {
        /**
         * Must match the authority the provider is registered under in setUp.
         */
        const val AUTH = "com.lanbevan.test.files"
        lateinit var dir: File
    }
}
