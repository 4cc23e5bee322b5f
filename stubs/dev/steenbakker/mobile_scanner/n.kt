// Stand-in for a barcode scanner plugin internal (its event sink holder), named by
// QuadArgumentForwarder.
package dev.steenbakker.mobile_scanner

interface n {
    val b: Sink

    interface Sink {
        fun a(event: Any?)
    }
}
