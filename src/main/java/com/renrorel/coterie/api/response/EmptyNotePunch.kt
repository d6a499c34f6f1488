package com.renrorel.coterie.api.response

/** The list row shown when a check-in has no notes yet. */
class EmptyNotePunch
