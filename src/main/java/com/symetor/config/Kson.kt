package com.symetor.config

import kotlinx.serialization.json.Json

/** The app's Json: lenient (route args carry numbers as strings), tolerant of missing and extra fields. */
val kson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    coerceInputValues = true
    explicitNulls = false
    encodeDefaults = true
}
