/*
 * Launcher contract: the view only opens the main page, and the presenter declares nothing.
 */
package com.talnemex.tv5.mts.mvp.contract

class Launcher {

    interface View {
        fun launchMainPage()
    }

    interface Presenter

}
