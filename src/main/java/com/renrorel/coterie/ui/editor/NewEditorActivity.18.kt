package com.renrorel.coterie.ui.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.drawableOf as getCompatDrawable
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.RecycleGridItem
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Vote
import com.renrorel.coterie.ui.editor.info.EditorOptions
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.ui.editor.main.TypeEditorExtModel
import com.renrorel.coterie.ui.media.audio.AudioController
import com.renrorel.coterie.ui.media.audio.MediaViewAttachEvent
import com.renrorel.coterie.utils.CommonUtils
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.RequestCodes
import com.renrorel.coterie.widget.dialog.ListDialog
import java.io.Serializable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.kodein.di.KodeinAware

class NewEditorActivity : AbsKeyBoardActivity(),
        KoalaRichEditorView.Listeners.OnImageInsertListener,
        KoalaRichEditorView.Listeners.OnImageUpdateListener,
        KoalaRichEditorView.Listeners.OnVideoListener,
        KoalaRichEditorView.Listeners.OnAudioListener,
        KoalaRichEditorView.Listeners.OnTextListener,
        KoalaRichEditorView.Listeners.OnLinkListener,
        KoalaRichEditorView.Listeners.OnTopicListener,
        KoalaRichEditorView.Listeners.OnVoteListener,
        KodeinAware {

    private var editorInterface: EditorOptions? = null
    private var viewCache: HashMap<Int, View?>? = null
    private var selectionStart: Int = -1
    private var selectionEnd: Int = -1

    private var selectionRange: Pair<Int, Int> = Pair(-1, -1)
    private var draftText: String = ""

    private val imageDialog by lazy { ListDialog() }
    private val videoDialog by lazy { ListDialog() }
    private val htmlVideoDialog by lazy { ListDialog() }
    private val audioDialog by lazy { ListDialog() }
    private val voteDialog by lazy { ListDialog() }
    private val goodsDialog by lazy { ListDialog() }
    private val fileDialog by lazy { ListDialog() }
    private val linkDialog by lazy { ListDialog() }
    private val menuDialog by lazy { ListDialog() }

    private val audioRecordDialog by lazy { AudioController(this) }

    private val draftDialog by lazy { ListDialog() }

    private val labelAdapter by lazy { com.werb.library.a_2() }

    private val indexFiles by lazy { mutableListOf<FileData>() }

    private val indexVotes by lazy { mutableListOf<Vote>() }

    private val tempContentList by lazy { mutableListOf<String>() }

    private val textList: List<String> = mutableListOf()

    private val onViewClickListener: View.OnClickListener = View.OnClickListener { }

    private val onTextResult: (String) -> Unit = { }

    private val themeColorLazy by lazy { 50 }

    private val imageGrid by lazy { RecycleGridItem() }

    private val audioGrid by lazy { RecycleGridItem() }

    // enabled only while the editor holds no attachment of any kind
    private val menuGrid by lazy { RecycleGridItem() }

    // disabled once a vote is attached
    private val voteGrid by lazy { RecycleGridItem() }

    /**
     *  refreshes the toolbar icons and grid items after a media view was attached
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun mediaViewAttachEvent(event: MediaViewAttachEvent) {
        Log.d("MyEventBus", "${javaClass.name} MediaViewAttachEvent $event")
        // Any attached vote disables image, audio and video insertion regardless of their counts;
        // images stay enabled up to 49, so the 50th attachment turns the icon off.
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getImageCount() < 50
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1) {
            (findViewCached(ViewIds.Id.image) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_image)
        } else {
            (findViewCached(ViewIds.Id.image) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_image_disable)
        }
        // Audio allows a single attachment: one audio item is enough to show the disabled icon.
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getAudioCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1) {
            (findViewCached(ViewIds.Id.audio) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_audio)
        } else {
            (findViewCached(ViewIds.Id.audio) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_audio_disable)
        }
        // Video stays enabled while fewer than 10 are attached, e.g. 9 videos still show the
        // active icon.
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVideoCount() < 10
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1) {
            (findViewCached(ViewIds.Id.video) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_video)
        } else {
            (findViewCached(ViewIds.Id.video) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_font_video_disable)
        }
        // File and link keep the same drawable in both branches; a vote only dims them to half
        // opacity instead of swapping the icon.
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() >= 1) {
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_file)
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).alpha = 0.5f
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_editor_link)
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).alpha = 0.5f
        } else {
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_file)
            (findViewCached(ViewIds.Id.file) as AppCompatImageView).alpha = 1.0f
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).background =
                    getCompatDrawable(R.drawable.svg_editor_link)
            (findViewCached(ViewIds.Id.link) as AppCompatImageView).alpha = 1.0f
        }
        // Both branches notify the adapter, because changing the enabled flag on a grid item does
        // not redraw the list by itself.
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() >= 1) {
            voteGrid.layoutParams.enabled = false
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        } else {
            voteGrid.layoutParams.enabled = true
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        }
        // The menu item needs every one of these eight counts at zero, so any single attachment of
        // any kind disables it.
        if ((findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVoteCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getVideoCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getAudioCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getImageCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getFileCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getLinkCardCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getHtmlVideoCount() < 1
                && (findViewCached(ViewIds.Id.editor) as KoalaRichEditorView).getGoodsCount() < 1) {
            menuGrid.layoutParams.enabled = true
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        } else {
            menuGrid.layoutParams.enabled = false
            (findViewCached(ViewIds.Id.recycleMore) as RecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    /**
     *  cached view lookup by id
     */
    override fun findViewCached(id: Int): View? {
        // The cache map is created on the first lookup, not at construction.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A null entry is not treated as a cached miss: an id that findViewById cannot resolve is
        // searched again on every call.
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    companion object {

        fun launchEditor(
                context: Context,
                editorType: String,
                coterie: Coterie? = null,
                currentLabel: Label? = null,
                holder: String? = null,
                activity: SpaceActivity? = null,
                model: TypeEditorExtModel? = null,
                tempPartition: Partition? = null,
                requestCode: Int = RequestCodes.getEditorRequestCode()
        ) {

            // Every launcher reaches the editor through this same URI with ACTION_VIEW, so all
            // arguments travel as query strings and objects are sent as Gson JSON.
            val uriBuilder = Uri.parse(
                    "circles://com.renrorel.circles/editor"
            ).buildUpon()

            uriBuilder.appendQueryParameter(IntentKeys.Keys.editorType, editorType)

            // Null optional arguments are left out of the URI entirely rather than sent as an
            // empty value.
            coterie?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.coterie, CommonUtils.gson.toJson(it)
                )
            }

            currentLabel?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.label, CommonUtils.gson.toJson(it)
                )
            }

            holder?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.holder, it
                )
            }

            activity?.let {

                // This object is serialized with a Gson built here instead of the shared
                // CommonUtils.gson, so the two may not produce the same JSON for it.
                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.spaceActivity, GsonBuilder().a().create().toJson(it)
                )
            }

            model?.let {
                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.extModel, CommonUtils.gson.toJson(it)
                )
            }
            tempPartition?.let {
                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.partition, CommonUtils.gson.toJson(it)
                )
            }

            val newEditorUrl = uriBuilder.build()
            val intent = Intent(Intent.ACTION_VIEW, newEditorUrl)
            // A non-Activity context cannot receive a result and needs FLAG_ACTIVITY_NEW_TASK to
            // start an activity, so requestCode and the transition are unused on this path.
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                context.startActivityForResult(intent, requestCode)
                // overridePendingTransition only affects the activity start that immediately
                // precedes it, so it must stay after startActivityForResult.
                context.overridePendingTransition(
                        R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change
                )
            }
        }

        fun launchWithAttachments(
                context: Context,
                coterie: Coterie? = null,
                imageList: ArrayList<String>,
                fileList: ArrayList<String>,
                text: String = "",
                requestCode: Int = RequestCodes.getEditorRequestCode()
        ) {

            val uriBuilder = Uri.parse(
                    "circles://com.renrorel.circles/editor"
            ).buildUpon()

            uriBuilder.appendQueryParameter(IntentKeys.Keys.share, "true")

            coterie?.let {

                uriBuilder.appendQueryParameter(
                        IntentKeys.Keys.coterie, CommonUtils.gson.toJson(it)
                )
            }

            // Both lists are always appended, even when empty; an empty list is sent as "[]".
            uriBuilder.appendQueryParameter(
                    IntentKeys.Keys.imageList, CommonUtils.gson.toJson(imageList)
            )

            uriBuilder.appendQueryParameter(
                    IntentKeys.Keys.fileList, CommonUtils.gson.toJson(fileList)
            )

            // Unlike the optional arguments above, text is appended unconditionally.
            uriBuilder.appendQueryParameter(
                    IntentKeys.Keys.text, text
            )

            uriBuilder.appendQueryParameter(IntentKeys.Keys.share, "true")

            val newEditorUrl = uriBuilder.build()
            val intent = Intent(Intent.ACTION_VIEW, newEditorUrl)
            if (context !is Activity) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                context.startActivityForResult(intent, requestCode)
                context.overridePendingTransition(
                        R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change
                )
            }
        }

        /**
         * Takes an Activity rather than a Context because it always starts for a result; no
         * transition is overridden here.
         */
        fun launchLiveEditor(
                activity: Activity,
                identifier: String,
                requestCodeLiveEdit: Int,
                editJson: String = "",
                title: String = "",
                isNews: Boolean = false,
                isDraft: Boolean = true,
                maxContentLength: Int = 8000,
                hint: String = ""
        ) {
            // Every parameter is appended even at its default, with booleans and numbers written
            // as strings, e.g. maxContentLength 8000 becomes "8000".
            val uri = Uri.parse("circles://com.renrorel.circles/editor").buildUpon().apply {

                // editJson is passed through as a raw string, not re-serialized with Gson.
                appendQueryParameter("edit_para", editJson)

                appendQueryParameter(IntentKeys.Keys.identifier, identifier)

                appendQueryParameter(IntentKeys.Keys.editorType, "LIVE_EDITOR")

                appendQueryParameter(IntentKeys.Keys.isDraft, isDraft.toString())

                appendQueryParameter(IntentKeys.Keys.title, title)

                appendQueryParameter(IntentKeys.Keys.hint, hint)

                appendQueryParameter(IntentKeys.Keys.maxContentLength, maxContentLength.toString())

                appendQueryParameter(IntentKeys.Keys.isNews, isNews.toString())
            }.build()

            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The caller's requestCodeLiveEdit is used as given; no default request code applies
            // here.
            activity.startActivityForResult(intent, requestCodeLiveEdit)
        }

        /**
         *  json item with its type
         */
        data class JsonItem(
                val type: String?,
                val data: JsonData?
        ) : Serializable

        /**
         *  json data
         */
        open class JsonData : Serializable {

            /**
             * These fields are vals initialised to null, so Kotlin code cannot assign them; they
             * only hold other values when filled reflectively, such as by a Gson parse.
             */
            val url: String? = null
            val width: Int? = null
            val height: Int? = null
            val text: String? = null
        }
    }

}
