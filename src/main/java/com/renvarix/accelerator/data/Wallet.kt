package com.renvarix.accelerator.data

/** 钱包信息（余额）+ 邀请信息 */
data class Wallet(
    val balance: Long,
    val available: Long,
    val pending: Long,
    val inviteCode: String,
    val invitedCount: Long,
    val totalRebate: Long,
)
