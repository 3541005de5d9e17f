package fj

import android.os.Handler
import android.os.Looper
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executor

/** Background work on RxJava's io scheduler; results on Android's main looper. */
class AppSchedulerProvider : SchedulerProvider {
    override fun io(): Scheduler = Schedulers.io()
    /**
     * Every task is posted to the main looper, so ui work never runs inline on the caller's
     * thread.
     */
    override fun ui(): Scheduler = Schedulers.from(Executor { Handler(Looper.getMainLooper()).post(it) })
}
