/*
 * Logs the thread name and error message of a failed video upload under the uploadFile tag.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

object UploadVideoErrorConsumer : Consumer<Throwable> {

		override fun accept(it: Throwable) {

				LogUtils.log("uploadFile", " current thread = " + Thread.currentThread().name + " , error = ${it.message}")
		}
}
