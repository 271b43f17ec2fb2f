// Stand-in for the Airship SDK's CustomEvent, which no registry here serves: just the event name.
package com.urbanairship.analytics

class CustomEvent private constructor(val name: String) {
    class Builder(private val name: String) {
        fun build() = CustomEvent(name)
    }
}
