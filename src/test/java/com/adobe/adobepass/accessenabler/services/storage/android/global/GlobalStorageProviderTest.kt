/*
 * Starts the global storage provider and checks where it keeps its database and that the file
 * holds a serialized empty map. It then checks that the request receiver answers a URI inquiry
 * with that database's URI and adopts an elected URI as the global one.
 */
package com.adobe.adobepass.accessenabler.services.storage.android.global

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.ObjectInputStream

@RunWith(RobolectricTestRunner::class)
class GlobalStorageProviderTest {
    @Test
    fun providerCreatesAnEmptyDatabaseAndTheReceiverAnswersInquiryAndElection() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(GlobalStorageProvider::class.java).create()
        val uri = GlobalStorageProvider.localDatabaseURI
        assertEquals("content://com.calletro.app.adobepass.globalstorage/databases/.adobepassdb_7", uri.toString())
        assertEquals(File(app.filesDir, ".adobepassdb_7").path, GlobalStorageProvider.localDatabasePath)
        // The database is read through the provider's content URI and deserialized as one Java
        // object.
        val stored = ObjectInputStream(app.contentResolver.openInputStream(uri)).use { it.readObject() }
        assertEquals(emptyMap<String, String>(), stored)

        var answer: ArrayList<String>? = null
        // Acting as the ordered broadcast's final receiver, it sees the result extras that the
        // request receiver filled in.
        val asker = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answer = getResultExtras(true).getStringArrayList(GlobalStorageBroadcastRequestReceiver.EXTRA_URIS)
            }
        }
        app.sendOrderedBroadcast(Intent(GlobalStorageBroadcastRequestReceiver.ACTION_URI_INQUIRY), null, asker, null, 0, null, null)
        // Ordered broadcasts are delivered on the main looper, so it must idle before the answer
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(uri.toString()), answer)

        // The elected URI travels in the "uri" extra.
        val elected = Intent(GlobalStorageBroadcastRequestReceiver.ACTION_URI_ELECTION).putExtra("uri", "content://other.app/db")
        app.sendOrderedBroadcast(elected, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("content://other.app/db", GlobalStorageBroadcastRequestReceiver.globalDatabaseURI.toString())
    }
}
