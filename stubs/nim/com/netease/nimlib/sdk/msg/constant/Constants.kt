// Stand-in for the NetEase NIM SDK (not served): message constants.
package com.netease.nimlib.sdk.msg.constant

enum class SessionTypeEnum { None, P2P, Team, System, ChatRoom }

enum class MsgTypeEnum { undef, text, image, audio, video, location, file, notification, tip, custom }

enum class MsgStatusEnum { draft, sending, success, fail, read, unread }

enum class MsgDirectionEnum { Out, In }

enum class NotificationType { undefined, InviteMember, KickMember, LeaveTeam, UpdateTeam, DismissTeam, PassTeamApply, TransferOwner, AddTeamManager, RemoveTeamManager, AcceptInvite, MuteTeamMember }
