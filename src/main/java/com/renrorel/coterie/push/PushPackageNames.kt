/*
 * Package-name strings: one base package and three subpackages beneath it.
 */
package com.renrorel.coterie.push

object PushPackageNames {
    //base
    val basePackage = "com.renrorel.coterie"
    val imPackage = "com.renrorel.coterie.im"
    val uploadPackage = "com.renrorel.coterie.upload"
    val appUpdatePackage = "com.renrorel.coterie.appupdate"
}
