/*
 * Runs one synchronization pass for WorkManager by initializing Sync with the application context,
 * then calling runNow.
 */
package br.org.daltetra.app.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// Tarefa do WorkManager que roda a sincronização.
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // init comes before runNow; the application context avoids holding a short-lived one.
        Sync.init(applicationContext)
        Sync.runNow()
        // Success is reported whenever runNow returns without throwing, so no retry is requested.
        return Result.success()
    }
}
