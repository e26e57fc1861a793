package fr.caltanor.android.ui

data class SinceLastVisit(val done: Int, val review: Int, val failed: Int, val decisions: Int) {
    /**
     * A zero sum means every count is zero, provided none is negative.
     */
    val isEmpty get() = done + review + failed + decisions == 0
}
