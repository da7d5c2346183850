/*
 * Maps a JSON object with one required "customer" member to RetrieveCustomerResponseBody and back,
 * handing the member's contents to a Customer adapter from the supplied Moshi instance. Unknown
 * members are skipped on read, and a null or absent "customer" ends the read with an exception.
 */
package com.drabeza.faster.sdk.billing.integration.google.playstore.server.response

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RetrieveCustomerResponseBodyJsonAdapter(moshi: Moshi) : JsonAdapter<RetrieveCustomerResponseBody>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "customer",
    )

    private val customerAdapter: JsonAdapter<Customer> = moshi.adapter<Customer>(
        Customer::class.java,
        emptySet(),
        "customer",
    )

    /**
     * The capacity 50 covers the 21-character prefix, the 28-character class name and the closing
     * parenthesis.
     */
    override fun toString(): String =
        buildString(50) {
            append("GeneratedJsonAdapter(")
            append("RetrieveCustomerResponseBody")
            append(')')
        }

    override fun fromJson(reader: JsonReader): RetrieveCustomerResponseBody {
        var customer: Customer? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // "customer" selects 0 and any other name selects -1; a repeated "customer" overwrites
            // the value read before it.
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null here throws JsonDataException at once, rather than waiting for
                    // the missing-member check.
                    customer =
                        customerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("customer", "customer", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If customer is still null after endObject, the member never appeared, and this throws
        // JsonDataException.
        return RetrieveCustomerResponseBody(
            customer = customer ?: throw Util.missingProperty("customer", "customer", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: RetrieveCustomerResponseBody?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The output is always an object holding exactly the customer member, and the shape of the
        // nested value comes entirely from customerAdapter.
        writer.beginObject()
        writer.name("customer")
        customerAdapter.toJson(writer, value_.customer)
        writer.endObject()
    }
}
