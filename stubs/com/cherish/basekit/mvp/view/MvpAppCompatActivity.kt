// Stand-in for BaseKit's MVP activity (com.cherish.basekit): makes its presenter, attaches as its view.
package com.cherish.basekit.mvp.view

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.cherish.basekit.mvp.factory.CreatePresenter
import com.cherish.basekit.mvp.presenter.MvpPresenter

@Suppress("UNCHECKED_CAST")
abstract class MvpAppCompatActivity<V, P : MvpPresenter<V>> : AppCompatActivity() {
    lateinit var mvpPresenter: P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mvpPresenter = javaClass.getAnnotation(CreatePresenter::class.java)!!.value.java.getDeclaredConstructor().newInstance() as P
        mvpPresenter.onAttachMvpView(this as V)
    }

    override fun onDestroy() {
        mvpPresenter.onDetachMvpView()
        super.onDestroy()
    }
}
