package com.renrorel.coterie.widget.card

/**
 * 占位
 */
class CardPlaceholder
