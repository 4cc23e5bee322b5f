// Stand-in for the transport library's schedule callback, named by DispatchTask's scheduler case.
package callbacks

interface ScheduleCallback
