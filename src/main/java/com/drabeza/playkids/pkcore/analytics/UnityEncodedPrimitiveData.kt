/*
 * Wraps a value that arrives as two strings, a type name and its text, and offers typed readings
 * of that text. The type name is matched case-sensitively against the PrimitiveType entry names.
 * The typed getters parse data on their own and never check type.
 */
package com.drabeza.playkids.pkcore.analytics

data class UnityEncodedPrimitiveData(val type: String, val data: String) {
    enum class PrimitiveType {
        String, Bool, Int, Float, Double, Unknown
    }

    fun getPrimitiveType(): PrimitiveType {
        if (type == PrimitiveType.String.name) {
            return PrimitiveType.String
        }
        if (type == PrimitiveType.Bool.name) {
            return PrimitiveType.Bool
        }
        if (type == PrimitiveType.Float.name) {
            return PrimitiveType.Float
        }
        if (type == PrimitiveType.Int.name) {
            return PrimitiveType.Int
        }
        if (type == PrimitiveType.Double.name) {
            return PrimitiveType.Double
        }
        return PrimitiveType.Unknown
    }

    /**
     * Chooses the type by looking for a dot: "2.5" gives Float 2.5 and "7" gives Int 7. Text such
     * as "1e5" or "abc" throws NumberFormatException.
     */
    val dataAsNumber: Number
        get() {
            if (data.contains('.')) {
                return data.toFloat()
            }
            return data.toInt()
        }

    val dataAsFloat: Float
        get() = data.toFloat()

    val dataAsInt: Int
        get() = data.toInt()

    val dataAsString: String
        get() = data

    val dataAsBoolean: Boolean
        get() = data.toBoolean()

    val dataAsDouble: Double
        get() = data.toDouble()
}
