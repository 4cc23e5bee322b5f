package callbacks

/** The callback handed in with an event to schedule; DispatchTask's scheduler case tells it the outcome. */
interface ScheduleCallback {
    /** [error] is null when the event was stored, otherwise what stopped it. */
    fun onSchedule(error: Exception?)
}
