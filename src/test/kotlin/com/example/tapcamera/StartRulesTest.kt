/*
 * Checks rules behind the start screen: which permission dialog rows are marked for each missing
 * permission, the click debounce on the settings button, and the typed storage of the Preference
 * delegate. It reuses StartKit's activity builder and resource reader.
 */
package com.example.tapcamera

import android.Manifest.permission.*
import android.view.View
import com.example.tapcamera.utils.Preference
import com.example.tapcamera.widget.PermissionDialog
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    @Before fun up() { Backend.server }

    @Test fun permissionDialog_marksTheRowsOfEachMissingPermission(): Unit = StartKit.run {
        val rows = listOf(R.id.permission_gary_paizhao, R.id.permission_gary_shipin, R.id.permission_gary_shebei, R.id.permission_gary_neicun)
        // Each case denies one permission. CAMERA marks the first two rows, READ_PHONE_STATE marks
        // the third, and either storage permission marks the fourth.
        for ((missing, want) in listOf(CAMERA to setOf(0, 1), READ_PHONE_STATE to setOf(2),
                READ_EXTERNAL_STORAGE to setOf(3), WRITE_EXTERNAL_STORAGE to setOf(3))) {
            // agreed is true, so no protocol dialog comes before the permission dialog.
            main(true, missing)
            val d = ShadowDialog.getLatestDialog()
            assertTrue(missing, d is PermissionDialog && d.isShowing)
            assertEquals(missing, want, rows.indices.filter { res(d.findViewById(rows[it])) == R.drawable.icon_cha }.toSet())
        }
    }

    // clickNoDouble reads System.currentTimeMillis, which is the real clock here (not Robolectric's).
    @Test fun clickNoDouble_ignoresClicksWithin600msOfTheLast(): Unit = StartKit.run {
        val a = main(false).get()
        val set = a.findViewById<View>(R.id.main_set)
        // True when the click started an activity. nextStartedActivity also consumes the intent,
        // so each check sees only its own click.
        fun click() = set.performClick().let { shadowOf(a).nextStartedActivity != null }
        assertTrue(click())
        assertFalse(click())
        Thread.sleep(200)
        assertFalse(click())
        // 610 ms exceeds the 600 ms window even when it is measured from the ignored click.
        Thread.sleep(610)
        assertTrue(click())
    }

    private class Prefs {
        var s by Preference("rt_s", "d")
        var b by Preference("rt_b", true)
        var l by Preference("rt_l", 7L)
    }

    @Test fun preference_roundTripsStringBooleanLong_andDefaults(): Unit = StartKit.run {
        // A fresh instance first reads the defaults. Values written through a second instance must
        // be read back by a third one and appear in prefs.
        Prefs().run { assertEquals(Triple("d", true, 7L), Triple(s, b, l)) }
        Prefs().run { s = "x"; b = false; l = 1000L }
        Prefs().run { assertEquals(Triple("x", false, 1000L), Triple(s, b, l)) }
        assertEquals("x", prefs.getString("rt_s", null))
    }
}
