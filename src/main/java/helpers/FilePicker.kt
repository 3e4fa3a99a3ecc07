/*
 * Starts the system content picker from a fragment and, once the result returns, reads the picked
 * document as text.
 */
package helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Lets the user pick a file; the result reaches the fragment's onActivityResult. */
object FilePicker {
    private const val REQUEST_PICK_FILE = 0x5107

    fun pickFile(activity: FragmentActivity, fragment: Fragment) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        // Launching through the activity on behalf of the fragment delivers the result to that
        // fragment, where isPickResult matches the request code.
        activity.startActivityFromFragment(fragment, intent, REQUEST_PICK_FILE)
    }

    fun isPickResult(requestCode: Int, resultCode: Int) =
        requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK

    fun readContent(context: Context, data: Intent): String =
        context.contentResolver.openInputStream(data.data!!)!!.bufferedReader().use { it.readText() }
}
