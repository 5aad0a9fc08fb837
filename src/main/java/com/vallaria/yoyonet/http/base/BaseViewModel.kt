/*
 * Declares an empty open ViewModel base for subclasses to extend.
 */
package com.vallaria.yoyonet.http.base

import android.arch.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {

}
