package fr.caltanor.android.ui

// Renvoie toujours null, quel que soit l'élément.
internal object NullItemKey : Function1<Any?, Unit?> {
    /**
     * The argument is ignored, so no element ever gets a value.
     */
    override operator fun invoke(it: Any?): Unit? = null
}
