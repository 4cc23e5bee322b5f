// Stand-in for a Sentry client report payload, named by app.tasks2.MultiTaskCallable.
package io.sentry.clientreport

interface b_2
