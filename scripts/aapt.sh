#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars, has Debian's aapt make R.java (the app's and each library's) and the resource apk,
# and writes the file through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/generated-sources/aapt" "$target/classes" \
    "$target/test-classes/com/android/tools"

resources=(-S src/main/res)
packages=()
for scope in main test; do
    [ "$scope" = main ] && classes="$target/classes" || classes="$target/test-classes"
    for aar in "$target"/aars/"$scope"/*/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && resources+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.cardview's R comes with the app's sources (src/main/java/androidx/cardview).
        if [ -s "$dir/R.txt" ] && [ "$package" != androidx.cardview ]; then
            packages+=("$package")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 29 \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cyrovik.dev.ye.internetspeedcounter
EOF
