#!/usr/bin/env bash
# Installs what the build needs besides Maven and a JDK: Debian's aapt (generates R.java and
# the resource table) and android-framework-res (the android.jar-like framework-res.apk that
# aapt links against). Does nothing when both are already there.
set -euo pipefail

missing=()
command -v aapt >/dev/null 2>&1 || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)

if [ ${#missing[@]} -gt 0 ]; then
    SUDO=""
    [ "$(id -u)" -eq 0 ] || SUDO="sudo"
    $SUDO apt-get update
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y --no-install-recommends "${missing[@]}"
fi
