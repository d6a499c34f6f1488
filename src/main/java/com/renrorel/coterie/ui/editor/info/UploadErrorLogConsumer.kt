/*
 * Logs only the message of an error ending the upload chain, tag uploadFile.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.utils.LogUtils
import io.reactivex.functions.Consumer

object UploadErrorLogConsumer : Consumer<Throwable> {

		override fun accept(it: Throwable) {

				LogUtils.log("uploadFile", "${it.message}")

		}
}
