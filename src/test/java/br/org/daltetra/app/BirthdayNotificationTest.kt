/*
 * These Robolectric tests cover birthday reminders. One runs the daily WorkManager job through its
 * test driver; the other calls BirthdayNotifier.runToday directly for a coming Sunday. members()
 * replaces Repo's members with up to four whose birthdays fall a given number of days after a
 * reference date. The posted notifications are then read from the shadow NotificationManager. The
 * tests check titles, the Criar arte action and the route each tap carries. They also check that
 * nothing is posted without the permission, with reminders off, or a second time on the same day.
 */
package br.org.daltetra.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import br.org.daltetra.app.data.Member
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.notifications.BirthdayNotifier
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 16: the daily work posts today's and tomorrow's birthdays; a tap opens that member's art. */
@RunWith(RobolectricTestRunner::class)
class BirthdayNotificationTest {
    private val app = AppRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * A getter, so each use takes the shadow of the current test application's manager.
     */
    private val nm get() = shadowOf(app.app.getSystemService(NotificationManager::class.java))
    /**
     * Sorting the titles makes the comparison independent of the order of posting.
     */
    private fun posted() = nm.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted()

    /** Only these members (ids a, b, ...), born [offsets] days after [day]. */
    private fun members(day: LocalDate, vararg offsets: Int) {
        // Deleting every existing member first leaves only the members added below.
        Repo.members.value.forEach { Repo.deleteMember(it.id) }
        // zip stops at the shorter list, so there are at most four members. Each id is the
        // lowercased first letter of the name. Each birth date is 28 years before the target day,
        // so the month and day match it.
        listOf("Ana Souza", "Bruno Lima", "Carla Dias", "Davi Rocha").zip(offsets.toList()).forEach { (name, d) ->
            Repo.upsertMember(Member(name.take(1).lowercase(), name, day.plusDays(d.toLong()).minusYears(28).toString()))
        }
    }

    /**
     * savedIntent is the intent the PendingIntent was built from, as Robolectric records it.
     */
    private fun routeOf(p: PendingIntent) = shadowOf(p).savedIntent

    @Test fun dailyWorkPostsTodayAndTomorrowAndATapOpensTheArt() {
        members(LocalDate.now(), 0, 1)
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val running = app.launch()
        // single() fails unless launching the app enqueued exactly one work item under this unique
        // name.
        val work = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("aniversarios-diario").get().single()
        // Marking the initial delay as met makes the test driver run the work now instead of at
        // its scheduled time.
        WorkManagerTestInitHelper.getTestDriver(app.app)!!.setInitialDelayMet(work.id)
        // On a Sunday the week's summary comes too; job 16's rules test covers it.
        fun daily() = nm.allNotifications.filter { it.actions != null }.sortedBy { it.extras.getString(Notification.EXTRA_TITLE) }
        compose.waitUntil(5000) { daily().size == 2 }
        // Sorted by title, the tomorrow notice comes before the today notice, which fixes the
        // order of this destructuring.
        val (bruno, ana) = daily()
        assertEquals(listOf("Amanhã é aniversário de Bruno", "Hoje é aniversário de Ana"),
            listOf(bruno, ana).map { it.extras.getString(Notification.EXTRA_TITLE) })
        for (n in listOf(bruno, ana)) assertEquals("Criar arte", n.actions.single().title)

        // Already running: the tap arrives through onNewIntent.
        running.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(routeOf(bruno.contentIntent))) }
        compose.onNodeWithText("Arte de aniversário").assertExists()
        compose.onNodeWithText("Bruno Lima").assertExists()
        // Closing the scenario ends the activity, so the next launch starts MainActivity from
        // scratch.
        running.close()

        // Not running: the tap starts MainActivity.
        ActivityScenario.launch<MainActivity>(routeOf(ana.contentIntent))
        compose.onNodeWithText("Arte de aniversário").assertExists()
        compose.onNodeWithText("Ana Souza").assertExists()
    }

    @Test fun sundaySummaryOnlyWithPermissionAndNotificationsOnOnceADay() {
        // next() gives a Sunday strictly after today, so the weekly summary always applies.
        val sunday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SUNDAY))
        // With offsets 0, 1, 1 and 4, one member is born on Sunday, two on Monday and one on
        // Thursday.
        members(sunday, 0, 1, 1, 4)
        BirthdayNotifier.runToday(app.app, sunday)
        // Before the permission is granted, runToday posts nothing.
        assertEquals(emptyList<String>(), posted())

        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Called the same way ProfileScreen's launcher calls it after a grant.
        BirthdayNotifier.onPermissionGranted(app.app)
        BirthdayNotifier.runToday(app.app, sunday)
        // The summary counts all four members of the week, and the Monday pair produces two
        // separate tomorrow notices.
        assertEquals(listOf("4 aniversariantes nesta semana", "Amanhã é aniversário de Bruno", "Amanhã é aniversário de Carla",
            "Hoje é aniversário de Ana"), posted())
        // Each tap opens its own member's art, the "Criar arte" action too (ids b and c hash one apart).
        for (n in nm.allNotifications) {
            val title = n.extras.getString(Notification.EXTRA_TITLE)!!
            // The summary must open the birthdays tab. Any other notice uses the lowercased first
            // letter of the title's last word, which matches the member id given by members().
            val route = if (title.endsWith("semana")) "tab/BIRTHDAYS" else "artBirthday/" + title.substringAfterLast(" ").take(1).lowercase()
            val taps = listOf(n.contentIntent) + n.actions.orEmpty().map { it.actionIntent }
            // The content intent and every action intent must all carry the same route extra.
            assertEquals(taps.map { route }, taps.map { routeOf(it).getStringExtra(MainActivity.EXTRA_ROUTE) })
        }
        val summary = nm.getNotification(1000)
        // Each summary line starts with a short weekday, and the name follows a " · ", so the
        // split keeps just those two parts.
        assertEquals(listOf("DOM Ana Souza", "SEG Bruno Lima", "SEG Carla Dias", "QUI Davi Rocha"),
            summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { "${it.split(" ")[0]} ${it.split(" · ")[1]}" })

        app.app.getSystemService(NotificationManager::class.java).cancelAll()
        // After cancelAll, a second run on the same day posts nothing again.
        BirthdayNotifier.runToday(app.app, sunday)
        Repo.updateSettings { it.copy(notificationsEnabled = false) }
        // With reminders switched off, even the next Sunday posts nothing.
        BirthdayNotifier.runToday(app.app, sunday.plusDays(7))
        assertEquals(emptyList<String>(), posted())
    }
}
