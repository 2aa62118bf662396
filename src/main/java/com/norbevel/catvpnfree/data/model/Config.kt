package com.norbevel.catvpnfree.data.model

/**
 * The proxy that the backend hands out.
 */
class Config(val host: String, val port: Int)
