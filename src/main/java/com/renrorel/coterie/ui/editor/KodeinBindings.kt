package com.renrorel.coterie.ui.editor

import org.kodein.di.Kodein
import org.kodein.di.generic.bind
import org.kodein.di.generic.singleton

private class KodeinBindings(private val activity: NewEditorActivity) : (Kodein.MainBuilder) -> Unit {
    override fun invoke(builder: Kodein.MainBuilder) {
        builder.apply {
            // Identifier of the current coterie, or an empty string when none is loaded.
            bind<String>(tag = "identifier") with singleton {
                // As a singleton this is read once, on first lookup; a coterie set afterwards is
                // not picked up.
                NewEditorActivity.viewModelOf(activity).coterie()?.value?.identifier ?: ""
            }
        }
    }
}
