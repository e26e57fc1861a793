package fr.caltanor.android.data

/**
 * Une task suivie localement, réduite aux champs que l'app affiche.
 */
data class Task(
    val id: String,
    val title: String,
    val brief: String,
    val assignee: String,
    val status: TaskStatus,
    val report: String?,
    val createdAt: Long,
    /**
     * Métadonnées optionnelles affichées sur la carte de task.
     * `null` = information non encore connue pour cette task.
     */
    val estimateMinutes: Int? = null,
    val startedAt: Long? = null,
    val reviewer: String? = null,
    /** Verdict de review, brut. */
    val review: String? = null,
)
