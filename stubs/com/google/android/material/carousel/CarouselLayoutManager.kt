// Stand-in for Material's carousel layout manager, named by TaskRunnable and LayoutChangeListener.
package com.google.android.material.carousel

abstract class CarouselLayoutManager {
    abstract fun m0()
}
