// Stand-in for the OpenInstall SDK (not served): what a wake-up carries.
package com.fm.openinstall.model

class AppData(val channel: String, val data: String)
