/*
 * Holds a single search keyword string, fixed at construction.
 */
package com.renrorel.coterie.widget.card

class SearchKeyword(val keyWord: String)
