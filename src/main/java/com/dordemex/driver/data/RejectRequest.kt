/*
 * Carries an optional rejection reason, which is null when none is given.
 */
package com.dordemex.driver.data

data class RejectRequest(val reason: String? = null)
