/*
 * Supplier returning a fresh, empty mutable list of strings on each call.
 */
package com.renrorel.coterie.ui.editor

private object TempContentListInitializer :()->List<String>{
    override fun invoke(): List<String> {
        return mutableListOf()
    }
}
