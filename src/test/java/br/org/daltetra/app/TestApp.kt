package br.org.daltetra.app

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import br.org.daltetra.app.data.Repo
import br.org.daltetra.app.sync.Cloud
import br.org.daltetra.app.sync.Sync
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/**
 * Each Robolectric test gets a new Application, but the app's singletons (Repo, Sync, Cloud) live
 * in the shared sandbox: this rule makes them start over, as in a new process, and sets up
 * WorkManager as androidx.startup would (Robolectric creates no ContentProvider).
 */
class AppRule(private val user: String? = "maria.silva@example.com", private val name: String = "Maria Silva") : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        for ((o, field) in listOf(Repo to "appContext", Sync to "appContext", Cloud to "prefs"))
            o.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(o, null)
        Repo.onLocalChange = null
        Repo.pendingRoute.value = null
        Cloud.update { Cloud.Status() }
        // Robolectric's credential service never answers: with none, androidx.credentials asks the
        // manifest's provider, the stand-in for Google sign-in (stubs/GoogleSignInStandIn.kt)
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Repo.init(app)
        if (user != null) Repo.updateSettings { it.copy(userEmail = user, userName = name) }
    }

    /** Starts MainActivity as the launcher does; route is what a notification would carry. */
    fun launch(route: String? = null): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent.makeMainActivity(ComponentName(app, MainActivity::class.java))
            .apply { if (route != null) putExtra(MainActivity.EXTRA_ROUTE, route) })
}

/** What the activity's window shows, as a PNG (needs @GraphicsMode(NATIVE)). */
fun ActivityScenario<MainActivity>.savePng(file: File) {
    onActivity { a ->
        val view = a.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Answers the app's photo picker (an ACTION_GET_CONTENT chooser; requests started before it, such
 *  as the notification permission, are passed over) with a solid picture of that colour. */
fun ActivityScenario<MainActivity>.answerPhotoPicker(color: Int) = onActivity { a ->
    val file = File(a.cacheDir, "pick_$color.png")
    file.outputStream().use { Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        .compress(Bitmap.CompressFormat.PNG, 100, it) }
    val picker = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_CHOOSER }
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.action)
    shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}
