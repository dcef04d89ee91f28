package com.braranor.web_container.core

/**
 * Triggers a delayed reload on page finished.
 */
internal class PageFinishedReloadAction(
    private val fragment: WebPageFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.triggerReloadDelay(2000)
    }
}
