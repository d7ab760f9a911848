// Stand-in for BaseKit's MVP annotation (com.cherish.basekit): names an activity's presenter.
package com.cherish.basekit.mvp.factory

import com.cherish.basekit.mvp.presenter.MvpPresenter

import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
annotation class CreatePresenter(val value: KClass<out MvpPresenter<*>>)
