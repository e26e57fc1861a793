package fr.caltanor.android.ui

// Renvoie toujours null, quel que soit l'élément.
internal object NullItemKey : (Any?) -> Unit? {
    /**
     * The argument is ignored, so no element ever gets a value.
     */
    override fun invoke(item: Any?): Unit? = null
}
