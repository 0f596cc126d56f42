/*
 * Posts daily birthday reminders through a self-renewing WorkManager chain. `schedule` enqueues
 * one unique one-time job timed for 8:00, and the worker calls `runToday` and then `schedule`
 * again. `runToday` writes the current date to the "lastRun" preference before doing anything
 * else, so later runs on the same day return at once. It posts a weekly summary on Sundays, then
 * one notification for each member whose birthday is tomorrow and one for each whose birthday is
 * today. `notify` builds each notification with a tap intent that carries an app route.
 */
package br.org.daltetra.app.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import br.org.daltetra.app.MainActivity
import br.org.daltetra.app.R
import br.org.daltetra.app.data.Fmt
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.util.Images
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/*
 * Lembretes de aniversário, todos os dias às 8h:
 *   - domingo: resumo semanal (todos os aniversariantes da semana)
 *   - véspera: aniversariante de amanhã — dá tempo para preparar a arte
 *   - no dia: aniversariante do dia — toque abre direto a criação da arte
 */
object BirthdayNotifier {

    /**
     * Public, and shared by `createChannel` and every builder in `notify`, so a notification
     * always targets the channel created here.
     */
    const val CHANNEL_ID = "aniversarios"
    private const val WORK_NAME = "aniversarios-diario"
    private val RUN_AT = LocalTime.of(8, 0)

    /**
     * Called before every posting round; creating a channel that already exists with this ID
     * updates its name and description.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Aniversários",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Aniversariantes da semana, da véspera e do dia" }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("ctu_notif", Context.MODE_PRIVATE)

    /** Agenda a próxima checagem. Cancela tudo se o usuário desativou os avisos. */
    fun schedule(context: Context) {
        Repo.init(context)
        val wm = WorkManager.getInstance(context)
        // When notifications are disabled, cancelling the unique work ends the chain, because the
        // worker's rescheduling call also ends here.
        if (!Repo.settings.value.notificationsEnabled) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        val now = LocalDateTime.now()
        // The empty default never equals a date string, so a missing value counts as "not yet run
        // today".
        val lastRun = prefs(context).getString("lastRun", "")
        val todayAt = LocalDate.now().atTime(RUN_AT)
        // Example: at 07:30, next is today at 08:00 (30-minute delay); at 10:00 with lastRun from
        // yesterday, it is 10:00:05; at 10:00 with lastRun today, it is tomorrow at 08:00 (22-hour
        // delay).
        val next = when {
            // antes das 8 de hoje: roda hoje mesmo
            now.isBefore(todayAt) -> todayAt
            // já passou da hora e a checagem de hoje não aconteceu ainda: roda agora
            lastRun != LocalDate.now().toString() -> now.plusSeconds(5)
            else -> todayAt.plusDays(1)
        }
        // Clamped so `setInitialDelay` never receives a negative value.
        val delayMs = Duration.between(now, next).toMillis().coerceAtLeast(0L)
        val request = OneTimeWorkRequest.Builder(BirthdayWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE drops any pending request under this name, so repeated calls leave only one
        // scheduled check.
        wm.enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    /** Chamado quando o usuário concede a permissão de notificação. */
    fun onPermissionGranted(context: Context) {
        // `runToday` marks the day done even when permission is missing, so this reset lets
        // today's check run again; after 8:00 `schedule` then picks the 5-second branch.
        prefs(context).edit().remove("lastRun").apply()
        schedule(context)
    }

    fun canNotify(context: Context): Boolean {
        // Below API 33 there is no runtime notification permission, so posting is allowed.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return false
        return true
    }

    /** Executa a checagem do dia (idempotente por dia). Chamado pelo BirthdayWorker. */
    fun runToday(context: Context, today: LocalDate = LocalDate.now()) {
        Repo.init(context)
        val p = prefs(context)
        if (p.getString("lastRun", "") == today.toString()) return
        // The mark is written before the enablement and permission checks, so a day counts as done
        // even when nothing is posted.
        p.edit().putString("lastRun", today.toString()).apply()

        if (!Repo.settings.value.notificationsEnabled || !canNotify(context)) return
        createChannel(context)
        val members = Repo.members.value

        // Resumo semanal no domingo
        if (today.dayOfWeek == DayOfWeek.SUNDAY) {
            // Covers today plus the next six days as (date, member) pairs, ordered by day and then
            // by member list order.
            val week = (0..6).flatMap { offset ->
                val d = today.plusDays(offset.toLong())
                members.filter { it.isBirthday(d) }.map { d to it }
            }
            if (week.isNotEmpty()) {
                val style = NotificationCompat.InboxStyle()
                // Example: 15 entries show 12 lines plus the summary "e mais 3", while the content
                // text still lists all 15 first names.
                week.take(12).forEach { (d, m) ->
                    style.addLine("${Fmt.weekdayShort(d)} ${Fmt.dayMonth(d)} · ${m.name}")
                }
                if (week.size > 12) style.setSummaryText("e mais ${week.size - 12}")
                val title = if (week.size == 1) "1 aniversariante nesta semana"
                else "${week.size} aniversariantes nesta semana"
                // The fixed ID 1000 makes each Sunday's summary replace the previous one.
                notify(
                    context, 1000,
                    title,
                    week.joinToString(", ") { it.second.firstName },
                    route = null, member = null, style = style
                )
            }
        }

        // Aniversariante de amanhã
        val tomorrow = today.plusDays(1)
        members.filter { it.isBirthday(tomorrow) }.forEach { m ->
            val age = m.ageOn(tomorrow)
            notify(
                context,
                id = 2000 + (m.id.hashCode() and 0xFFFF),
                title = "Amanhã é aniversário de ${m.firstName}",
                text = "${m.name}${if (age != null) " completa $age anos" else ""}. Já prepare a arte!",
                route = "artBirthday/${m.id}",
                member = m
            )
        }

        // Aniversariante do dia
        members.filter { it.isBirthday(today) }.forEach { m ->
            val age = m.ageOn(today)
            notify(
                context,
                id = 3000 + (m.id.hashCode() and 0xFFFF),
                title = "Hoje é aniversário de ${m.firstName}",
                text = "${m.name}${if (age != null) " está fazendo $age anos" else ""}. Toque para criar a arte.",
                route = "artBirthday/${m.id}",
                member = m
            )
        }
    }

    private fun openIntent(context: Context, route: String?, requestCode: Int): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, delivering the intent to it
            // instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (route != null) putExtra(MainActivity.EXTRA_ROUTE, route)
        }
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun notify(
        context: Context,
        id: Int,
        title: String,
        text: String,
        route: String?,
        member: Member?,
        style: NotificationCompat.Style? = null
    ) {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_cake)
            .setColor(0xFF1E88E5.toInt())
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(openIntent(context, route ?: "tab/BIRTHDAYS", id))

        // The summary passes its InboxStyle; every other notification gets BigTextStyle so its
        // long text can expand.
        style?.let { builder.setStyle(it) } ?: builder.setStyle(
            NotificationCompat.BigTextStyle().bigText(text)
        )

        // The large icon is set only when the member has a photo and `Images.load` returns a
        // non-null result.
        member?.let { m -> m.photo?.let { path -> Images.load(context, path, 256, m.photoVersion) } }
            ?.let { builder.setLargeIcon(it) }

        // Only member notifications carry a route, so only they get the "Criar arte" action.
        if (route != null) {
            // -id is the request code because these intents differ only in extras, and a code shared
            // with another notification's content intent would make FLAG_UPDATE_CURRENT overwrite it.
            builder.addAction(
                R.drawable.ic_stat_cake, "Criar arte",
                openIntent(context, route, -id)
            )
        }
        // Permission is checked again right before posting, because it can change after the check
        // in `runToday`.
        if (canNotify(context)) {
            try {
                NotificationManagerCompat.from(context).notify(id, builder.build())
            } catch (e: SecurityException) {
                // permissão revogada entre a checagem e a chamada — ignora silenciosamente
            }
        }
    }
}
