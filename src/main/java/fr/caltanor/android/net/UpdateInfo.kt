package fr.caltanor.android.net

/** Une version plus récente de l'app, proposée par le relais ; [url] est celle de l'APK. */
data class UpdateInfo(val versionCode: Int, val versionName: String, val url: String)
