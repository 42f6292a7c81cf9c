package com.symetor.ui.theme

// The capitalised names some files read; in their own file, since a getter's JVM name ignores case.
val AccentBgTextColor = accentBgTextColor
val ContentPadding = contentPadding
