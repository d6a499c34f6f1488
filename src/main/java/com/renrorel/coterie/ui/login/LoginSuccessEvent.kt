package com.renrorel.coterie.ui.login

/** Posted once a user has signed in or bound an account, so the screens that need a user reload. */
class LoginSuccessEvent
