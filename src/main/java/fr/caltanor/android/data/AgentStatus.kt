/*
 * Pairs an agent's live activity state with optional detail text.
 */
package fr.caltanor.android.data

/**
 * Nothing here ties a null detail to any particular state.
 */
data class AgentStatus(val state: AgentState, val detail: String?)
