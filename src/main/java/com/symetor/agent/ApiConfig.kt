package com.symetor.agent

/** Client constants the API expects. */
object ApiConfig {
    /** Sent in the APP-ID header and as getGenerateKey's appID. */
    const val APP_ID = "com.nb_android"
}
