package com.renrorel.coterie.model.vo

/** A title/value row of a bill's detail page. */
class BillDetail(val title: String, val desc: String?)
