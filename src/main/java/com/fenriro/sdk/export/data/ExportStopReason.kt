/*
 * The two reasons passed to stopExport and carried by ExportResult.Stopped.
 */
package com.fenriro.sdk.export.data

enum class ExportStopReason {
    CANCEL,
    INTERRUPT
}
