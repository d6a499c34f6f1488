/*
 * Adds nothing to KoalaFileBlock; its label and html come from the given FileData.
 */
package com.renrorel.coterie.ui.editor.main

import android.content.Context

class KoalaSliderView(context: Context, fileData: FileData) : KoalaFileBlock(context, fileData)
