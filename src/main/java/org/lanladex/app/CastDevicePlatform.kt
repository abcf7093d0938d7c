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

/*
 * Maps a peer name and optional kind to a Cast platform by splitting the name into lowercase
 * alphanumeric tokens and testing them in a fixed priority order.
 */
/**
 * Infer a Cast platform from the peer name and/or kind.
 */
internal fun castDevicePlatform(name: String, kind: String?): CastDevicePlatform? {
    // For example, "LanlaDex-Ubuntu 22.04" becomes lanladex, ubuntu, 22, 04; empty pieces left by
    // leading separators are dropped.
    val tokens = name.lowercase()
        .split(nameSeparators)
        .filter { it.isNotEmpty() }
    // Only leading lanladex tokens are skipped, so type and prefix come from the next word.
    val meaningful = tokens.dropWhile { it == "lanladex" }
    val type = meaningful.firstOrNull()
    val prefix = meaningful.take(2)

    // Order matters: webOS first, then kind tv, then any kind besides desktop or null returns null
    // before the name checks.
    return when {
        (kind == "web" || kind == null) && (
            type == "webos" || prefix == listOf("lg", "webos")
        ) -> CastDevicePlatform.LG_WEBOS
        kind == "tv" -> CastDevicePlatform.ANDROID_TV
        kind != null && kind != "desktop" -> null
        kind == null && (prefix == listOf("android", "tv") || prefix == listOf("google", "tv")) ->
            CastDevicePlatform.ANDROID_TV
        type == "windows" -> CastDevicePlatform.WINDOWS
        type in setOf("macos", "osx", "macbook", "imac") || prefix == listOf("mac", "os") ->
            CastDevicePlatform.MACOS
        meaningful.any { it in ubuntuNames } -> CastDevicePlatform.UBUNTU
        "debian" in meaningful -> CastDevicePlatform.DEBIAN
        "fedora" in meaningful -> CastDevicePlatform.FEDORA
        "linuxmint" in meaningful || ("linux" in meaningful && "mint" in meaningful) ->
            CastDevicePlatform.MINT
        "archlinux" in meaningful || type == "arch" || (type == "linux" && "arch" in meaningful) ->
            CastDevicePlatform.ARCH
        "opensuse" in meaningful -> CastDevicePlatform.OPENSUSE
        "manjaro" in meaningful -> CastDevicePlatform.MANJARO
        "popos" in meaningful || meaningful.zipWithNext().any { it.first == "pop" && it.second == "os" } ->
            CastDevicePlatform.POP_OS
        // A leading linux token is the last fallback, so "linux mint" still maps to MINT.
        type == "linux" -> CastDevicePlatform.LINUX
        else -> null
    }
}

private val nameSeparators = Regex("[^a-z0-9]+")

private val ubuntuNames = setOf("ubuntu", "kubuntu", "lubuntu", "xubuntu", "ubuntustudio")
