#!/usr/bin/env bash
# aar.sh main BASEDIR BUILDDIR FRAMEWORK_RES_APK | aar.sh test BUILDDIR
set -euo pipefail
unpack() { # list-file unpack-dir classes-dir
    local list=$1 dir=$2 classes=$3 i=0 aar d jar
    rm -rf "$dir"; mkdir -p "$dir" "$classes"; : > "$dir/order.txt"
    [ -s "$list" ] || return 0
    IFS=':' read -r -a aars <<< "$(tr -d '\n' < "$list")"
    for aar in "${aars[@]}"; do
        [ -n "$aar" ] || continue
        i=$((i + 1)); d="$dir/$(printf '%02d' "$i")-$(basename "$aar" .aar)"
        mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$classes" 2>&1 | { grep -v 'excluded filename not matched' || true; } >&2; fi
        done
        echo "$d" >> "$dir/order.txt"
    done
}
has_files() { [ -d "$1" ] && [ -n "$(find "$1" -type f -print -quit)" ]; }
case "${1:-}" in
main)
    base=$2 build=$3 framework=$4
    unpack "$build/aar-order.txt" "$build/aars" "$build/classes"
    gen="$build/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
    res=(-S "$base/src/main/res"); assets=(); pkgs=()        # first -S wins: app first, then AARs
    if has_files "$base/src/main/assets"; then assets+=(-A "$base/src/main/assets"); fi
    while read -r d; do
        if has_files "$d/res"; then
            res+=(-S "$d/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
            case " ${pkgs[*]-} " in *" $pkg "*) ;; *) pkgs+=("$pkg") ;; esac
        fi
        if has_files "$d/assets"; then assets+=(-A "$d/assets"); fi
    done < "$build/aars/order.txt"
    extra=$(IFS=:; echo "${pkgs[*]-}")
    set -x
    "${AAPT:-aapt}" package -f -m --auto-add-overlay --no-version-vectors \
        -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
        -I "$framework" -J "$gen" ${extra:+--extra-packages "$extra"} -F "$build/resources.ap_" ;;
test)
    unpack "$2/test-aar-order.txt" "$2/test-aars" "$2/test-classes" ;;
*) echo "usage: $0 main BASEDIR BUILDDIR FRAMEWORK_RES_APK | test BUILDDIR" >&2; exit 2 ;;
esac
