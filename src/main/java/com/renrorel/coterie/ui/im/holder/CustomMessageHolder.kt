package com.renrorel.coterie.ui.im.holder

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.NewHomeActivity
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.CoterieDetailResponse
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.im.presentation.model.CourseMessage
import com.renrorel.coterie.im.presentation.model.GoodsMessage
import com.renrorel.coterie.im.presentation.model.IMTopic
import com.renrorel.coterie.im.presentation.model.LiveMessage
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.req.IMApi
import com.renrorel.coterie.network.transformer
import com.renrorel.coterie.network.wrap
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.browser.CreateLiveActivity
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.MessageActionPopup
import com.renrorel.coterie.widget.dialog.ApplyJoinToChatDialog
import io.reactivex.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class CustomMessageHolder(itemView: View) {

    /**
     * Each invoke builds a new popup bound to the container view's context.
     */
    class ContainerWidgetFactory(private val containerView: View) : Function0<MessageActionPopup> {
        override fun invoke(): MessageActionPopup {
            return createWidget()
        }

        private fun createWidget(): MessageActionPopup {
            return MessageActionPopup(containerView.context)
        }
    }

    class ViewCustomMessageClickListener {
        /**
         * Passing this as the error callback discards the error instead of leaving RxJava without
         * an onError handler.
         */
        class ErrorIgnoringConsumer : Consumer<Throwable> {
            override fun accept(t: Throwable) {
            }
        }

        /**
         * Each opener is a (CoterieDetailResponse) -> Unit callback that receives an already
         * loaded coterie detail.
         */
        class CoterieDetailOpener(
            private val act: AppCompatActivity,
            private val holder: CustomMessageHolder,
            private val vipIdentifier: String
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openCoterieDetail(coterieDetail)
            }

            private fun openCoterieDetail(coterieDetail: CoterieDetailResponse) {
                // A non-null me opens member detail for vipIdentifier. Without membership the
                // coterie preview opens instead.
                coterieDetail.me?.let {
                    MemberDetailActivity.MemberDetailNavigator.open(act, vipIdentifier)
                } ?: run {
                    //进入当前碎碎的预览页
                    NewCoteriePreviewActivity.start(act, coterieDetail)
                }
            }
        }

        class CourseOpener(
            private val act: AppCompatActivity,
            private val identifier: String,
            private val course: CourseMessage
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openCourse(coterieDetail)
            }

            private fun openCourse(coterieDetail: CoterieDetailResponse) {
                // A null or empty lessonId opens the course itself, and any other value opens that
                // lesson. act must be an AppBaseActivity or the cast throws.
                if (course.lessonId.isNullOrEmpty()) {
                    CourseNavigator.navigateToCourseDetail(act as AppBaseActivity, identifier, course.courseId)
                } else {
                    CourseNavigator.navigateToLessonDetail(
                        act as AppBaseActivity,
                        identifier,
                        course.courseId,
                        course.lessonId
                    )
                }
            }
        }

        class GoodsOpener(
            private val identifier: String,
            private val goods: GoodsMessage,
            private val holder: CustomMessageHolder,
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openGoods( coterieDetail)
            }

            private fun openGoods(
                coterieDetail: CoterieDetailResponse,
            ) {
                // Navigation goes through the holder's activity, which must be an AppBaseActivity,
                // and uses the goods' own circleIdentifier.
                CourseNavigator.navigateToGoodsDetail(
                    holder.getActivity() as AppBaseActivity,
                    goods.goodsID,
                    goods.circleIdentifier
                )
            }
        }



        class LiveRoomOpener(
            private val act: AppCompatActivity,
            private val identifier: String,
            private val message: LiveMessage,
            private val holder: CustomMessageHolder,
            private val actInlined: Context
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openLiveRoom(coterieDetail)
            }

            private fun openLiveRoom(coterieDetail: CoterieDetailResponse) {
                // The launch uses the holder's activity, which must be an AppCompatActivity. The
                // trailing block opens this coterie's preview with act and the detail received
                // here.
                CreateLiveActivity.CreateLiveActivityLauncher.launch(holder.getActivity() as AppCompatActivity,
                    message.circleIdentifier, message.liveId) {
                    //进入当前碎碎的预览页
                    NewCoteriePreviewActivity.start(act, coterieDetail)
                }
            }
        }

        /**
         * act is cast to Activity before each start call, so it must be an Activity on every
         * branch that navigates.
         */
        class TopicOpener(
            private val holder: CustomMessageHolder,
            private val act: Context,
            private val topic: IMTopic?,
            private val identifier: String,
            private val topicId: String?
        ) : Function1<CoterieDetailResponse, Unit> {
            override fun invoke(coterieDetail: CoterieDetailResponse) {
                openTopic(coterieDetail)
            }

            private fun openTopic(coterieDetail: CoterieDetailResponse) {
                // An expired membership stops here. The home screen opens with isExpired only when
                // space is non-null, and no topic page opens in either case.
                if (coterieDetail.me?.expired == true) {
                    val activity = act as Activity
                    coterieDetail.space?.let {
                        NewHomeActivity.start(
                            activity,
                            it,
                            isExpired = true)
                    }
                    return
                }

                // A null topic falls back to topicId. If both are null, nothing opens.
                topic?.let {
                    // Every topic page opened here gets centreToType "from_space_out". Check-in
                    // notes also set shouldDirectToCheckIn.
                    if (it.topic_type == TopicType.TOPIC.type) {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier,topicId = it.id ,centreToType = centreToType)
                    } else if (it.topic_type == TopicType.CHECK_IN_NOTE.type) {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier,topicId = it.id , shouldDirectToCheckIn = true, centreToType = centreToType)
                    } else if (it.topic_type == TopicType.ACTIVITY.type) {
                        // activity topics are not opened here
                    } else {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier,topicId = it.id, centreToType = centreToType)
                    }
                } ?: run {
                    topicId?.let {
                        val centreToType = "from_space_out"
                        CoterieDetailActivity.start(act as Activity, identifier, it, centreToType = centreToType)
                    }
                }
            }
        }




        class ChatInfoJoinConsumer(
            private val holder: CustomMessageHolder,
            private val manager: FragmentManager
        ) : Consumer<ChatInfo> {
            override fun accept(t: ChatInfo) {
                handleChatInfo(t)
            }

            private fun handleChatInfo(info: ChatInfo) {

                // showType selects the path: 1 only toasts that the chat is full, 2 always shows
                // the apply dialog, 3 depends on isCondition and 0 opens the chat. Any other value
                // does nothing.
                when (info.showType) {
                    1 -> {
                        ToastUtils.show(stringOf(R.string.chat_member_full))
                    }

                    2 -> {
                        ApplyJoinToChatDialog().apply {
                            setChatInfo(info)
                        }.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
                    }

                    3 -> {
                        // A zero isCondition shows the same apply dialog as type 2. Any other
                        // value joins straight away without a dialog.
                        if (info.isCondition == 0) {
                            ApplyJoinToChatDialog().apply {
                                setChatInfo(info)
                            }.show(manager, ApplyJoinToChatDialog::class.java.simpleName)
                        } else {
                            // A failed join is dropped by JoinErrorIgnoringConsumer, so nothing is
                            // shown and no chat opens. The subscription is bound to the holder's
                            // activity, which must be a FragmentActivity.
                            IMApi.api.joinChat(
                                JoinChat(
                                    "",
                                    id = info.id,
                                    identifier = info.identifier
                                )
                            ).wrap()
                                .compose(transformer())
                                .subscribe(JoinChatSuccessConsumer(holder, info), JoinErrorIgnoringConsumer())
                                .bindLifecycle(holder.getActivity() as FragmentActivity)
                        }
                    }

                    0 -> {
                        // 进入群聊
                        GlobalScope.launch {
                            // The global loading flag stays up for a fixed 2000 ms and is cleared
                            // before the chat is opened, so the loader is gone by the time the
                            // chat starts.
                            LiveDataCache.postValue("global_loading", true)
                            delay(2000)
                            LiveDataCache.postValue("global_loading", false)
                            // The activity is read only after the delay. The circle identifier
                            // falls back to an empty string when sharedPublicGroupChat or its
                            // circleIdentifier is null.
                            LogUtils.openChat(
                                holder.getActivity() as FragmentActivity,
                                info.sharedPublicGroupChat?.circleIdentifier ?: "",
                                info.tid
                            )
                        }

                    }
                }
            }

            /**
             * 成功
             */
            class JoinChatSuccessConsumer(
                private val holder: CustomMessageHolder,
                private val info: ChatInfo
            ) :
                Consumer<Void?> {
                override fun accept(t: Void?) {
                    // This follows the same 2000 ms loading sequence as showType 0, but it opens
                    // the chat with info.identifier rather than the shared group chat's circle
                    // identifier.
                    GlobalScope.launch {
                        LiveDataCache.postValue("global_loading", true)
                        delay(2000)
                        LiveDataCache.postValue("global_loading", false)
                        LogUtils.openChat(
                            holder.getActivity() as FragmentActivity,
                            info.identifier,
                            info.tid
                        )
                    }
                }
            }

            /**
             * 忽略。
             */
            class JoinErrorIgnoringConsumer : Consumer<Throwable> {
                /**
                 * Join errors are swallowed here, so only the success consumer ever navigates.
                 */
                override fun accept(t: Throwable) {
                }
            }
        }
    }

}
