/*
 * Adds nothing to MentionSpan; it holds only the user id and shown text.
 */
package com.renrorel.coterie.ui.editor.main

class MentionData(userId: String, text: String) : MentionSpan(userId, text)
