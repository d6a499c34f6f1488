// Stand-in for the NetEase NIM SDK (not served): team fields and mute modes.
package com.netease.nimlib.sdk.team.constant

enum class TeamFieldEnum { Name, ICON, Introduce, Announcement, Extension, AllMute }

enum class TeamAllMuteModeEnum { Cancel, MuteNormal, MuteALL }
