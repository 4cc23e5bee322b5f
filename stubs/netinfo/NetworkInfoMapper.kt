// Stand-in for the connectivity Flutter plugin's capability mapper, named by
// app.tasks.TaskRunnable; its library behaviour isn't part of this program.
package netinfo

import android.net.NetworkCapabilities

object NetworkInfoMapper {
    fun describeCapabilities(capabilities: NetworkCapabilities?): Any? = throw UnsupportedOperationException()
}
