/*
 * Classifies CSS names by vendor prefix, using the lists in CssElementDescriptorConstants. All
 * three functions skip names shorter than 4 characters and then scan the same prefix list with
 * startsWith, stopping at the first match.
 */
package fleet.com.intellij.lang.css.syntax.util.table

import kotlin.jvm.JvmStatic

object CssVendorSpecificPropertyUtil {
  @JvmStatic
  fun getVendorPrefix(propertyName: String): String {
    // Also covers the empty string. "-o-" returns "" here, while "-o-x" returns "-o-".
    if (propertyName.length < 4) return ""

    for (vendorSpecificElementPrefix in CssElementDescriptorConstants.VENDOR_SPECIFIC_ELEMENT_PREFIXES) {
      if (propertyName.startsWith(vendorSpecificElementPrefix)) {
        return vendorSpecificElementPrefix
      }
    }
    return ""
  }

  @JvmStatic
  fun isVendorSpecificElement(propertyName: String): Boolean {
    if (propertyName.length < 4) {
      return false
    }
    for (vendorSpecificElementPrefix in CssElementDescriptorConstants.VENDOR_SPECIFIC_ELEMENT_PREFIXES) {
      if (propertyName.startsWith(vendorSpecificElementPrefix)) {
        return true
      }
    }
    // Only names of 4 or more characters reach this fallback, which is enough for "filter" (6).
    return CssElementDescriptorConstants.IE_PROPERTIES.contains(propertyName)
  }

  @JvmStatic
  fun getElementNameWithoutVendorPrefix(elementName: String): String {
    if (elementName.length < 4) return elementName

    for (vendorSpecificElementPrefix in CssElementDescriptorConstants.VENDOR_SPECIFIC_ELEMENT_PREFIXES) {
      if (elementName.startsWith(vendorSpecificElementPrefix)) {
        // "-webkit-transform" becomes "transform", and "-moz-" alone becomes "".
        return elementName.substring(vendorSpecificElementPrefix.length)
      }
    }
    return elementName
  }
}
