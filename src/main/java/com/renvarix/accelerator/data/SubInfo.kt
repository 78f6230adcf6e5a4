package com.renvarix.accelerator.data

/** 订阅用量信息 */
data class SubInfo(
    val status: String,
    val usedBytes: Long,
    val limitBytes: Long,
    val remainingBytes: Long,
    val expiredAt: String,
)
