/*
 * Maps a list index to the content type of the task there.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.data.Task

class PointViewItemContentTypes(val contentType: (Task) -> Any?, val items: List<Task>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
