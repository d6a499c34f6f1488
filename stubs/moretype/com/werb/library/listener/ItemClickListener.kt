// Stand-in for the MoreType RecyclerView library (not served): item click listener.
package com.werb.library.listener

import com.werb.library.action.MoreClickListener

abstract class ItemClickListener : MoreClickListener()
