#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project root, after
# copy-dependencies has put the AARs into target/aar. Maven cannot use AARs itself, so this
# unpacks their classes, hands their resources to aapt and writes what Robolectric reads.
set -euo pipefail

root=$(pwd)
target=$root/target
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$(basename "$aar" .aar)
    mkdir -p "$dir"
    # jar comes with the JDK; unzip may not be installed.
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    # Each library with resources needs its own R (RecyclerView inflated from XML reads it).
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=()
if [ ${#packages[@]} -gt 0 ]; then
    extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
if [ -d src/main/assets ]; then
    assets=(-A src/main/assets)
fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" "${extra[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/bestcoverjfla.ap_"

# Robolectric's binary resource mode finds the app through this file on the test classpath.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/bestcoverjfla.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.daltalix.bestcoverjfla
PROPS
