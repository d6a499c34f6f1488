/*
 * Declares only type aliases, so no class is defined here. Each name stands for its right-hand
 * holder at compile time, and some holders carry two names, such as SettingItemHolder,
 * SettingSwitchHolder and SettingItemViewHolder.
 */
package com.renrorel.coterie.widget.card

// The names under which some screens register these holders; each one is the holder that binds
// the same item to the same layout.
typealias CoAdminMemberViewHolder = CoAdminViewHolder2
typealias CoterieSettingTitleCard = SettingTitleViewHolder
typealias MenuFeedCard = MenuViewHolder
typealias PreviewLoadMoreViewHolder = InfoViewHolder
typealias PunchDescriptionViewHolder = SettingItemViewHolder
typealias PunchHeightDescCard = SettingItemViewHolder2
typealias PunchHeightNormalCard = SettingItemViewHolder
typealias PunchHeightTitleCard = PunchHeightTitleHolder
typealias RuleSingleViewHolder = MyGradesItemHolder
typealias SettingFooterViewHolder = AppVersionHolder
typealias SettingNormalViewHolder = CoterieSettingViewHolder
/**
 * An alias is the same class as its target, so anything keyed by class sees these two names as one
 * type.
 */
typealias SettingRightTitleCard = SettingItemHolder
typealias SettingRightViewHolder = SettingItemHolder
typealias SettingShareViewHolder = ShareCardViewHolder
typealias SettingSwitchCard = SettingSwitchHolder
typealias SettingSwitchViewHolder = SettingSwitchHolder
typealias SettingUserViewHolder = SpaceUserViewHolder
typealias SettingVipViewHolder = VipMemberViewHolder
typealias ThemeHistoryItemCard = ThemeHistoryItemHolder
typealias TopicPunchEditCard = EditTextViewHolder
typealias UserHolder = UserCardViewHolder
typealias UserPunchCalendarRankHolder = SubjectRankHolder
