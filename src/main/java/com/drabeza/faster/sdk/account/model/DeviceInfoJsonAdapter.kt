/*
 * Converts DeviceInfo to and from a JSON object of fifteen string fields with Moshi's streaming
 * reader and writer. fromJson matches each name against a fixed option list and fills one local
 * per field. It also records in a bitmask whether pushToken and cloudId appeared, while platform
 * and timezone must be present and non-null. When both masked fields were read it calls the
 * ordinary constructor; otherwise it calls a reflectively found constructor that takes the mask,
 * so absent fields get their defaults. toJson writes the fields back in the same fixed order.
 */
package com.drabeza.faster.sdk.account.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceInfoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeviceInfo>() {

  /**
   * Positions in this list are the indices selectName returns, so the when branches in fromJson
   * depend on this order; inserting a name shifts every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "platform",
      "system",
      "systemVersion",
      "manufacturer",
      "deviceModel",
      "appVersion",
      "sdkVersion",
      "vendorId",
      "advertisingId",
      "pushToken",
      "cloudId",
      "carrierId",
      "timezone",
      "language",
      "country",
  )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(
      String::class.java,
      emptySet(),
      "platform",
  )

  /**
   * Built the same way as stringAdapter; the nullable split lives only in how fromJson treats a
   * null result, accepting it here and throwing for platform and timezone.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
      String::class.java,
      emptySet(),
      "system",
  )

  @Volatile
  private var constructorRef: Constructor<DeviceInfo>? = null

  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("DeviceInfo").append(')')
  }

  override fun fromJson(reader: JsonReader): DeviceInfo {
    var platform: String? = null
    var system: String? = null
    var systemVersion: String? = null
    var manufacturer: String? = null
    var deviceModel: String? = null
    var appVersion: String? = null
    var sdkVersion: String? = null
    var vendorId: String? = null
    var advertisingId: String? = null
    var pushToken: String? = null
    var cloudId: String? = null
    var carrierId: String? = null
    var timezone: String? = null
    var language: String? = null
    var country: String? = null
    // All bits start set. Reading pushToken clears bit 9 (0x200) and reading cloudId clears bit 10
    // (0x400), so a set bit means that name was absent from the JSON. An explicit JSON null still
    // clears the bit, so the null replaces the default.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Returns -1 for names not in options; a repeated name simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null fails here at once, while an absent name is only caught after the object
          // ends.
          platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
              "platform", reader)
        }
        1 -> {
          system = nullableStringAdapter.fromJson(reader)
        }
        2 -> {
          systemVersion = nullableStringAdapter.fromJson(reader)
        }
        3 -> {
          manufacturer = nullableStringAdapter.fromJson(reader)
        }
        4 -> {
          deviceModel = nullableStringAdapter.fromJson(reader)
        }
        5 -> {
          appVersion = nullableStringAdapter.fromJson(reader)
        }
        6 -> {
          sdkVersion = nullableStringAdapter.fromJson(reader)
        }
        7 -> {
          vendorId = nullableStringAdapter.fromJson(reader)
        }
        8 -> {
          advertisingId = nullableStringAdapter.fromJson(reader)
        }
        9 -> {
          pushToken = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x00000200).inv()
        }
        10 -> {
          cloudId = nullableStringAdapter.fromJson(reader)
          mask = mask and (0x00000400).inv()
        }
        11 -> {
          carrierId = nullableStringAdapter.fromJson(reader)
        }
        12 -> {
          timezone = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timezone",
              "timezone", reader)
        }
        13 -> {
          language = nullableStringAdapter.fromJson(reader)
        }
        14 -> {
          country = nullableStringAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFF9FF is -1 with bits 9 and 10 cleared, so both pushToken and cloudId were seen.
    // Example: if only pushToken is present, the mask is 0xFFFFFDFF, which fails this test and
    // falls through with bit 10 still set.
    if (mask == 0xFFFFF9FF.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return DeviceInfo(
          platform = platform ?: throw Util.missingProperty("platform", "platform", reader),
          system = system,
          systemVersion = systemVersion,
          manufacturer = manufacturer,
          deviceModel = deviceModel,
          appVersion = appVersion,
          sdkVersion = sdkVersion,
          vendorId = vendorId,
          advertisingId = advertisingId,
          pushToken = pushToken,
          cloudId = cloudId,
          carrierId = carrierId,
          timezone = timezone ?: throw Util.missingProperty("timezone", "timezone", reader),
          language = language,
          country = country
      )
    }
    // Lists the fifteen Strings, then the Int mask and the marker type, matching Kotlin's
    // default-arguments constructor. If this list differs from DeviceInfo's declared parameters,
    // getDeclaredConstructor throws NoSuchMethodException.
    val localConstructor = this.constructorRef ?:
        DeviceInfo::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
    }
    // Call the constructor.
    @Suppress("UNCHECKED_CAST")
    return localConstructor.newInstance(
        platform ?: throw Util.missingProperty("platform", "platform", reader), // 1
        system, // 2
        systemVersion, // 3
        manufacturer, // 4
        deviceModel, // 5
        appVersion, // 6
        sdkVersion, // 7
        vendorId, // 8
        advertisingId, // 9
        pushToken, // 10
        cloudId, // 11
        carrierId, // 12
        timezone ?: throw Util.missingProperty("timezone", "timezone", reader), // 13
        language, // 14
        country, // 15
        mask, // 16
        null, // 17
    )
  }

  /**
   * Emits all fifteen names in the same order as options. Nullable fields holding null are kept or
   * dropped according to the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: DeviceInfo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("platform")
    stringAdapter.toJson(writer, value_.platform)
    writer.name("system")
    nullableStringAdapter.toJson(writer, value_.system)
    writer.name("systemVersion")
    nullableStringAdapter.toJson(writer, value_.systemVersion)
    writer.name("manufacturer")
    nullableStringAdapter.toJson(writer, value_.manufacturer)
    writer.name("deviceModel")
    nullableStringAdapter.toJson(writer, value_.deviceModel)
    writer.name("appVersion")
    nullableStringAdapter.toJson(writer, value_.appVersion)
    writer.name("sdkVersion")
    nullableStringAdapter.toJson(writer, value_.sdkVersion)
    writer.name("vendorId")
    nullableStringAdapter.toJson(writer, value_.vendorId)
    writer.name("advertisingId")
    nullableStringAdapter.toJson(writer, value_.advertisingId)
    writer.name("pushToken")
    nullableStringAdapter.toJson(writer, value_.pushToken)
    writer.name("cloudId")
    nullableStringAdapter.toJson(writer, value_.cloudId)
    writer.name("carrierId")
    nullableStringAdapter.toJson(writer, value_.carrierId)
    writer.name("timezone")
    stringAdapter.toJson(writer, value_.timezone)
    writer.name("language")
    nullableStringAdapter.toJson(writer, value_.language)
    writer.name("country")
    nullableStringAdapter.toJson(writer, value_.country)
    writer.endObject()
  }
}
