package app.task

import android.content.pm.PackageInfo
import appcheck.*
import clients.CallbackRegistry
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.storage.E_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import verification.VerificationClient

@RunWith(RobolectricTestRunner::class)
class TokensServicesRegistryTest {
    val ctx = RuntimeEnvironment.getApplication()
    fun mgr() = AppCheckManager(TokenStorage(ctx, "app"))
    fun restore() = mgr().also { assertNull(TaskCompletionSource<Any?>().also { s -> TaskDispatcher(9, it, s).run() }.task.result) }
        .cachedToken?.run { listOf(token, receivedAt, expiresIn) }

    @Test fun tokens() {
        TaskDispatcher(10, mgr(), StoredToken("abc", 1000, 3600000)).run()
        val p = mgr().storage.preferences.get()
        val k = "com.google.firebase.appcheck."
        assertEquals(mapOf(k + "APP_CHECK_TOKEN" to "{\"token\":\"abc\",\"receivedAt\":1000,\"expiresIn\":3600000}", k + "TOKEN_TYPE" to "DEFAULT_APP_CHECK_TOKEN"), p.all)
        assertEquals(listOf("abc", 1000L, 3600000L), restore())
        val jwt = "x.eyJpYXQiOjEwMDAsImV4cCI6NDYwMH0.y" // iat 1000, exp 4600
        for ((t, v) in listOf("UNKNOWN_APP_CHECK_TOKEN" to jwt, "OTHER" to jwt, "UNKNOWN_APP_CHECK_TOKEN" to "abc")) {
            p.edit().putString(k + "TOKEN_TYPE", t).putString(k + "APP_CHECK_TOKEN", v).commit()
            assertEquals(if (v == jwt && t[0] == 'U') listOf(jwt, 1000000L, 3600000L) else null, restore())
        }
        assertTrue(p.all.isEmpty())
        assertTrue(ShadowLog.getLogsForTag(TokenStorage.log.tag)[0].msg.contains("[OTHER] with exception: No enum"))
    }

    @Test fun services() {
        fun check() = TaskCompletionSource<VerificationClient>().also { TaskDispatcher(ctx, it).run() }.task
        fun install(v: Long) = shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = v })
        assertEquals("SafetyNet unavailable; unable to connect to Google Play Services: Google Play services is missing on this device.", check().exception!!.message)
        install(12450999)
        assertTrue(check().exception!!.message!!.endsWith("is out of date."))
        install(12451000)
        assertSame(ctx, check().result.context)
    }

    @Test fun registry() {
        val (reg, t) = E_2() to Any()
        reg.b.add(t); reg.c[t] = 1
        CallbackRegistry.instance.addAll(listOf(t, null))
        assertThrows(NullPointerException::class.java) { TaskDispatcher(13, reg, null).run() }
        assertTrue(null in CallbackRegistry.instance && t in reg.c)
        TaskDispatcher(13, reg, t).run()
        assertTrue(reg.b.isEmpty() && reg.c.isEmpty() && t !in CallbackRegistry.instance)
    }
}
