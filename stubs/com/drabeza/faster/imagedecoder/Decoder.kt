// Stand-in for the SDK's separate image-decoder module (not in this repository), which reads a
// secret hidden in the logo image's pixels. The secret stays hidden: this stand-in finds none, so
// LogoDownloadInterceptor keeps the request's first signature.
package com.drabeza.faster.imagedecoder

object Decoder {
    fun getSecretFrom(pixels: List<Int>): String? {
        println("[imagedecoder] ${pixels.size} pixels given, no secret read")
        return null
    }
}
