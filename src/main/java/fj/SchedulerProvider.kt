/*
 * Gives presenters a scheduler for background work and one for the UI.
 */
package fj

import io.reactivex.rxjava3.core.Scheduler

interface SchedulerProvider {
    fun io(): Scheduler
    fun ui(): Scheduler
}
