package com.renrorel.coterie.ui.common.photopicker.data

import com.renrorel.coterie.ui.common.photopicker.config.GlobalData

/** A row of the folder list. */
class DirNameBean(val mode: GlobalData.Mode?, val dirName: String)
