// Stand-in for the Capacitor Android runtime (com.getcapacitor), which is not served as a
// buildable package here; only the members this app calls. See README.md.
package com.getcapacitor

import org.json.JSONObject

/** A JSON object whose put returns itself, so calls chain. */
class JSObject : JSONObject {
    /**
     * getString throws on a missing key here; Capacitor's JSObject returns null.
     */
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Any?): JSObject {
        super.put(name, value)
        return this
    }
}
