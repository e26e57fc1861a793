/*
 * Key function that returns null for any item it is given.
 */
package fr.caltanor.android.ui

object PointViewDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
