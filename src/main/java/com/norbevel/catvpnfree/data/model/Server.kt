/*
 * A server list entry whose selected flag and child list, empty when built, can change afterwards.
 */
package com.norbevel.catvpnfree.data.model

/**
 * An entry of the server list. An id of -1 with an empty locale is a separator.
 */
class Server(
    val locale: String,
    val name: String,
    val id: Int,
    val rate: Int,
    var selected: Boolean = false
) {
    val childServers: MutableList<Server> = ArrayList()
}
