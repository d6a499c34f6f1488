package com.renrorel.coterie.ui.home.coterie.punch.originate.event

/**
 * What a punch note must hold: enabled "1"/"0"; word the least number of characters ("0" none),
 * image, audio, video "1" when required. The settings screen reads them as requiredNote, word,
 * image, audio, video.
 */
data class NoteRuleEvent(
    val noteRuleEnabled: String,
    val noteRuleWord: String,
    val noteRuleImage: String,
    val noteRuleAudio: String,
    val noteRuleVideo: String
) {
    val requiredNote: String get() = noteRuleEnabled
    val word: String get() = noteRuleWord
    val image: String get() = noteRuleImage
    val audio: String get() = noteRuleAudio
    val video: String get() = noteRuleVideo
}
