// Stand-in for the Airship SDK's UAirship, which no registry here serves: it only records what the
// app gives it, in public lists that tests and the start command read. takeOff() starts a fresh one.
package com.urbanairship

import android.app.Application
import com.urbanairship.analytics.CustomEvent

class UAirship private constructor() {
    val analytics = Analytics()
    val contact = Contact()
    val channel = Channel()

    class Analytics {
        val events = mutableListOf<CustomEvent>()
        fun addEvent(event: CustomEvent) { events.add(event) }
    }

    class Contact {
        var identified: String? = null
        fun identify(namedUserId: String) { identified = namedUserId }
    }

    class Channel {
        val tags = mutableListOf<String>()
        val tagGroups = mutableListOf<Pair<String, String>>()

        fun editTags() = TagEditor()
        fun editTagGroups() = TagGroupsEditor()

        inner class TagEditor {
            private val pending = mutableListOf<String>()
            fun addTag(tag: String): TagEditor { pending.add(tag); return this }
            fun apply() { tags.addAll(pending) }
        }

        inner class TagGroupsEditor {
            private val pending = mutableListOf<Pair<String, String>>()
            fun addTag(group: String, tag: String): TagGroupsEditor { pending.add(group to tag); return this }
            fun apply() { tagGroups.addAll(pending) }
        }
    }

    companion object {
        private var instance: UAirship? = null

        @JvmStatic
        fun takeOff(application: Application) { instance = UAirship() }

        // The SDK waits for takeOff here; the stand-in fails at once instead of blocking.
        @JvmStatic
        fun shared(): UAirship = checkNotNull(instance) { "UAirship.takeOff no fue llamado" }
    }
}
