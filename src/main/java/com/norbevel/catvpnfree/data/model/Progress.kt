package com.norbevel.catvpnfree.data.model

import androidx.annotation.StringRes

/**
 * A step of the connection progress, 0..100, with the string resource of its label.
 */
class Progress(val value: Int, @StringRes val label: Int)
