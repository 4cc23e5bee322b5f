package callbacks

/** The callback handed in with an event to schedule; DispatchTask's scheduler constructor takes it and doesn't keep it. */
interface ScheduleCallback
