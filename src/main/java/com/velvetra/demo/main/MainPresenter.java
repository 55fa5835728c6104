/*
 * Presenter with no behaviour; its Application argument is never stored or used.
 */
package com.velvetra.demo.main;

import android.app.Application;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;

public class MainPresenter extends MvpBasePresenter<MainView> {

    public MainPresenter(Application application) {
    }

}
