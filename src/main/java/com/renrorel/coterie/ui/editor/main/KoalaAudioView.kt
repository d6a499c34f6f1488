package com.renrorel.coterie.ui.editor.main

import android.content.Context

class KoalaAudioView(context: Context, fileData: FileData) : KoalaFileBlock(context, fileData)
