/*
 * An empty type with no fields; each instance carries no data.
 */
package com.renrorel.coterie.ui.notify

class NotifyPlaceholder
