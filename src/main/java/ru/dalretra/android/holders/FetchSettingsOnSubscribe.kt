/*
 * Looks up the current role's stored settings for the sum_for_period challenge and passes them to
 * one Rx subscriber. The JSON text from the first matching row is parsed into a Settings object.
 * If no row matches, it emits null, and any exception goes to onError instead.
 */
package ru.dalretra.android.holders

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import ru.dalretra.android.fragments.EditSumForPeriodChallengeFragment.Settings
import ru.dalretra.android.support.Profile
import rx.Observable
import rx.Subscriber

internal class FetchSettingsOnSubscribe(private val db: SQLiteDatabase) :
        Observable.OnSubscribe<Settings?> {

    override fun call(emitter: Subscriber<in Settings?>) {
        val sql = "SELECT settings FROM \"challenge\" WHERE user = ? AND type = ? LIMIT 1"

        var cursor: Cursor? = null
        try {
            val selectionArgs = arrayOf(Profile.getRoleId().toString(), "sum_for_period")
            cursor = db.rawQuery(sql, selectionArgs)
            // получение настроек
            if (cursor.moveToFirst()) {
                val settingsJson = cursor.getString(0)
                val settings = Settings()
                settings.fromJsonString(settingsJson)
                emitter.onNext(settings)
            } else {
                emitter.onNext(null)
            }
            emitter.onCompleted()
        } catch (e: Exception) {
            emitter.onError(e)
        } finally {
            // The cursor is closed in finally, so it is released on success and on error alike.
            if (cursor != null) {
                cursor.close()
            }
        }
    }
}
