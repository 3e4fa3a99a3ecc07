package com.calletro.plugin.xray.storages.views

/**
 * Exports what a view offers: [exporter] gives the data when the user has chosen the target.
 */
interface IImportExport {
    fun askExport(exporter: () -> Map<String, Any>)
}
