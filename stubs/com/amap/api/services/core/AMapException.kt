// Stand-in for the map search SDK's exception: it carries the SDK's error code.
package com.amap.api.services.core

class AMapException(val errorCode: Int) : Exception("map search error $errorCode") {
    companion object {
        const val CODE_AMAP_INVALID_USER_KEY = 1002
        const val CODE_AMAP_ENGINE_CONNECT_TIMEOUT = 1102
        const val CODE_AMAP_ENGINE_RETURN_TIMEOUT = 1103
        const val CODE_AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION = 1802
    }
}
