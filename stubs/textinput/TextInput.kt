// Stand-ins for Material's text field icon controllers, named by FocusChangeListener.
package textinput

abstract class ClearButtonController {
    abstract fun setIconVisible(visible: Boolean)
    abstract fun shouldShowIcon(): Boolean
}

abstract class DropdownIconController {
    @JvmField var editTextFocused = false
    @JvmField var popupDirty = false
    abstract fun refreshIconState()
    abstract fun setIconChecked(checked: Boolean)
}
