package com.renrorel.coterie.ui.editor

/** Which paragraph of the rich editor a text change happened in: its place among the blocks. */
class TextWatcherData(val index: Int)
