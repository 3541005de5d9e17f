package o8

/** A presenter that a view attaches to and detaches from. */
interface MvpView<V> {
    /**
     * The view may be used between onAttach and onDetach.
     */
    fun onAttach(mvpView: V)
    fun onDetach()
}
