// Stand-in for Material's text input layout, named by app.tasks.MultiTaskRunnable: its end icon.
package com.google.android.material.textfield

import android.view.View

abstract class TextInputLayout {
    abstract val c: EndLayout

    interface EndLayout {
        val g: View
    }
}
