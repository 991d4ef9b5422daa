package adb.actions

/** The ADB operation that waits on the activity for the user's USB permission answer. */
enum class UsbAction { CONNECT, INSTALL_APK, WIFI_ADB, RUN_COMMAND, PROVISION }
