/*
 * Holds promotion eligibility, end time and bonuses per billing period, and picks the bonus for a
 * period name.
 */
package com.renvarix.accelerator.data

/** 通用加赠信息：按计费周期取对应的加赠值。 */
data class PromoInfo(
    val eligible: Boolean,
    val endsAtUnix: Long,
    val bonusMonthly: Int,
    val bonusQuarterly: Int,
    val bonusYearly: Int,
) {
    /**
     * Matching ignores case: "Annual" maps to bonusYearly, and unknown names give 0.
     */
    fun bonusFor(billing: String): Int = when (billing.lowercase()) {
        "month", "monthly" -> bonusMonthly
        "quarter", "quarterly" -> bonusQuarterly
        "year", "yearly", "annual" -> bonusYearly
        else -> 0
    }
}
