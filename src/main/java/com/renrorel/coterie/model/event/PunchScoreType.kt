/*
 * Tells FinishPunchScoreEvent whether the remark was newly added or changed.
 */
package com.renrorel.coterie.model.event

enum class PunchScoreType { ADD, UPDATE }
