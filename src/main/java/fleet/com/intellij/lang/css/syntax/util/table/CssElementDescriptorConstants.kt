/*
 * Holds the shared string names and values for CSS element descriptor tables: tag and attribute
 * names, value-type keywords, table file names, generic font families and browser vendor prefixes.
 * Most members are compile-time constants. The two arrays and the set are @JvmField fields, so
 * Java callers read them directly as static fields. CssVendorSpecificPropertyUtil reads
 * VENDOR_SPECIFIC_ELEMENT_PREFIXES and IE_PROPERTIES to classify names.
 */
package fleet.com.intellij.lang.css.syntax.util.table

import fleet.com.intellij.lang.css.syntax.descriptor.CssMediaGroup

import kotlin.jvm.JvmField

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls

object CssElementDescriptorConstants {
  /**
   * A zero-length array has no elements to change, so this one instance can be handed out wherever
   * an empty result is needed.
   */
  @JvmField
  val EMPTY_MEDIA_GROUP: Array<CssMediaGroup> = emptyArray()
  const val WIDTH_PROPERTY_NAME: String = "width"
  const val HEIGHT_PROPERTY_NAME: String = "height"
  /**
   * Holds 13 names, with "serif" first. Referring to PREFERRED_GENERIC_FONT_NAME before its
   * declaration works because const vals are inlined at compile time. setOf keeps insertion order
   * when the set is iterated.
   */
  @JvmField
  @NonNls
  val GENERIC_FONT_NAMES: Set<String> = setOf<String>(
    PREFERRED_GENERIC_FONT_NAME,
    "sans-serif",
    "cursive",
    "fantasy",
    "monospace",
    "system-ui",
    "ui-serif",
    "ui-sans-serif",
    "ui-monospace",
    "ui-rounded",
    "emoji",
    "math",
    "fangsong"
  )
  @NonNls
  const val PREFERRED_GENERIC_FONT_NAME: String = "serif"
  /**
   * Each prefix starts and ends with a hyphen, and no prefix begins another, so a name matches at
   * most one of them. The shortest prefix, "-o-", is 3 characters long, which is why the vendor
   * checks skip names shorter than 4.
   */
  @JvmField
  @NonNls
  val VENDOR_SPECIFIC_ELEMENT_PREFIXES: Array<String> = arrayOf<String>("-moz-", "-ms-", "-webkit-", "-o-", "-khtml-", "-apple-")
  @NonNls
  const val FONT_PROPERTY: String = "font"
  @NonNls
  const val FONT_FAMILY_PROPERTY: String = "font-family"
  @NonNls
  const val VOICE_FAMILY_PROPERTY: String = "voice-family"
  @NonNls
  const val PROPERTY_NAME_ATTRIBUTE: String = "name"
  @NonNls
  const val DO_NOT_COMPLETE_ATTRIBUTE_NAME: String = "donotcomplete"
  @NonNls
  const val PROPERTY_TAG_NAME: String = "property"
  @NonNls
  const val MIN_COUNT_ATTRIBUTE_NAME: String = "min"
  @NonNls
  const val MAX_COUNT_ATTRIBUTE_NAME: String = "max"
  @NonNls
  const val PREFIX_ATTRIBUTE_NAME: String = "prefix"
  @NonNls
  const val VALUES_DELIMITER_ATTRIBUTE_NAME: String = "values-delimiter"
  @NonNls
  const val TYPE_ATTRIBUTE_NAME: String = "type"
  /**
   * The VTYPE_* values below are value-type keywords. VTYPE_FONT_FAMILY has the same text as
   * FONT_FAMILY_PROPERTY, so the string alone cannot tell the two apart.
   */
  @NonNls
  const val VTYPE_ATTRIBUTE_NAME: String = "vtype"
  @NonNls
  const val FUNCTION_NAME_ATTRIBUTE_NAME: String = "function-name"
  @NonNls
  const val VTYPE_COLOR: String = "color"
  @NonNls
  const val VTYPE_URI: String = "uri"
  @NonNls
  const val VTYPE_ATTR: String = "attr"
  @NonNls
  const val VTYPE_PERCENTAGE: String = "percentage"
  @NonNls
  const val VTYPE_LENGTH: String = "length"
  @NonNls
  const val VTYPE_REF: String = "ref"
  @NonNls
  const val VTYPE_REF_REFNAME_ATTRIBUTE: String = "refname"
  @NonNls
  const val VTYPE_BORDER_STYLE: String = "border-style"
  @NonNls
  const val VTYPE_BORDER_WIDTH: String = "border-width"
  @NonNls
  const val VTYPE_ANGLE: String = "angle"
  @NonNls
  const val VTYPE_SHAPE: String = "shape"
  @NonNls
  const val VTYPE_STRING: String = "string"
  @NonNls
  const val VTYPE_COUNTER: String = "counter"
  @NonNls
  const val VTYPE_IDENTIFIER: String = "identifier"
  @NonNls
  const val VTYPE_INTEGER: String = "integer"
  @NonNls
  const val VTYPE_GENERIC_FONT_FAMILY: String = "generic-font-family"
  @NonNls
  const val VTYPE_FONT_FAMILY: String = "font-family"
  @NonNls
  const val VTYPE_ABSOLUTE_SIZE: String = "absolute-size"
  @NonNls
  const val VTYPE_RELATIVE_SIZE: String = "relative-size"
  @NonNls
  const val VTYPE_FREQUENCY: String = "frequency"
  @NonNls
  const val VTYPE_MARGIN_WIDTH: String = "margin-width"
  @NonNls
  const val VTYPE_PADDING_WIDTH: String = "padding-width"
  @NonNls
  const val VTYPE_OVERFLOW: String = "overflow"
  @NonNls
  const val VTYPE_ALPHAVALUE: String = "alphavalue"
  @NonNls
  const val VTYPE_TIME: String = "time"
  @NonNls
  const val VTYPE_FUNCTION: String = "function"
  @NonNls
  const val VTYPE_OPT_FUNCTION: String = "optional-function"
  @NonNls
  const val VTYPE_IMAGE: String = "image"
  @NonNls
  const val VTYPE_RESOLUTION: String = "resolution"
  /**
   * The table file names are marked internal API and may change without notice to outside callers.
   */
  @ApiStatus.Internal
  @NonNls
  const val FILE_NAME: String = "csstable.xml"
  @ApiStatus.Internal
  @NonNls
  const val CSS3_FILE_NAME: String = "css3table.xml"
  @ApiStatus.Internal
  @NonNls
  const val CSS3_MOZILLA_FILE_NAME: String = "css3mozillatable.xml"
  @ApiStatus.Internal
  @NonNls
  const val CSS3_SAFARI_FILE_NAME: String = "css3safaritable.xml"
  @ApiStatus.Internal
  @NonNls
  const val CSS3_OPERA_FILE_NAME: String = "css3operatable.xml"
  @ApiStatus.Internal
  @NonNls
  const val HAS_IMMUTABLE_PREFIX_ATTRIBUTE_NAME: String = "immutable-name-prefix"
  /**
   * This set is visible only inside the module. isVendorSpecificElement counts "filter" as
   * vendor-specific even though it has no prefix.
   */
  internal val IE_PROPERTIES: Array<String> = arrayOf<String>("filter")
}
