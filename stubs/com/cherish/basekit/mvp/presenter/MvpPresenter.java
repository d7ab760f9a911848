// Stand-in for BaseKit's MVP presenter (com.cherish.basekit): holds its view while attached.
package com.cherish.basekit.mvp.presenter;

public class MvpPresenter<V> {
    private V mvpView;

    public V getMvpView() {
        return mvpView;
    }

    public void onAttachMvpView(V view) {
        mvpView = view;
    }

    public void onDetachMvpView() {
        mvpView = null;
    }
}
