/*
 * Logs the thread name and message of a failed plain OSS upload under the uploadFile tag.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

object OssUploadErrorConsumer : Consumer<Throwable> {

		override fun accept(it: Throwable) {

				LogUtils.log("uploadFile", " current thread = " + Thread.currentThread().name + " , error = ${it.message}")
		}
}
