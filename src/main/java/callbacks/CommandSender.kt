package callbacks

/** A three-argument command callback; Java classes implement it and it is passed as a Kotlin function. */
interface CommandSender : (Any?, Any?, Any?) -> Any?
