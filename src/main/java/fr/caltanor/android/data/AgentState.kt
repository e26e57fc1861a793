package fr.caltanor.android.data

/** Live activity state of an agent. */
enum class AgentState { STOPPED, IDLE, WORKING, ERROR }
