/*
 * Builds a fixed lookup table that lets EventBus find each subscriber class's handler methods
 * without scanning that class by reflection. The static initializer wraps each subscriber's
 * handlers in a SimpleSubscriberInfo, and putIndex stores it in one static map keyed by the
 * subscriber class. Each handler is described by method name, event type, thread mode and, in a
 * few entries, priority and sticky flag. getSubscriberInfo then answers EventBus's per-class
 * queries from that map, which is only read after class initialization. Every entry must match a
 * real method's name and parameter type, because EventBus resolves the handler from those two
 * values when a subscriber registers.
 */
package com.renrorel.coterie.subscriber;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** EventBus subscriber index: maps each subscriber class to its event handler methods. */
public class CoterieSubscriberIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, with that class's handler list as the value. It is
     * written only during static initialization through putIndex and afterwards only read by
     * getSubscriberInfo. No locking is applied, because the JVM finishes class initialization
     * before another thread can call into the class.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // A plain HashMap is enough because nothing depends on insertion order; lookups go by
        // class key. Registering the same class twice would keep only the later entry, because put
        // replaces the earlier value.
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Every SimpleSubscriberInfo here passes true as its second argument. That tells EventBus
        // to keep climbing the class hierarchy after this class and ask the index again for the
        // superclass, so handlers in indexed base classes such as AppBaseActivity are also found.
        // SessionEvent is also indexed for MeFragment, SplashActivity and NewHomeActivity, so one
        // post reaches every registered instance of them.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("sessionEvent", com.renrorel.coterie.ui.login.SessionEvent.class, ThreadMode.MAIN),
        }));

        // refreshCoterie here listens for the RefreshCoterieEvent nested in
        // NewCoteriePreviewActivity's companion. CoterieFragment's refreshCoterie takes the
        // widget.loading RefreshCoterieEvent instead, so the two methods are driven by different
        // posts despite the shared name.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.CoteriePreviewFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("refreshCoterie", com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity.Companion.RefreshCoterieEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicsArriveTop", com.renrorel.coterie.widget.loading.TopicsArriveTopEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceRenterEvent", com.renrorel.coterie.ui.home.coterie.feed.SpaceRenterEvent.class, ThreadMode.MAIN),
        }));

        // Each handler needs its own SubscriberMethodInfo. EventBus looks up the method by its
        // name plus the listed event class, so that class must be exactly the method's single
        // parameter type. SetCoAdminEvent also reaches CoterieUserListActivity and
        // ExpiredUserListActivity through setCoAdminEvent.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.common.ProfileActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("bannedEvent", com.renrorel.coterie.ui.common.CommonHelper.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("setCoAdmin", com.renrorel.coterie.ui.home.coterie.setting.SetCoAdminEvent.class, ThreadMode.MAIN),
        }));

        // PickFinishEvent is also indexed for GridFragment and ListFragment, so a completion post
        // reaches each of them that is registered, on the main thread. All three have the default
        // priority of zero, so their call order follows the order in which they registered.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.common.photopicker.PickPhotoActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("pickImageEvent", com.renrorel.coterie.ui.common.photopicker.event.PickImageEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("pickFinishEvent", com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent.class, ThreadMode.MAIN),
        }));

        // The two-argument SubscriberMethodInfo constructor gives ThreadMode.POSTING, priority 0
        // and non-sticky, so closeFloat runs on whichever thread posts LiveEvent. PlayLiveActivity
        // handles the same LiveEvent in MAIN mode. A single post from a background thread
        // therefore runs closeFloat at once on that thread and queues PlayLiveActivity's handler
        // for the main thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.widget.MiniLiveFloatView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("closeFloat", com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent.class),
        }));

        // One handler per event class, all in MAIN mode. PunchSettingActivity indexes the same
        // handler names and event classes except partitionEvent, allowShowInHomeEvent and
        // createPunchThemeEvent, so a post of any shared type reaches both screens when both are
        // registered.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.punch.originate.OriginatePunchActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("partitionEvent", com.renrorel.coterie.ui.home.coterie.area.PartitionEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("titleTextEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.TitleTextEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchDescEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDescEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchDeadlineEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDeadlineEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchTimeParaEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchTimeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("fillTypeEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.FillTypeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("allowMultiEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowMultiEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("allowShowInHomeEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowShowInHomeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noteRuleEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.NoteRuleEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("autoTopicEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.AutoTopicEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("adminJoinPunchRankEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.AdminJoinEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("createPunchThemeEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.CreatePunchThemeEvent.class, ThreadMode.MAIN),
        }));

        // TopicOperationEvent is bound here to topicOperation2Event. Other classes bind it as
        // topicOperationEvent, topicActionEvent, updateNotice, increaseCount or
        // topicOperationEvent2. The name is per class, so each entry must keep the spelling its
        // own class declares.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.detail.CommentListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("topicOperation2Event", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("replyAndCommentEvent", com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent.class, ThreadMode.MAIN),
        }));

        // spaceColorUpdate uses the two-argument constructor, so unlike its neighbours it runs on
        // the posting thread rather than the main thread. IdentifierLabel drives spaceUpdateEvent
        // in several setting screens and in CoterieFragment, and notifyLabelOwenr in
        // LabelSetActivity.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("spaceUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceColorUpdate", com.renrorel.coterie.widget.card.ColorIdHolder.class),
            new SubscriberMethodInfo("audioPlayStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
        }));

        // PickPreviewEvent also goes to GridFragment. Both are in MAIN mode, so a post made on the
        // main thread reaches them directly, while a background post is queued to the main thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.common.photopicker.PickPhotoPreviewActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("pickPreviewEvent", com.renrorel.coterie.ui.common.photopicker.event.PickPreviewEvent.class, ThreadMode.MAIN),
        }));

        // MyInfoEvent is shared with MyInfoActivity under the same handler name, myInfoEvent.
        // SessionEvent reaches this fragment as well as the splash, home and preview screens.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.MeFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("sessionEvent", com.renrorel.coterie.ui.login.SessionEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("myInfoEvent", com.renrorel.coterie.ui.me.MyInfoEvent.class, ThreadMode.MAIN),
        }));

        // ToggleState drives addBottomTab here and in NewHomeActivity, and openGoodsThings in
        // CoterieInfoSettingActivity. CourseFragment's addBottomTab takes OpenSelectState instead,
        // so a shared handler name does not mean a shared event type.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.mall.HomeGoodsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("addBottomTab", com.renrorel.coterie.ui.home.ToggleState.class, ThreadMode.MAIN),
        }));

        // Only sessionEvent is indexed for this class. Handlers from a superclass come in only if
        // that superclass has its own entry or EventBus scans it, which the true flag allows.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.SplashActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("sessionEvent", com.renrorel.coterie.ui.login.SessionEvent.class, ThreadMode.MAIN),
        }));

        // The UserInfoHolder from the setting package feeds spaceMeUpdateEvent here and in
        // CoterieSettingFragment, MyInfoActivity and TopicsFragment. A different UserInfoHolder,
        // from the im dispatch package, feeds ImChatActivity's nimAtEvent. Only the fully
        // qualified names keep the two apart.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.MyCardActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN),
        }));

        // NewEditorActivity lists the same three handler names with the same event classes, plus
        // partitionEvent. Changing the parameter type of any of these handlers means updating both
        // entries.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.editor.AbsEditorActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioRecordFinishEvent", com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("mediaViewAttachEvent", com.renrorel.coterie.ui.media.audio.MediaViewAttachEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("addLabelEvent", com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent.class, ThreadMode.MAIN),
        }));

        // The handler here is named loginSuccess, not loginSuccessEvent as in LoginActivity or
        // NewHomeActivity. The entry must use the name this class declares. SettingNoneFragment
        // and CoterieNoneFragment have an entry of exactly this shape.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.ImNoneFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginSuccess", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
        }));

        // Mirrors ExpiredUserListActivity's four handlers and adds joinSpaceEvent for
        // NotifyCountHolder. The empty-keyword and keyword cases arrive as two distinct types,
        // CardPlaceholder and SearchKeyword, so each selects its own handler by type rather than
        // by the value carried.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.CoterieUserListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("searchKeyWordEmptyEvent", com.renrorel.coterie.widget.card.CardPlaceholder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("searchKeyWordEvent", com.renrorel.coterie.widget.card.SearchKeyword.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("userRemoveEvent", com.renrorel.coterie.ui.home.coterie.setting.UserInfoEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("setCoAdminEvent", com.renrorel.coterie.ui.home.coterie.setting.SetCoAdminEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("joinSpaceEvent", com.renrorel.coterie.ui.notify.NotifyCountHolder.class, ThreadMode.MAIN),
        }));

        // audioStateEvent is listed twice, once for AudioStateEvent and once for AudioSpeedEvent.
        // Java allows two overloads with one name, and EventBus resolves each entry by name plus
        // parameter type, so each post type reaches its own overload. Dropping either entry would
        // leave that overload out of the index for this class.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.common.ProfileTopicFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicActionEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
        }));

        // The same four handlers as CoterieUserListActivity, without joinSpaceEvent. A
        // UserInfoEvent post reaches userRemoveEvent here, in that activity and in
        // CoterieSettingFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.ExpiredUserListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("searchKeyWordEmptyEvent", com.renrorel.coterie.widget.card.CardPlaceholder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("searchKeyWordEvent", com.renrorel.coterie.widget.card.SearchKeyword.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("userRemoveEvent", com.renrorel.coterie.ui.home.coterie.setting.UserInfoEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("setCoAdminEvent", com.renrorel.coterie.ui.home.coterie.setting.SetCoAdminEvent.class, ThreadMode.MAIN),
        }));

        // PunchSubjectUpdateEvent and FinishPunchEvent also reach AreaFeedActivity and
        // CoterieFragment. PunchSubjectUpdateEvent also reaches DailySubjectActivity. All of these
        // run on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.punch.PunchHistoryThemeFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishPunchEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent.class, ThreadMode.MAIN),
        }));

        // IdentifierLabel calls spaceUpdateEvent here, as in the other setting screens.
        // UpdateSwitchStatusEvent, CostDurationTypeEvent and UpdateAmountEvent appear in no other
        // entry of this index.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.JoinWayActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("updateSwitchStatusEvent", com.renrorel.coterie.ui.home.coterie.setting.UpdateSwitchStatusEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("costDurationTypeEvent", com.renrorel.coterie.ui.home.coterie.setting.CostDurationTypeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateAmountEvent", com.renrorel.coterie.ui.home.coterie.setting.UpdateAmountEvent.class, ThreadMode.MAIN),
        }));

        // SettingEvent, bound to transferSpaceEvent, appears in no other entry. Each of the other
        // five event types is shared with at least one other subscriber. TopicOperationEvent
        // drives increaseCount here, so one topic-operation post updates this fragment together
        // with the feed and profile lists that also take it.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.CoterieSettingFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("spaceUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("transferSpaceEvent", com.renrorel.coterie.ui.home.coterie.setting.SettingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("userRemoveEvent", com.renrorel.coterie.ui.home.coterie.setting.UserInfoEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("joinSpaceEvent", com.renrorel.coterie.ui.notify.NotifyCountHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("increaseCount", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
        }));

        // Takes the same LiveEvent as the closeFloat handlers of MiniLiveFloatView and
        // FloatAudioView, but in MAIN mode rather than POSTING, so this handler is queued whenever
        // the post comes from a background thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.live.PlayLiveActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("finishWhenAudioConflict", com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent.class, ThreadMode.MAIN),
        }));

        // toastEvent uses the five-argument constructor: POSTING thread, priority 100, not sticky.
        // EventBus calls higher-priority subscribers of an event type first. With all three
        // registered, a PunchErrorEvent reaches CoterieDetailActivity (1000), then this activity
        // (100), then CoterieFragment (0), all on the posting thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.area.feed.AreaFeedActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateTopLabel", com.renrorel.coterie.ui.home.coterie.LabelsHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishPunchEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchSucceedEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateNotice", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noticeDeleteEvent", com.renrorel.coterie.ui.home.coterie.TopicEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("toastEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent.class, ThreadMode.POSTING, 100, false),
        }));

        // ApplyHolder and ReplyMessageHolder are also indexed, under the same two handler names,
        // for JoinRequestActivity. NotifyFragment takes ApplyHolder alone.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.JoinSpaceApplyListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("notifyApplyStateChangedEvent", com.renrorel.coterie.ui.notify.ApplyHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("applyJoinRequestEvent", com.renrorel.coterie.ui.notify.ReplyMessageHolder.class, ThreadMode.MAIN),
        }));

        // LengthLimit appears in no other entry, so checkVoteComplete is its only indexed
        // receiver. It is called on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.editor.AddVoteActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("checkVoteComplete", com.renrorel.coterie.widget.card.LengthLimit.class, ThreadMode.MAIN),
        }));

        // GroupEventStub is shared with ImSettingFragment under the same name,
        // showChoiceMemberLimit. CoterieDescEvent also reaches GroupChatInfoFragment's descUpdate.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.im.setting.CreateChatFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("descUpdate", com.renrorel.coterie.ui.home.coterie.setting.CoterieDescEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("showChoiceMemberLimit", com.renrorel.coterie.ui.im.event.GroupEventStub.class, ThreadMode.MAIN),
        }));

        // updateTopLabel here takes UpdateLabelEvent, while AreaFeedActivity and CoterieFragment
        // use that name with LabelsHolder; each entry follows its own class's parameter type.
        // Every handler name in this entry must match the declared method exactly as written, or
        // registration of the class fails.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.LabelSetActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("postAllowCostom", com.renrorel.coterie.ui.home.coterie.setting.AllowSettingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("postMustSelete", com.renrorel.coterie.ui.home.coterie.setting.PostMustSeleteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("notifyLabelOwenr", com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateTopLabel", com.renrorel.coterie.ui.home.coterie.setting.UpdateLabelEvent.class, ThreadMode.MAIN),
        }));

        // MemberEventStub has only this one indexed receiver, handled on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.im.setting.ExploreChildFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("refreshGroupChatList", com.renrorel.coterie.ui.im.event.MemberEventStub.class, ThreadMode.MAIN),
        }));

        // WxLoginCodeEvent is also handled by MyInfoActivity and BindWXActivity. EventBus delivers
        // a post to every registered subscriber of the type, not just to the screen that started
        // the request.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.login.LoginActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("wxLoginCodeEvent", com.renrorel.coterie.proxy.WxLoginCodeEvent.class, ThreadMode.MAIN),
        }));

        // Six event types, all in MAIN mode. WeChatUnbindEvent, ChangePhoneSuccessEvent and
        // BindPhoneEvent appear in no other entry of this index.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.MyInfoActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("wxLoginCodeEvent", com.renrorel.coterie.proxy.WxLoginCodeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("wxUnBindSuccessEvent", com.renrorel.coterie.proxy.WeChatUnbindEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("changePhoneSuccessEvent", com.renrorel.coterie.proxy.ChangePhoneSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("myInfoEvent", com.renrorel.coterie.ui.me.MyInfoEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("bindPhoneEvent", com.renrorel.coterie.ui.login.BindPhoneEvent.class, ThreadMode.MAIN),
        }));

        // The same handler names and event classes as UserPunchFragment. BaseTopicActivity and
        // TopicsFragment bind FinishPunchScoreEvent and FinishPunchNoteEvent as
        // finishPunchScoreEvent and finishPunchNoteEvent, rather than as noteRemarkEvent and
        // noteEditEvent.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.common.ProfilePunchFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noteRemarkEvent", com.renrorel.coterie.model.event.FinishPunchScoreEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noteEditEvent", com.renrorel.coterie.model.event.FinishPunchNoteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicActionEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
        }));

        // The same four entries as UserTopicFragment and UserFavoriteFragment. Unlike
        // ProfileTopicFragment, this fragment sends AudioSpeedEvent to a method named
        // audioSpeedEvent.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.UserLikeFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicActionEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
        }));

        // The only indexed handler is for LoginSuccessEvent. Every registered subscriber of that
        // type, including LoginActivity and NewHomeActivity, receives the same post.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.login.InputPhoneNumActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
        }));

        // The same single loginSuccess entry as ImNoneFragment and CoterieNoneFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.SettingNoneFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginSuccess", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
        }));

        // The two-argument constructor gives POSTING mode, as in MiniLiveFloatView, so closeFloat
        // runs inside post() on the poster's thread and finishes before post() returns.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.widget.audio.FloatAudioView.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("closeFloat", com.renrorel.coterie.ui.home.coterie.live.data.LiveEvent.class),
        }));

        // searchKeyEmpty takes CardPlaceholder, the type that searchKeyWordEmptyEvent takes in the
        // user-list activities. choiceFromGroupChat takes EventConstants, which no other entry
        // uses.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.im.CreatePrivateChatFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("searchKeyWordEvent", com.renrorel.coterie.widget.card.SearchKeyword.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("searchKeyEmpty", com.renrorel.coterie.widget.card.CardPlaceholder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("choiceFromGroupChat", com.renrorel.coterie.ui.im.event.EventConstants.class, ThreadMode.MAIN),
        }));

        // ChangeToPayCoterieEvent is also delivered to CoterieFragment under the same handler
        // name.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.JoinTypeActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("changeToPayCoterieEvent", com.renrorel.coterie.ui.home.coterie.setting.ChangeToPayCoterieEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel.class, ThreadMode.MAIN),
        }));

        // NewNotifyHolder, bound to notifyReadEvent, appears only here. ApplyHolder is shared with
        // the two join-request screens.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.notify.NotifyFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("notifyApplyStateChangedEvent", com.renrorel.coterie.ui.notify.ApplyHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("notifyReadEvent", com.renrorel.coterie.ui.notify.NewNotifyHolder.class, ThreadMode.MAIN),
        }));

        // Matches UserLikeFragment and UserFavoriteFragment entry for entry, including the two
        // separate audio handlers.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.UserTopicFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicActionEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
        }));

        // One of three classes indexed for WxLoginCodeEvent, with LoginActivity and
        // MyInfoActivity.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.login.BindWXActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("wxLoginCodeEvent", com.renrorel.coterie.proxy.WxLoginCodeEvent.class, ThreadMode.MAIN),
        }));

        // Binds AudioStateEvent to audioState2Event, the same name BaseTopicActivity uses, while
        // most other audio subscribers use audioStateEvent.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.course.CourseDetailFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioState2Event", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
        }));

        // The same two handlers and event classes as JoinSpaceApplyListFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.notify.JoinRequestActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("notifyApplyStateChangedEvent", com.renrorel.coterie.ui.notify.ApplyHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("applyJoinRequestEvent", com.renrorel.coterie.ui.notify.ReplyMessageHolder.class, ThreadMode.MAIN),
        }));

        // Takes TopicOperationEvent through topicOperation2Event, like CommentListFragment and
        // CoterieDetailActivity.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.MyFavoriteActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("topicOperation2Event", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
        }));

        // The same five entries as ProfilePunchFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.UserPunchFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noteRemarkEvent", com.renrorel.coterie.model.event.FinishPunchScoreEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noteEditEvent", com.renrorel.coterie.model.event.FinishPunchNoteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicActionEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
        }));

        // The same loginSuccess entry as the other two placeholder fragments.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.CoterieNoneFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginSuccess", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
        }));

        // The same four entries as UserLikeFragment and UserTopicFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.UserFavoriteFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicActionEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
        }));

        // getSubscriberInfo matches exact classes only. A registering subclass reaches this entry
        // only when EventBus climbs from the subclass to this class during its superclass walk.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.base.BaseTopicActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioState2Event", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishPunchScoreEvent", com.renrorel.coterie.model.event.FinishPunchScoreEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishPunchNoteEvent", com.renrorel.coterie.model.event.FinishPunchNoteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicOperationEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
        }));

        // Both event types also reach CoterieFragment, and PunchSucceedEvent also reaches
        // AreaFeedActivity and PunchCalendarActivity.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchSucceedEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent.class, ThreadMode.MAIN),
        }));

        // ToggleState is bound here to openGoodsThings, while HomeGoodsFragment and
        // NewHomeActivity bind it to addBottomTab.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoSettingActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("openGoodsThings", com.renrorel.coterie.ui.home.ToggleState.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel.class, ThreadMode.MAIN),
        }));

        // ReplyAndCommentEvent also reaches CommentListFragment and CoterieDetailActivity.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.detail.CommentDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("replyAndCommentEvent", com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent.class, ThreadMode.MAIN),
        }));

        // toastEvent has priority 1000, the highest in this index, so it is called before the
        // other PunchErrorEvent subscribers when several are registered. addSpaceEvent takes the
        // CoterieHolder from the ui.home package, not the one in ui.home.coterie.setting.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("topicOperation2Event", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("addSpaceEvent", com.renrorel.coterie.ui.home.CoterieHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("replyAndCommentEvent", com.renrorel.coterie.ui.home.coterie.ReplyAndCommentEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("toastEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent.class, ThreadMode.POSTING, 1000, false),
        }));

        // GoodsClickEvent is nested inside HotGoodsFragment's Companion, so the entry names it
        // through that nesting path. Moving the class would mean changing this reference.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.editor.AddGoodsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("addGoods", com.renrorel.coterie.ui.editor.HotGoodsFragment.Companion.GoodsClickEvent.class, ThreadMode.MAIN),
        }));

        // PartitionEvent is shared with OriginatePunchActivity, so both receive a post when both
        // are registered.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.editor.NewEditorActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("addLabelEvent", com.renrorel.coterie.ui.home.coterie.setting.AddLabelEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("partitionEvent", com.renrorel.coterie.ui.home.coterie.area.PartitionEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioRecordFinishEvent", com.renrorel.coterie.ui.media.audio.AudioRecordFinishEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("mediaViewAttachEvent", com.renrorel.coterie.ui.media.audio.MediaViewAttachEvent.class, ThreadMode.MAIN),
        }));

        // A single AudioStateEvent handler. A registering subclass reaches it through the
        // superclass walk that the true flags allow.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.base.AppBaseActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
        }));

        // Both event types here are also indexed for other picker classes: PickPreviewEvent for
        // PickPhotoPreviewActivity, and PickFinishEvent for PickPhotoActivity and ListFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.common.photopicker.ui.GridFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("pickPreviewEvent", com.renrorel.coterie.ui.common.photopicker.event.PickPreviewEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("pickFinishEvent", com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent.class, ThreadMode.MAIN),
        }));

        // Nine handlers in MAIN mode. FeedRefreshEvent, TopicPublishEvent and RestartPunchEvent
        // appear in no other entry of this index.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.topic.TopicsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("labelVideoResumeEvent", com.renrorel.coterie.ui.home.coterie.label.FeedRefreshEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicOperationEvent", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioStateEvent", com.renrorel.coterie.ui.media.audio.AudioStateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("audioSpeedEvent", com.renrorel.coterie.ui.media.audio.AudioSpeedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicPublishEvent", com.renrorel.coterie.ui.home.coterie.feed.topic.TopicPublishEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceMeUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.UserInfoHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishPunchScoreEvent", com.renrorel.coterie.model.event.FinishPunchScoreEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishPunchNoteEvent", com.renrorel.coterie.model.event.FinishPunchNoteEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("restartPunchEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.RestartPunchEvent.class, ThreadMode.MAIN),
        }));

        // Fourteen handlers, the longest list here. toastEvent uses the two-argument constructor,
        // so it is POSTING with priority 0 and is called after CoterieDetailActivity (1000) and
        // AreaFeedActivity (100). TopicsArriveTopEvent is shared with CoteriePreviewFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.feed.CoterieFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("toastEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchErrorEvent.class),
            new SubscriberMethodInfo("paySucceed", com.renrorel.coterie.wxapi.PaySucceedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("changeToPayCoterieEvent", com.renrorel.coterie.ui.home.coterie.setting.ChangeToPayCoterieEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceUpdateEvent", com.renrorel.coterie.ui.home.coterie.setting.IdentifierLabel.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchSucceedEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noticeDeleteEvent", com.renrorel.coterie.ui.home.coterie.TopicEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noticeUpdateEvent", com.renrorel.coterie.ui.home.coterie.TopicHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishPunchEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.FinishPunchEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchSubjectUpdateEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSubjectUpdateEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateNotice", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateTopLabel", com.renrorel.coterie.ui.home.coterie.LabelsHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("refreshCoterie", com.renrorel.coterie.widget.loading.RefreshCoterieEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicsArriveTop", com.renrorel.coterie.widget.loading.TopicsArriveTopEvent.class, ThreadMode.MAIN),
        }));

        // LoginState from the im dispatch package is also handled by NewHomeActivity's
        // nimLoginEvent.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.widget.share.ShareToXActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("nimLoginEvent", com.renrorel.coterie.im.presentation.dispatch.LoginState.class, ThreadMode.MAIN),
        }));

        // Two CoterieHolder classes from different packages drive spaceDeleteEvent and
        // addSpaceEvent, and only their fully qualified names tell them apart. addBottomTab takes
        // ToggleState, while addBottomTabCourse takes OpenSelectState.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.NewHomeActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("addBottomTab", com.renrorel.coterie.ui.home.ToggleState.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("addBottomTabCourse", com.renrorel.coterie.ui.home.OpenSelectState.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("updateTabColor", com.renrorel.coterie.ui.home.coterie.setting.UpdateTabColorEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("sessionEvent", com.renrorel.coterie.ui.login.SessionEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("nimLoginEvent", com.renrorel.coterie.im.presentation.dispatch.LoginState.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("spaceDeleteEvent", com.renrorel.coterie.ui.home.coterie.setting.CoterieHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("addSpaceEvent", com.renrorel.coterie.ui.home.CoterieHolder.class, ThreadMode.MAIN),
        }));

        // The event object here is SettingPermissionGroup, a type from the api.response package,
        // delivered on the main thread.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.setting.SettingPermissionActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("spacePermissionUpdateEvent", com.renrorel.coterie.api.response.SettingPermissionGroup.class, ThreadMode.MAIN),
        }));

        // DatePickedEvent appears only here. TopicOperationEvent is bound to topicOperationEvent2,
        // a name used by no other entry.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.punch.PunchCalendarActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("datePickedEvent", com.renrorel.coterie.ui.home.coterie.punch.DatePickedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchSucceedEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchSucceedEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("topicOperationEvent2", com.renrorel.coterie.ui.home.coterie.TopicOperationEvent.class, ThreadMode.MAIN),
        }));

        // addBottomTab here takes OpenSelectState, unlike the ToggleState handlers of the same
        // name elsewhere.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.course.CourseFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("addBottomTab", com.renrorel.coterie.ui.home.OpenSelectState.class, ThreadMode.MAIN),
        }));

        // Seven handlers, five of them fed by holder types from the im dispatch package. Each type
        // maps to exactly one handler in this entry, so the posted type alone decides which
        // handler runs.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.im.ImChatActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("nimAtEvent", com.renrorel.coterie.im.presentation.dispatch.UserInfoHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("nimResendMessageEvent", com.renrorel.coterie.im.presentation.dispatch.TextTypeHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("nimReCallMessageEvent", com.renrorel.coterie.im.presentation.dispatch.MessageDataHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("nimReCallEditEvent", com.renrorel.coterie.im.presentation.dispatch.TextHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("nimDeleteMessageEvent", com.renrorel.coterie.im.presentation.dispatch.MessageHolder.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("imPopShowEvent", com.renrorel.coterie.ui.im.VisibilityState.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("finishChat", com.renrorel.coterie.ui.im.event.ChatEventStub.class, ThreadMode.MAIN),
        }));

        // WxBindSuccessEvent has only this one indexed receiver.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.creation.CreateSpaceNameActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("wxBindSuccessEvent", com.renrorel.coterie.proxy.WxBindSuccessEvent.class, ThreadMode.MAIN),
        }));

        // All three use the two-argument constructor, so they run on the posting thread.
        // AddCommendSuccessEvent and AddReplySuccessEvent are shared with
        // LessonCommentDetailFragment, which also uses POSTING for them.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.course.CourseLessonFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("selectLesson", com.renrorel.coterie.ui.course.model.SelectLessonEvent.class),
            new SubscriberMethodInfo("addComment", com.renrorel.coterie.ui.course.model.AddCommendSuccessEvent.class),
            new SubscriberMethodInfo("addReply", com.renrorel.coterie.ui.course.model.AddReplySuccessEvent.class),
        }));

        // The same bannedEvent entry, with the same event class, as ProfileActivity.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.me.MyTopicsActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("bannedEvent", com.renrorel.coterie.ui.common.CommonHelper.class, ThreadMode.MAIN),
        }));

        // The same handlers as OriginatePunchActivity apart from the three listed only there. A
        // post of any shared punch event reaches both activities when both are registered.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.punch.PunchSettingActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("titleTextEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.TitleTextEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchDescEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDescEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchDeadlineEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchDeadlineEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("punchTimeParaEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.PunchTimeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("fillTypeEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.FillTypeEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("allowMultiEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.AllowMultiEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("noteRuleEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.NoteRuleEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("autoTopicEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.AutoTopicEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("adminJoinPunchRankEvent", com.renrorel.coterie.ui.home.coterie.punch.originate.event.AdminJoinEvent.class, ThreadMode.MAIN),
        }));

        // A single PickFinishEvent handler, shared with PickPhotoActivity and GridFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.common.photopicker.ui.ListFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("pickFinishEvent", com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent.class, ThreadMode.MAIN),
        }));

        // ConditionCheck, bound to textPost, appears in no other entry. showChoiceMemberLimit
        // matches CreateChatFragment's entry.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.im.setting.ImSettingFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("showChoiceMemberLimit", com.renrorel.coterie.ui.im.event.GroupEventStub.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("textPost", com.renrorel.coterie.widget.card.ConditionCheck.class, ThreadMode.MAIN),
        }));

        // Both handlers use POSTING, as in CourseLessonFragment, so they run in step with the post
        // that triggers them.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.course.LessonCommentDetailFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("addComment", com.renrorel.coterie.ui.course.model.AddCommendSuccessEvent.class),
            new SubscriberMethodInfo("addReply", com.renrorel.coterie.ui.course.model.AddReplySuccessEvent.class),
        }));

        // SuccessParamsHolder is nested in LiveListFragment's Companion and is referenced through
        // that nesting path.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.live.LiveListActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("refresh", com.renrorel.coterie.ui.home.coterie.live.LiveListFragment.Companion.SuccessParamsHolder.class, ThreadMode.MAIN),
        }));

        // CoterieNameEvent and CoterieNicknameEvent appear only here. CoterieDescEvent is shared
        // with CreateChatFragment.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.im.GroupChatInfoFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("nameUpdate", com.renrorel.coterie.ui.home.coterie.setting.CoterieNameEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("nicknameUpdate", com.renrorel.coterie.ui.home.coterie.setting.CoterieNicknameEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("descUpdate", com.renrorel.coterie.ui.home.coterie.setting.CoterieDescEvent.class, ThreadMode.MAIN),
        }));

        // ValueHolder from the im event package drives enterChat, and no other entry takes it.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.im.ImFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("enterChat", com.renrorel.coterie.ui.im.event.ValueHolder.class, ThreadMode.MAIN),
        }));

        // The application class itself subscribes. MessageListHolder posts reach newMessageEvent
        // on the main thread for as long as it stays registered.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.BaseApp.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("newMessageEvent", com.renrorel.coterie.im.presentation.dispatch.MessageListHolder.class, ThreadMode.MAIN),
        }));

        // Shares LoginSuccessEvent and UploadEvent with several feed and detail screens, each
        // bound here under the same handler name used elsewhere.
        putIndex(new SimpleSubscriberInfo(com.renrorel.coterie.ui.home.coterie.label.NormalLabelTopicActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("loginSuccessEvent", com.renrorel.coterie.ui.login.LoginSuccessEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("uploadTopicEvent", com.renrorel.coterie.ui.service.UploadEvent.class, ThreadMode.MAIN),
        }));

    }

    /**
     * Keys by the class the info reports, so the key can't differ from the SimpleSubscriberInfo's
     * own subscriber class. It is called only from the static initializer.
     */
    private static void putIndex(SubscriberInfo info) {
        // If a class is put twice, the later SubscriberInfo silently replaces the earlier one.
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * EventBus calls this while finding handlers for a class being registered, once for each class
     * as it climbs the hierarchy. A hit returns the prebuilt info. A miss returns null, which
     * makes EventBus scan that single class by reflection instead.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Exact-class lookup: a subclass of an indexed class misses here and is looked up under
        // its own class first.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            // Null means the class has no entry here; it is not an empty handler list.
            return null;
        }
    }
}
