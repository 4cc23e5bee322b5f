// Stand-in for the transport library's synchronization failure, caught by DeferredImageTask.
package com.google.android.datatransport.runtime.synchronization

class SynchronizationException(message: String?) : RuntimeException(message)
