/*
 * Checks the vendor-prefix helpers on four names: a prefixed name, a plain name, a name counted as
 * vendor-specific without a prefix, and a bare prefix. getVendorPrefix returns the prefix or an
 * empty string. getElementNameWithoutVendorPrefix removes only a prefix that has a name after it.
 */
package fleet.com.intellij.lang.css.syntax

import fleet.com.intellij.lang.css.syntax.util.table.CssVendorSpecificPropertyUtil
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CssVendorSpecificPropertyUtilTest {
  @Test
  fun vendorPrefixes() {
    assertEquals("-webkit-", CssVendorSpecificPropertyUtil.getVendorPrefix("-webkit-transform"))
    assertTrue(CssVendorSpecificPropertyUtil.isVendorSpecificElement("-ms-flex"))
    assertEquals("transform", CssVendorSpecificPropertyUtil.getElementNameWithoutVendorPrefix("-webkit-transform"))

    assertEquals("", CssVendorSpecificPropertyUtil.getVendorPrefix("transform"))
    assertFalse(CssVendorSpecificPropertyUtil.isVendorSpecificElement("transform"))
    assertEquals("transform", CssVendorSpecificPropertyUtil.getElementNameWithoutVendorPrefix("transform"))

    // "filter" is vendor specific without a prefix, and keeps its name
    assertTrue(CssVendorSpecificPropertyUtil.isVendorSpecificElement("filter"))
    assertEquals("filter", CssVendorSpecificPropertyUtil.getElementNameWithoutVendorPrefix("filter"))

    // A prefix with nothing after it is not taken as one, so the whole text stays the name.
    assertEquals("", CssVendorSpecificPropertyUtil.getVendorPrefix("-o-"))
    assertFalse(CssVendorSpecificPropertyUtil.isVendorSpecificElement("-o-"))
    assertEquals("-o-", CssVendorSpecificPropertyUtil.getElementNameWithoutVendorPrefix("-o-"))
  }
}
