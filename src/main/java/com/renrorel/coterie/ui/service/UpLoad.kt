package com.renrorel.coterie.ui.service

/** States of a topic upload, as UploadEvent carries them. */
enum class UpLoad {
    start, stop, failed, succeed
}
