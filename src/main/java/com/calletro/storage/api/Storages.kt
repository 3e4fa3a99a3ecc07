package com.calletro.storage.api

import android.content.Context
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.AppContext
import java.io.File

/**
 * The app's storages by id, each as namespace -> key -> value.
 */
object Storages {
    enum class StorageType(val id: String) {
        local("local"),
        session("session")
    }

    // LocalStorage keeps each namespace in the SharedPreferences file "local_storage_<namespace>".
    private const val LOCAL_PREFIX = "local_storage_"

    fun getStorages(): Map<String, Map<String, Map<String, String>>> {
        val context = AppContext.get()
        val files = File(context.applicationInfo.dataDir, "shared_prefs").list().orEmpty()
        val local = files.filter { it.startsWith(LOCAL_PREFIX) && it.endsWith(".xml") }
            .map { it.removePrefix(LOCAL_PREFIX).removeSuffix(".xml") }
            .sorted()
            .associateWith { namespace ->
                context.getSharedPreferences(LOCAL_PREFIX + namespace, Context.MODE_PRIVATE).all
                    .mapValues { it.value.toString() }.toSortedMap()
            }
        // SessionStorage has no namespaces: its values stand under the app's default one.
        val session = mapOf(LocalStorage.DEFAULT_NAMESPACE to SessionStorage.getAll())
        return mapOf(StorageType.local.id to local, StorageType.session.id to session)
    }
}
