// Stand-in for Google Play Billing 7.x (com.android.billingclient:billing): the parameter objects
// and their builders.
package com.android.billingclient.api

class PendingPurchasesParams private constructor(val oneTimeProducts: Boolean) {
    class Builder {
        private var oneTimeProducts = false
        fun enableOneTimeProducts() = apply { oneTimeProducts = true }
        fun build() = PendingPurchasesParams(oneTimeProducts)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = AcknowledgePurchaseParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder {
        private var purchaseToken: String? = null
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType: String? = null
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(requireNotNull(productType) { "Product type must be set" })
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId: String? = null
            private var productType: String? = null
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(
                requireNotNull(productId) { "Product id must be provided." },
                requireNotNull(productType) { "Product type must be provided." },
            )
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList: List<Product> = emptyList()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val obfuscatedAccountId: String?,
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            /**
             * The stub accepts a missing offer token for any product. Play Billing's builder
             * requires one when the product has subscription offers.
             */
            fun build() = ProductDetailsParams(
                requireNotNull(productDetails) { "ProductDetails is required for constructing ProductDetailsParams." },
                offerToken,
            )
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var obfuscatedAccountId: String? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setObfuscatedAccountId(obfuscatedAccountId: String) = apply { this.obfuscatedAccountId = obfuscatedAccountId }
        fun build(): BillingFlowParams {
            require(productDetailsParamsList.isNotEmpty()) { "Details of the products must be provided." }
            return BillingFlowParams(productDetailsParamsList, obfuscatedAccountId)
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}
