/*
 * Holds a title, image URL and link URL for one ad.
 */
package com.renvarix.accelerator.data

data class Ad(val title: String, val imageUrl: String, val linkUrl: String)
