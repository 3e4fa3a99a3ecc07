package helpers

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import com.calletro.plugin.xray.storages.views.StorageContainerView

/** Inflates the storage container [layoutId], lets [bind] fill it and adds it to [parent]. */
fun inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup, bind: (StorageContainerView) -> Unit) {
    val view = inflater.inflate(layoutId, parent, false) as StorageContainerView
    bind(view)
    parent.addView(view)
}

/** Shows the menu [menuId] anchored at this view; [onSelected] gets the chosen item. */
fun View.showPopupMenu(menuId: Int, onSelected: (MenuItem) -> Boolean) {
    PopupMenu(context, this).apply {
        inflate(menuId)
        setOnMenuItemClickListener { onSelected(it) }
        show()
    }
}
