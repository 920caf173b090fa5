/*
 * Describes whether a subscription is active and at what tier.
 */
package com.dralerix.yuno.core.model

/**
 * With its defaults, a bare SubscriptionInfo() describes an inactive subscription.
 */
data class SubscriptionInfo(
    val active: Boolean = false,
    val tier: String = ""
)
