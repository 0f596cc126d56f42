/*
 * Runs the daily birthday check in the background and always queues the next one.
 */
package br.org.daltetra.app.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class BirthdayWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * The worker reports success even on failure, so WorkManager does not retry, and rescheduling
     * in `finally` keeps the daily chain going.
     */
    override suspend fun doWork(): Result {
        return try {
            BirthdayNotifier.runToday(applicationContext)
            Result.success()
        } catch (e: Throwable) {
            // Nunca deixa o worker morrer sem reagendar o próximo dia.
            Result.success()
        } finally {
            BirthdayNotifier.schedule(applicationContext)
        }
    }
}
