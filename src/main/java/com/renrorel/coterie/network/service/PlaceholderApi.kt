/*
 * Declares an empty service interface with no methods or endpoints.
 */
package com.renrorel.coterie.network.service

interface PlaceholderApi {
}
