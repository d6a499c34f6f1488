package com.renrorel.coterie.proxy

/** Posted once the user's phone number is changed (or bound). */
class ChangePhoneSuccessEvent
