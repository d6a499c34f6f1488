package com.renrorel.coterie.ui.home.coterie.live

/** The live editor's pieces that other screens read. */
class EditorCreateLiveActivity {
    companion object {
        /** One block of a rich text: its plain text. */
        class JsonText(val text: String = "")

        /** One image of a rich text: its address and size. */
        class JsonImg(val url: String? = null, val width: Int = 0, val height: Int = 0)
    }
}
