/*
 * View contract with no methods, used only as Mosby's type parameter.
 */
package com.velvetra.demo.main;

import com.hannesdorfmann.mosby.mvp.MvpView;

public interface MainView extends MvpView {


}
