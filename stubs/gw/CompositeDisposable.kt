// RxJava's CompositeDisposable under the name the app uses.
package gw

typealias CompositeDisposable = io.reactivex.rxjava3.disposables.CompositeDisposable
