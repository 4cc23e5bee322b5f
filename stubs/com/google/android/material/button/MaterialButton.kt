// Stand-in for Material's button, named by app.tasks.TaskRunnable: called members only.
package com.google.android.material.button

abstract class MaterialButton {
    companion object {
        fun a(button: MaterialButton) { throw UnsupportedOperationException() }
    }
}
