// Stand-in for the Airship SDK's MessageCenter, which no registry here serves: it counts how often
// the inbox was asked to show.
package com.urbanairship.messagecenter

class MessageCenter private constructor() {
    var shownCount = 0
        private set

    fun showMessageCenter() { shownCount++ }

    companion object {
        private val instance = MessageCenter()

        @JvmStatic
        fun shared() = instance
    }
}
