package com.renrorel.coterie.ui.editor

import com.renrorel.coterie.ui.editor.main.FileData

/** One file of a topic being uploaded, and the address it has once uploaded. */
class TopicResource(val fileData: FileData, var url: String? = null)
