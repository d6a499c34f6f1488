/*
 * Declares an empty class with no members or behavior.
 */
package com.renrorel.coterie.ui.common

class CommonHelper
