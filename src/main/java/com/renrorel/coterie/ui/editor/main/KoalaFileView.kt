/*
 * A file attachment block; it adds nothing to KoalaFileBlock.
 */
package com.renrorel.coterie.ui.editor.main

import android.content.Context

class KoalaFileView(context: Context, fileData: FileData) : KoalaFileBlock(context, fileData)
