package org.welmenix.invest.ui.xpulse

/** 调用 XPulseViewModel.consumeNote() */
class ConsumeNoteCallback(private val receiver: XPulseViewModel) : () -> Unit {
    /**
     * Each call forwards to the same receiver held since construction.
     */
    override fun invoke() = receiver.consumeNote()
}
