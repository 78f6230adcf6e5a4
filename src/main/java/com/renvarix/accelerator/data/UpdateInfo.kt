package com.renvarix.accelerator.data

/** 版本更新信息 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val changelog: String,
    val force: Boolean,
)
