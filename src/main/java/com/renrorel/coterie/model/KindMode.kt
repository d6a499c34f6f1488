package com.renrorel.coterie.model

/** Space kind, sent and compared by name ("pay" / "free"). */
enum class KindMode { pay, free }
