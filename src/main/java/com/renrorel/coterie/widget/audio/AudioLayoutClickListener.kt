/*
 * Routes a tap on the floating audio bar to the screen that matches the kind of audio being
 * played. It takes the audio from the FloatAudioView it was built with and the activity currently
 * on top from MyApp, and does nothing if either of them, or the audio's type, is null. NOTE and
 * DETAIL open the coterie detail screen with the coterie identifier and topicId, and NOTE also
 * asks for the note-list bottom animation. SUBJECT opens the daily subject screen with the audio's
 * spaceActivity. DESC first enters the coterie through the view's view model and picks the screen
 * in its callback, while any other type is ignored.
 */
package com.renrorel.coterie.widget.audio

import android.view.View
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.coterie.ui.home.coterie.feed.NewCoteriePreviewActivity
import com.renrorel.coterie.ui.home.coterie.punch.DailySubjectActivity
import com.renrorel.coterie.ui.home.coterie.setting.CoterieInfoDetailActivity

internal class AudioLayoutClickListener(private val floatAudioView: FloatAudioView) : View.OnClickListener {

    override fun onClick(it: View) {
        val topActivity = MyApp.instance.topActivity.get()
        topActivity?.let { context ->
            val floatAudioType = floatAudioView.audio?.floatAudioType
            floatAudioType?.let {
                when (it) {
                    AttachmentAudio.FloatAudioType.NOTE -> {
                        floatAudioView.audio?.let { audio ->
                            audio.coterie?.identifier
                                ?.let { id ->
                                    floatAudioView.audio?.topicId?.let { userId ->
                                        CoterieDetailActivity.start(context, id, userId, noteListBottomAnim = true)
                                    }
                                }
                        }
                    }

                    AttachmentAudio.FloatAudioType.DETAIL -> {
                        floatAudioView.audio?.let { audio ->
                            audio.coterie?.identifier
                                ?.let { id ->
                                    floatAudioView.audio?.topicId?.let { userId ->
                                        CoterieDetailActivity.start(context, id, userId)
                                    }
                                }
                        }
                    }

                    AttachmentAudio.FloatAudioType.SUBJECT -> {
                        floatAudioView.audio?.coterie?.identifier
                            ?.let { id ->
                                floatAudioView.audio?.spaceActivity
                                    ?.let { dialog ->
                                        DailySubjectActivity.start(context, id, dialog)
                                    }
                            }
                    }

                    AttachmentAudio.FloatAudioType.DESC -> {
                        floatAudioView.audio?.let { audio ->
                            audio.coterie?.identifier
                                ?.let { id ->
                                    floatAudioView.coterieViewModel.enterCoterie(id) {
                                        // The entered result decides the screen: a non-null me
                                        // opens the coterie info screen, otherwise the whole
                                        // result goes to the preview screen.
                                        if (it.me != null) {
                                            CoterieInfoDetailActivity.start(context, id)
                                        } else {
                                            NewCoteriePreviewActivity.start(context, it)
                                        }
                                    }
                                }
                        }
                    }

                    else -> {
                    }
                }
            }

        }
    }
}
