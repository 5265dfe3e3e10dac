package ir.seltalix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OemSettingsIntentsTest {
    private fun packages(maker: String, model: String?) =
        OemSettingsIntents.INSTANCE.forDevice(maker, model, "ir.seltalix.app")
            .map { it.component?.packageName ?: it.action }

    @Test
    fun forDeviceByBrandAndModel() {
        // Xiaomi's screens, then the battery saver for this package.
        val xiaomi = OemSettingsIntents.INSTANCE.forDevice(" Xiaomi ", "M2101", "ir.seltalix.app")
        assertEquals(4, xiaomi.size)
        assertEquals("ir.seltalix.app", xiaomi.last().getStringExtra("package_name"))
        assertEquals(packages("xiaomi", null), packages("Other", "POCO"))
        // Honor before Huawei, whichever of brand and model names it; then the Huawei screens.
        val honor = packages("HUAWEI", "honor")
        assertEquals(listOf("com.hihonor.systemmanager", "com.hihonor.systemmanager") + packages("huawei", ""), honor)
        assertEquals("com.oneplus.security", packages("OnePlus", "").first())
        assertEquals(packages("oppo", "") , packages("OnePlus", "").drop(1))
        assertEquals(packages("tecno", ""), packages("Transsion Holdings", ""))
        // Exact names only: a model "redmi note" is not "redmi"; unknown makers get nothing.
        assertEquals(emptyList<String>(), packages("Nokia", "redmi note"))
        assertEquals(5, packages("samsung", "").size)
    }

    @Test
    fun handsOutCopies() {
        val first = OemSettingsIntents.INSTANCE.forDevice("samsung", null, "p")
        first[0].putExtra("changed", true).addFlags(1)
        val second = OemSettingsIntents.INSTANCE.forDevice("samsung", null, "p")
        assertTrue(!second[0].hasExtra("changed") && second[0].flags == 0)
        assertEquals(first[0].component, second[0].component)
    }
}
