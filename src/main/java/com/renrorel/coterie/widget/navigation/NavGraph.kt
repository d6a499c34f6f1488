package com.renrorel.coterie.widget.navigation

import android.os.Bundle

/**
 * A navigation graph to host (NavigationHostActivity) with the arguments of its start screen.
 */
class NavGraph(val navGraphId: Int, val startArgs: Bundle? = null)
