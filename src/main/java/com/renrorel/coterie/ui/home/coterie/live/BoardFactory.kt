package com.renrorel.coterie.ui.home.coterie.live

import android.content.Context
import android.view.ViewGroup
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMManager
import com.tencent.teduboard.TEduBoardController

/**
 * Builds and releases the whiteboard of a live room (the TEduBoard stand-in), and takes the
 * members in and out of the room's chat group (TencentImObserver), logging them into the IM. The room is the one last set.
 */
object BoardFactory {
    private var roomId = ""

    fun setIdentifier(classId: Int) {
        roomId = classId.toString()
    }

    fun createBoard(context: Context, classId: Int, userId: String, roomKey: String, callbacks: BoardCallbacks?): TEduBoardController {
        LogUtils.log("BoardFactory", "createBoard room=$classId user=$userId")
        return TEduBoardController(context.applicationContext).apply {
            callbacks?.let { addCallback(it) }
            init(roomKey.ifEmpty { classId.toString() })
        }
    }

    fun loadFile(board: TEduBoardController, file: TEduBoardController.TEduBoardTranscodeFileResult) {
        board.addTranscodeFile(file)
    }

    /** The anchor logs in with its signature and joins its room's group. */
    fun reportEnter(userId: String, userSig: String) {
        TIMManager.getInstance().login(userId, userSig, null)
        TencentImObserver.onLogin(userId, userSig.isNotEmpty())
        TencentImObserver.onJoinRoom(if (userSig.isNotEmpty()) 0 else -1)
    }

    /** A viewer logs in and joins the group of the room (the room's chat group). */
    fun bindRoom(userId: String, boardRoomId: String) {
        roomId = boardRoomId
        TIMManager.getInstance().login(userId, "", null)
        TIMGroupManager.getInstance().applyJoinGroup(boardRoomId, "", object : TIMCallBack {
            override fun onSuccess() = Unit

            override fun onError(code: Int, desc: String?) = LogUtils.log("BoardFactory", "join failed $code $desc")
        })
        TencentImObserver.onLogin(userId, userId.isNotEmpty())
        TencentImObserver.onJoinRoom(if (userId.isNotEmpty()) 0 else -1)
    }

    fun reportLive(id: Int) {
        roomId = id.toString()
    }

    /** Tells the room a member came in. */
    fun reportEnter(id: Int, userId: String, member: UserInfo) {
        TencentImObserver.onMemberEnter(id.toString(), member.apply { if (this.id == null) this.id = userId })
    }

    fun login(classId: Int, userId: String, member: UserInfo) = reportEnter(classId, userId, member)

    fun release(board: TEduBoardController?, classId: Int, container: ViewGroup?, callbacks: BoardCallbacks?) {
        board ?: return
        callbacks?.let { board.removeCallback(it) }
        container?.removeView(board.boardRenderView)
        board.uninit()
        if (roomId == classId.toString()) roomId = ""
    }

    fun releaseBoard(board: TEduBoardController?, id: Int, container: ViewGroup?, callbacks: BoardCallbacks?, leaveRoom: Boolean) {
        release(board, id, container, callbacks)
        if (leaveRoom) TencentImObserver.onJoinRoom(-1)
    }
}
