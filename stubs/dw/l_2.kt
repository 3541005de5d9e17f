// RxJava's Observable under the name the app uses.
package dw

typealias l_2<T> = io.reactivex.rxjava3.core.Observable<T>
