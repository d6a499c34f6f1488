/*
 * File-save callback that, once a file is saved, shares the topic and time through the activity;
 * the file is unused.
 */
package com.renrorel.coterie.ui.home.coterie.punch

import com.renrorel.coterie.extension.FileCallback
import com.renrorel.coterie.model.Topic

import java.io.File

class ShareTopicFileCallback(private val topic: Topic, private val time: String, private val activity: PunchCalendarActivity)
  : FileCallback {
  override fun onSaved(file: File) {
    activity.shareTopic(topic, time)
  }
}
