// Stand-ins for Fragment library internals named by app.dispatch.DispatchTask: called members
// only.
package androidx.fragment.app

/** A fragment's state holder. */
interface D0_2 {
    val c: Fragment

    interface Fragment {
        val enterTransitionCallback: Any?
    }
}

/** Holds the transition implementation. */
object r0_2 {
    lateinit var a: Any
}

/** A special-effects operation. */
interface e_2 {
    val c: Effect

    interface Effect {
        val a: Controller
    }

    interface Controller {
        fun c(operation: e_2)
    }
}

/** A transition controller; o says the transition runs in reverse. */
interface n {
    val o: Boolean
}
