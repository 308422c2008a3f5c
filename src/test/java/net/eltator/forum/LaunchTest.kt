/*
 * Checks that the launcher builds its options menu with the TV item and, once the default feed has
 * loaded and toasted, lists its 3 rows.
 */
package net.eltator.forum

import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : ApiTest() {
    @Test
    fun launcherOpensWithLayoutAndMenu() {
        val a = Robolectric.buildActivity(AllForumsThreads::class.java).setup().get()
        val menu = shadowOf(a).optionsMenu
        assertNotNull(menu.findItem(R.id.action_tv))
        waitToast("Forum konuları yüklendi")
        assertEquals(3, a.findViewById<ListView>(R.id.listView).adapter.count)
    }
}
