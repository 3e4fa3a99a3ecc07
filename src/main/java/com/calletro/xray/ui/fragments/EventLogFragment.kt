package com.calletro.xray.ui.fragments

import androidx.fragment.app.Fragment
import com.calletro.xray.core.Event

/**
 * The event log screen. Only its action contract is part of this build: the log offers each
 * action on the events it applies to.
 */
class EventLogFragment : Fragment() {
    interface EventAction {
        fun apply(event: Event)

        fun isApplicable(event: Event): Boolean

        fun name(): String
    }
}
