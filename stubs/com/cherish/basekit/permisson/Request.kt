// Stand-in for BaseKit's permission request and answer (com.cherish.basekit).
package com.cherish.basekit.permisson

interface RequestListener {
    fun onGranted()
    fun onDenied(permissions: MutableList<String>?)
}

class RequestOptions private constructor(val permissions: Array<out String>) {
    class Builder {
        private var permissions: Array<out String> = arrayOf()
        fun setPermissions(vararg permissions: String) = apply { this.permissions = permissions }
        fun build() = RequestOptions(permissions)
    }
}
