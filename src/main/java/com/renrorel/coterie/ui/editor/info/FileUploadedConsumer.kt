/*
 * Receives each FileData on the main thread after its upload step; does nothing.
 */
package com.renrorel.coterie.ui.editor.info

import com.renrorel.coterie.ui.editor.main.FileData
import io.reactivex.functions.Consumer

object FileUploadedConsumer : Consumer<FileData> {

		override fun accept(fileData: FileData) {

		}
}
