package com.renrorel.coterie.ui.home.coterie.live

/** The live editor's pieces that other screens read. */
class EditorCreateLiveActivity {
    companion object {
        /** One block of a rich text: its plain text. */
        class JsonText(val text: String = "")
    }
}
