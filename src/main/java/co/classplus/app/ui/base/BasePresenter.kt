/*
 * Holds the attached view and the Rx subscriptions made for it. onAttach sets the view and
 * onDetach clears the subscriptions and then the view. Failed server calls are turned into a
 * message shown on the view.
 */
package co.classplus.app.ui.base

import android.os.Bundle
import app.download.presenter.OfflineDownloadView
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.network.retrofit.RetrofitException
import co.jones.szlui.R
import fj.SchedulerProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import k7.DataManager
import o8.MvpView

open class BasePresenter<V : OfflineDownloadView>(
    val dataManager: DataManager,
    val schedulerProvider: SchedulerProvider,
    val compositeDisposable: CompositeDisposable
) : MvpView<V> {

    private var view: V? = null

    /**
     * The getter throws while no view is attached, so check isViewAttached first, as
     * incrementRetry does.
     */
    val mvpView: V
        get() = view!!

    val isViewAttached: Boolean
        get() = view != null

    override fun onAttach(mvpView: V) {
        view = mvpView
    }

    /** Drops the view and the subscriptions made for it. */
    override fun onDetach() {
        // clear disposes the current subscriptions but leaves the container usable for a later
        // attach.
        compositeDisposable.clear()
        view = null
    }

    /** Shows a failed call on the view: no connection, else the server's message. */
    fun handleApiError(retrofitException: RetrofitException?, arguments: Bundle?, apiName: String?) {
        // This needs the application's onCreate to have run, because context is lateinit.
        val context = ClassplusApplication.context
        mvpView.showErrorMessage(
            if (retrofitException?.kind == RetrofitException.Kind.NETWORK) {
                context.getString(R.string.network_connection_failed)
            } else {
                // A null exception, or one with no message, falls back to the generic error text.
                retrofitException?.message ?: context.getString(R.string.some_error_occurred_please_try_again)
            }
        )
    }
}
