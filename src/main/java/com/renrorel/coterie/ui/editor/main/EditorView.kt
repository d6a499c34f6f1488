package com.renrorel.coterie.ui.editor.main

/** The rich editor under the name some of the editor's screens give it. */
typealias EditorView = KoalaRichEditorView
