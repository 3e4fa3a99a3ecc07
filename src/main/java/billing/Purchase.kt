package billing

/**
 * A purchase as the app's IAP bridge hands it on, whichever store made it.
 */
class Purchase(
    val productIds: List<String>,
    val orderId: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val isPending: Boolean,
    val isAcknowledged: Boolean
) {
    /** What the log tells of the purchase; the token stays out. */
    val summary: String
        get() = "$productIds order $orderId at $purchaseTime, pending $isPending, acknowledged $isAcknowledged"
}
