/*
 * Lists the device platforms a cast target can have, each tied to the drawable used as its icon.
 */
package org.lanladex.app

/**
 * icon holds a drawable resource ID, so several entries may point to the same image.
 */
enum class CastDevicePlatform(val icon: Int) {
    ANDROID_TV(icon = R.drawable.cast_android_tv),
    LG_WEBOS(icon = R.drawable.cast_lg_webos),

    /**
     * The entries from here on are desktop systems and Linux distributions.
     */
    WINDOWS(icon = R.drawable.cast_windows),
    MACOS(icon = R.drawable.cast_macos),
    LINUX(icon = R.drawable.cast_ubuntu),
    UBUNTU(icon = R.drawable.cast_ubuntu),  // same icon as LINUX
    DEBIAN(icon = R.drawable.cast_debian),
    FEDORA(icon = R.drawable.cast_fedora),
    MINT(icon = R.drawable.cast_mint),
    ARCH(icon = R.drawable.cast_arch),
    OPENSUSE(icon = R.drawable.cast_opensuse),
    MANJARO(icon = R.drawable.cast_manjaro),
    POP_OS(icon = R.drawable.cast_pop_os),
}
