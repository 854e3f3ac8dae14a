#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copies the AAR dependencies to target/aar: their classes go
# to target/classes (the jar keeps lga/** only), and their R classes, which an app's own build makes,
# are made by aapt and compiled into target/test-classes for the tests.
set -euo pipefail
cd target
res=() pkgs=()
for aar in aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    if [ -d "$d/res" ]; then
        # Debian's aapt reads neither the <id name="x"/> shorthand nor android:lStar.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
rm -rf r && mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -J r -F res.apk -M ../src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk
javac -nowarn -d test-classes $(find r -name R.java)
# Gives Robolectric the AARs' resources.
printf 'android_resource_apk=%s\nandroid_custom_package=lga.lib.common\n' "$PWD/res.apk" \
    > test-classes/com/android/tools/test_config.properties
