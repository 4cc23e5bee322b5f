// Stand-in for a Firebase core internal (an app handle) named by app.dispatch.DispatchTask.
package com.google.firebase

interface f_2
