package fr.caltanor.android.ui

import android.content.Context
import android.net.Uri

/** Reads the picked file's name and bytes. */
internal suspend fun readPickedFile(context: Context, uri: Uri): Pair<String, ByteArray> = readFile(context, uri)
