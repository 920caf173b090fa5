/*
 * Holds an account's subscription-active flag and an optional storefront string.
 */
package com.dralerix.yuno.core.network.api

/**
 * Being a data class, instances compare, hash and copy by both fields.
 */
data class AppleAccountInfo(
    val subscriptionActive: Boolean,
    val storefront: String?,
)
