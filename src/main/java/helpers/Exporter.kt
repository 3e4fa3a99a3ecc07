package helpers

import com.calletro.storage.api.Storages

/** Collects every storage for an export. */
class Exporter {
    fun collect() = Storages.getStorages()
}
