/*
 * Live editor screen that takes all its behaviour from NewEditorActivity and adds nothing.
 */
package com.renrorel.coterie.ui.editor

class NewLiveEditorActivity : NewEditorActivity()
