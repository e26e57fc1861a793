/*
 * Maps a list index to the key computed for that task.
 */
package fr.caltanor.android.ui

import fr.caltanor.android.data.Task

class PointViewItemKeys(val key: (Task) -> Any, val items: List<Task>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
