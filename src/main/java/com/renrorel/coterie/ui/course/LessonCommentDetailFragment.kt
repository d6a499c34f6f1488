/*
 * Shows one lesson comment as a header and a paged list of its replies below it, and lets the user
 * reply to the comment or to a reply, and delete replies. In onCreateView the coterie identifier
 * is copied from the navigation args. onViewCreated then themes the toolbar, prepares the input
 * bar and fetches the comment. Only after that fetch succeeds is the comment bound and the first
 * page of replies requested. Paging keeps the last loaded reply's commentId in `title` as a
 * cursor, and the reply and comment success events reset that cursor to "".
 * CommentItemClickHandler sends clicks on reply rows back into the fragment, which either confirms
 * a delete or opens the reply dialog.
 */
package com.renrorel.coterie.ui.course

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.replaceStatusBarPaddingHeight as fitStatusBar
import kotlin.collections.lastOrNull as lastItem
import com.renrorel.coterie.extension.truncate as limitLength
import com.renrorel.coterie.extension.plainText
import com.renrorel.coterie.extension.colorOf as resColor
import com.renrorel.coterie.extension.drawableOf as resDrawable
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.extension.roundedDrawable as roundRectDrawable
import com.renrorel.coterie.extension.setVipName as setupShowVIP
import com.renrorel.coterie.extension.one as toImageViewParams
import com.renrorel.coterie.extension.setVisible as visibleOrGone
import com.renrorel.coterie.extension.visible as visibleOrGone
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.viewmodel.CommentViewModel
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.common.ProfileActivity
import com.renrorel.coterie.ui.common.RichTextBuilder
import com.renrorel.coterie.ui.course.model.AddCommendSuccessEvent
import com.renrorel.coterie.ui.course.model.AddReplySuccessEvent
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.course.viewModel.CourseLessonViewModel
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.utils.CoterieTextUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.hideKeyboard
import com.renrorel.coterie.utils.showBadge as showRoleBadge
import com.renrorel.coterie.widget.CopyPastePopup as CopyPopupWindow
import com.renrorel.coterie.widget.dialog.AskDialog
import com.renrorel.coterie.widget.dialog.QuickCommentDialog
import com.renrorel.coterie.widget.glide.GlideApp
import com.renrorel.coterie.widget.glide.GlideTransforms
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_comment_detail.*
import org.greenrobot.eventbus.Subscribe

class LessonCommentDetailFragment : AppBaseFragment() {
    private val args: LessonCommentDetailFragmentArgs by navArgs()
    /**
     * Lazy, so CoterieStore is queried on first use, which is after onCreateView has set
     * identifier. When the store has no entry this is null, and every themed setup step that
     * depends on it is skipped.
     */
    private val coterie by lazy { CoterieStore.getCoterie(identifier)?.space }
    private val lessonViewModel by lazy {
        ViewModelProvider(this).get(CourseLessonViewModel::class.java)
    }
    private val pop by lazy {
        CopyPopupWindow(requireContext())
    }
    private val commentViewModel: CommentViewModel by lazy {
        ViewModelProviders.of(this, CommentViewModel.ViewModelFactory()).get(CommentViewModel::class.java)
    }
    /**
     * Copied from the navigation args in onCreateView. Every store lookup and view-model request
     * in this fragment is keyed by it.
     */
    private var identifier: String = ""
    /**
     * Set only when getComment succeeds. Until then, the reply dialog opened from the input bar
     * receives null as its reply target.
     */
    private var comment: LessonComment? = null
    private val adapter = MoreAdapter()
    /**
     * Built during construction with a reference to this fragment. It reaches private state such
     * as args, identifier and deleteComment because it is a nested class.
     */
    private val itemClickHandler = CommentItemClickHandler(this)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This has to run before anything reads `coterie`, because that lazy lookup captures
        // identifier on first access.
        identifier = args.identifier
        return inflater.inflate(R.layout.activity_comment_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        // Pull-to-refresh stays off. The list only grows through load-more, or is reset by the
        // success events.
        refresh.isEnabled = false
        setupCommentInput()

        // The replies are requested inside this success callback, so they never load unless the
        // comment itself loads.
        lessonViewModel.getComment(identifier, args.commentId)
            .subscribe({
                comment = it
                // The hint is set again here because setupCommentInput ran before the comment
                // existed and formatted an empty nickname.
                etComInput.hint = R.string.replay_who.resString().format(it.memberInfo?.nickname ?: "").plus(':')
                bindComment(it)
                loadComments()
            }, {})
            .bindLifecycle(this)
    }

    /**
     * Fills the header views from the comment: content, author name, role badge, avatar, date,
     * first image attachment and the avatar click. It also hides the delete, goToTa and
     * returnTopic controls.
     */
    private fun bindComment(lessonComment: LessonComment) {

        delete.visibility = View.GONE
        goToTa.visibility = View.GONE
        returnTopic.visibility = View.GONE

        lessonComment.memberInfo?.role?.let {
            it.showRoleBadge(badge, 38)
        }

        // The content is built only when the coterie has a theme color, because RichTextBuilder
        // takes its color from it. Without one, contentLayout is left as inflated.
        coterie?.theme_color?.let {
            val formatString = CoterieTextUtils.trimLeadingNewlinesAndChar(lessonComment.commentStr, "\n")
            // The plain-text form is used only to test for emptiness. A comment whose text is
            // blank after plainText hides the whole content area.
            val commentContent = lessonComment.commentStr?.plainText()
            if (commentContent.isNullOrBlank()) {
                contentLayout.visibility = View.GONE
            } else {
                contentLayout.visibility = View.VISIBLE
                val contentSerializable = RichTextBuilder.build(
                    identifier,
                    formatString,
                    it.color()
                )
                // A long press opens the copy popup over the same rich text that is shown.
                // Returning true consumes the event.
                contentLayout.setOnLongClickListener outside@{ v ->
                    pop.showCopyPopup(
                        content,
                        identifier,
                        contentSerializable
                    )
                    return@outside true
                }
                content.text = contentSerializable.trim()
            }
        }
        parentLayout.setBackgroundColor(R.color.colorWindowBg.resColor())
        bottom_line.visibility = View.INVISIBLE
        user_name.setupShowVIP(
            lessonComment.memberInfo?.is_vip ?: false,
            lessonComment.memberInfo?.nickname?.limitLength(if (lessonComment.memberInfo?.is_vip == true) 10 else 11)
                ?: "", identifier
        )
        if (lessonComment.memberInfo?.is_vip == true) {
            user_name.setTextColor(R.color.colorAccent.resColor())
        } else {
            user_name.setTextColor(R.color.colorTitleTextLevel1.resColor())
        }
        GlideApp.with(avatar)
            .load(lessonComment.memberInfo?.avatar?.url + CoterieTextUtils.buildOssSizeSuffix(avatar))
            .transform(com.werb.a.e())
            .placeholder(R.drawable.svg_select_user_head_img_default_img)
            .into(avatar)

        post_date.text = DateUtils.formatTime(lessonComment.createTime.toDouble())

        // Only the image stored under key "0" is shown. If attachment, images or that key is null,
        // the image area is hidden instead.
        lessonComment.attachment?.images?.get("0")?.let { attachImage ->
            imageLayout.visibility = View.VISIBLE
            val imageViewParams = attachImage.toImageViewParams()
            // The layout is sized from the attachment's view params before loading starts. The
            // same width also drives the OSS resize parameter below.
            imageLayout.layoutParams.width = imageViewParams.width
            imageLayout.layoutParams.height = imageViewParams.height
            Glide.with(image)
                .load(
                    attachImage.url + CoterieTextUtils.buildOssResizeParam(
                        imageViewParams.width,
                        attachImage.width,
                        attachImage.height
                    )
                )
                .apply(GlideTransforms.defaultOptions())
                .into(image)

            // The GIF marker depends only on the URL extension, compared in lowercase, so ".GIF"
            // also counts.
            gif.visibility = if (attachImage.url.lowercase().endsWith(".gif")) View.VISIBLE else View.GONE

            imageLayout.setOnClickListener {
                // Preview opens a single-item list holding the original URL and file size. It
                // passes the same resize parameter that was used for the thumbnail.
                PhotoPreviewActivity.start(
                    requireActivity(), arrayListOf(
                        PhotoPreViewBean(
                            attachImage.url,
                            attachImage.originalUrl, attachImage.fileSize
                        )
                    ), attachImage.url,
                    (CoterieTextUtils.buildOssResizeParam(imageViewParams.width, attachImage.width, attachImage.height))
                )
            }
        } ?: run {
            imageLayout.visibility = View.GONE
        }

        avatar.setOnClickListener {
            lessonComment.memberInfo?.let {
                // A member whose coterie membership has expired gets a toast instead of the
                // profile screen.
                if (CoterieStore.getCoterie(identifier)?.me?.expired == true) {
                    ToastUtils.show(R.string.not_pay_watch_limit.resString())
                    return@setOnClickListener
                }
                ProfileActivity.start(requireActivity(), identifier, it)
            }
        }
    }


    /**
     * The input bar is only a tap target: the text field is disabled and the send, emoji, picture
     * and @ controls are hidden. Tapping opens QuickCommentDialog to reply to the header comment.
     * The bar is hidden when canComment is false, and the listener checks that flag again.
     */
    private fun setupCommentInput() {
        dialogCommentRoot.background = ColorDrawable(R.color.colorCardBgLevel1.resColor())
        viewInputBg.background =
            requireActivity().roundRectDrawable(8f.dp2px(), R.color.colorSearchInputBg.resColor())
        goSend.visibility = View.GONE
        goEmoji.visibility = View.GONE
        goPic.visibility = View.GONE
        goAt.visibility = View.GONE
        goToTa.visibility = View.GONE
        emoji.visibility = View.GONE
        etComInput.isEnabled = false
        dialogCommentRoot.visibleOrGone(args.canComment)
        commentClick.setOnClickListener {
            if (!args.canComment) {
                return@setOnClickListener
            }
            QuickCommentDialog.newInstance()
                .apply {
                    setIdentifier(args.identifier)
                    lessonId = args.lessonId
                    setReplyComment(this@LessonCommentDetailFragment.comment)
                    setCommentId(args.commentId)
                    show(this@LessonCommentDetailFragment.childFragmentManager, "dialog")
                }
        }

        etComInput.hint = R.string.replay_who.resString().format(comment?.memberInfo?.nickname ?: "").plus(':')
    }

    private fun setupToolbar() {
        requireActivity().fitStatusBar(appbar)
        midTitle.text = R.string.comment_detail.resString()
        // Everything in this block depends on the coterie being found, including the scroll
        // listener and adapter registration for the reply list. When CoterieStore returns null,
        // none of it runs.
        coterie?.let { currentCoterie ->
            currentCoterie.theme_color?.let {
                appbar.background = createGradientDrawable(it.covert())
                toolbar.background = createGradientDrawable(it.covert())
                toolbar.navigationIcon =
                    requireActivity().resDrawable(R.drawable.svg_back_light)
                // Back finishes the host activity rather than popping this fragment.
                toolbar.setNavigationOnClickListener { requireActivity().finish() }
                refresh.setColorSchemeColors(it.color())
            }
            recyclerView.addOnScrollListener(loadMoreListener)
            adapter.a(LessonReplyViewHolder::class.java, itemClickHandler, mapOf("identifier" to identifier))
            adapter.a(recyclerView)
        }
    }

    override fun onScrolled2(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // 大于 0 为向下滚动
        if (dy < 0) {
            // The keyboard is hidden only for negative dy.
            hideKeyboard()
        }
    }

    /**
     * Handles clicks on reply rows. Each clicked view must carry its LessonComment in its tag.
     */
    class CommentItemClickHandler(private val fragment: LessonCommentDetailFragment) :
        com.werb.library.action.MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // An unchecked cast: a view with any other tag would throw here.
            val commend = view.tag as LessonComment
            when (view.id) {
                R.id.delete -> {
                    AskDialog.newInstance()
                        .apply {
                            content(R.string.confirm_delete_reply.resString())
                            positive {
                                fragment.deleteComment(commend)
                            }
                            show(fragment.childFragmentManager, AskDialog::class.java.simpleName)
                        }
                }
                // A tap on a reply opens the dialog with replyId set to that reply. commentId
                // stays the header comment's id, so the new reply stays in this thread.
                R.id.parentLayout, R.id.contentLayout -> {
                    if (!fragment.args.canComment) {
                        return
                    }
                    QuickCommentDialog.newInstance()
                        .apply {
                            setIdentifier(fragment.identifier)
                            lessonId = fragment.args.lessonId
                            setReplyComment(commend)
                            setCommentId(fragment.args.commentId)
                            setReplyId(commend.commentId)
                            show(fragment.childFragmentManager, "dialog")
                        }
                }
            }
        }
    }

    private fun deleteComment(comment: LessonComment) {
        // The toast and the adapter.c call run only in the success callback, so a failed delete
        // leaves the list unchanged.
        lessonViewModel.deleteLessonComment(identifier, comment.commentId)
            {
                ToastUtils.show(R.string.delete_success.resString())
                adapter.c(comment)
            }
    }

    @Subscribe
    fun addComment(event: AddCommendSuccessEvent) {
        adapter.c(0)
        title = ""
        loadComments()
    }

    @Subscribe
    fun addReply(event: AddReplySuccessEvent) {
        adapter.c(0)
        title = ""
        loadComments()
    }

    /**
     * `title` is the paging cursor: "" requests the first page. For example, a page whose last
     * reply has commentId "c20" sets title to "c20", and the next call passes "c20". An empty page
     * leaves the cursor unchanged.
     */
    private fun loadComments() {
        lessonViewModel.getCommentReplies(identifier, args.commentId, title)
            .subscribe({
                adapter.b(it.data)
                it.data.lastItem()?.commentId?.let { commentId -> title = commentId }
                // Load-more stays on only while the server's meta.more flag says further pages
                // exist.
                loadMoreEnabled = it.meta.more
                refreshEnabled = false
            }, {})
            .bindLifecycle(this)
    }

    override fun onLoadMoreRetry() {
        // The cursor is only advanced on success, so a retry requests the same page that failed.
        refreshEnabled = true
        loadComments()
    }

    override fun getRegister(): Register {
        return Register.SS
    }

}
