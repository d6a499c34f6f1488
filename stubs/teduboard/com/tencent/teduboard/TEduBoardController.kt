// Stand-in for Tencent's interactive whiteboard SDK (not served): a board that syncs with no one.
// It keeps the files added to it and the page of the current one, shows a blank render view,
// and tells its callbacks when it is ready, when its (empty) history has synced, and when the
// page or the file changes.
package com.tencent.teduboard

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View

class TEduBoardController(context: Context) {

    /** The board events. */
    interface TEduBoardCallback {
        fun onBoardInit()
        fun onSyncCompleted()
        fun onPageChanged()
        fun onFileChanged(fileId: String)
    }

    /** A transcoded file (a deck of pages) to show on the board. */
    class TEduBoardTranscodeFileResult {
        var title: String? = null
        var resolution: String? = null
        var url: String? = null
        var pages = 0
    }

    /** Where a file is: its page index from 0, and its page count. */
    class TEduBoardFileInfo(val fileId: String, val title: String?, val pageCount: Int) {
        var pageIndex = 0
            internal set
    }

    private val main = Handler(Looper.getMainLooper())
    private val callbacks = mutableListOf<TEduBoardCallback>()
    private val files = linkedMapOf<String, TEduBoardFileInfo>()
    private var drawEnable = true
    private var dataSyncEnable = true

    val boardRenderView: View = View(context).apply { setBackgroundColor(Color.WHITE) }

    /** The id of the file shown, "" before any. */
    var currentFile = ""
        private set

    fun addCallback(callback: TEduBoardCallback) {
        callbacks += callback
    }

    fun removeCallback(callback: TEduBoardCallback) {
        callbacks -= callback
    }

    /** Joins the board of [roomId]: ready, then synced, on the main thread. */
    fun init(roomId: String) {
        main.post {
            callbacks.toList().forEach { it.onBoardInit() }
            callbacks.toList().forEach { it.onSyncCompleted() }
        }
    }

    /** Adds the file and shows its first page; the answer is the new file's id. */
    fun addTranscodeFile(result: TEduBoardTranscodeFileResult): String {
        val id = "file-${files.size + 1}"
        files[id] = TEduBoardFileInfo(id, result.title, result.pages.coerceAtLeast(1))
        currentFile = id
        callbacks.toList().forEach { it.onFileChanged(id) }
        return id
    }

    fun getFileInfo(fileId: String?): TEduBoardFileInfo? = files[fileId]

    fun nextBoard() = turn(1)

    fun prevBoard() = turn(-1)

    private fun turn(step: Int) {
        val file = files[currentFile] ?: return
        val index = (file.pageIndex + step).coerceIn(0, file.pageCount - 1)
        if (index == file.pageIndex) return
        file.pageIndex = index
        callbacks.toList().forEach { it.onPageChanged() }
    }

    fun setDrawEnable(enable: Boolean) {
        drawEnable = enable
    }

    fun setDataSyncEnable(enable: Boolean) {
        dataSyncEnable = enable
    }

    fun uninit() {
        main.removeCallbacksAndMessages(null)
        callbacks.clear()
        files.clear()
        currentFile = ""
    }
}
