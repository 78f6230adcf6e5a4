package com.renvarix.accelerator.data

/** 试用领取结果 */
data class TrialResult(
    val singboxUrl: String,
    val expiredAt: String,
    val isNew: Boolean,
)
