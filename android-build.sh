#!/bin/bash
# Run by Maven (process-sources): puts the AARs' classes on the class paths, makes R and the
# resource apk with aapt, writes Robolectric's test_config.properties and compiles the Kotlin code.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-classes" "$T/generated-sources/r"

extract() { # extract AAR_DIR DEST...: each AAR's classes.jar into every DEST
  for aar in "$1"/*.aar; do
    local dir=$T/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] || continue
    for dest in "${@:2}"; do unzip -q -o "$dir/classes.jar" -d "$dest"; done
  done
}
extract "$T/aar/main" "$T/classes" "$T/aar-classes"
extract "$T/aar/test" "$T/test-classes"

# Dependents before dependencies: the first -S wins.
RES=(-S src/main/res) PACKAGES=com.belnolix.churchlive
for lib in material appcompat appcompat-resources glide coordinatorlayout recyclerview transition cardview viewpager2 core; do
  RES+=(-S "$T/aar/unpacked/$lib/res")
  PACKAGES+=:$(grep -o 'package="[^"]*"' "$T/aar/unpacked/$lib/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$PACKAGES" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=belnolix.com.onlinevideostream
PROPS

# kotlin-android-extensions is built for the embeddable compiler, which kotlin-maven-plugin can't load it into.
java -cp "$(ls "$T"/kotlinc/*.jar | tr '\n' :)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 11 -Xskip-metadata-version-check \
  -classpath "$T/aar-classes:$(cat "$T/compile-classpath.txt")" \
  -Xplugin="$(ls "$T"/kotlinc-plugin/*.jar)" \
  -P "plugin:org.jetbrains.kotlin.android:package=belnolix.com.onlinevideostream,plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  -d "$T/classes" src/main/java "$T/generated-sources/r" stubs
