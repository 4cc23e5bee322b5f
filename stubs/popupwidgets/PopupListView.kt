// Stand-in for AppCompat's popup list view, named by app.tasks.MultiTaskRunnable.
package popupwidgets

interface PopupListView {
    var pendingClickAnimation: Any?
    fun drawableStateChanged()
}
