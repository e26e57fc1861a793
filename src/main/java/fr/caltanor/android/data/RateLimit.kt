/*
 * Value holder whose utilization and reset time may each be absent.
 */
package fr.caltanor.android.data

data class RateLimit(val kind: String, val utilization: Double?, val resetsAt: Long?)
