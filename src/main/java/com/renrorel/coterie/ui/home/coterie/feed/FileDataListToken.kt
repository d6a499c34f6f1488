/*
 * Gson type token carrying the generic type List<FileData> for deserialization.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import com.google.gson.reflect.TypeToken
import com.renrorel.coterie.ui.editor.main.FileData

class FileDataListToken internal constructor() : TypeToken<List<FileData>>()
