package com.renvarix.accelerator.data

/** A purchasable plan. */
data class Plan(
    val id: Long,
    val name: String,
    val description: String,
    val price: Long,
    val currency: String,
    val billingPeriod: String,
    val trafficLimitBytes: Long,
    val deviceLimit: Int,
)
