package com.renrorel.coterie.model.po

import com.renrorel.coterie.model.Meta
import java.io.Serializable

/** One page of the viewer's reward records in a space. */
class RewardRecord(val list: List<RewardRecordItem>, val meta: Meta = Meta()) : Serializable

/** A reward record: the rule, when, and the exp and coins gained (as text). */
class RewardRecordItem(
    val rule_name: String?,
    val created_ts: Long,
    val experiences: String?,
    val coins: String?
) : Serializable
