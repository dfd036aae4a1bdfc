#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does here: unpacks the AARs that Maven copied to
# target/libs (their classes into target/classes, their res for aapt; those in libs/test into
# target/test-classes), makes R and the resource package with Debian's aapt, and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=$1
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for f in "$t"/libs/test/*.aar; do
  (cd "$t/test-classes" && jar xf "$f" classes.jar && jar xf classes.jar && rm classes.jar)
done
res=()
for f in "$t"/libs/*.*; do
  n=$(basename "${f%.*}")
  if [[ $f == *.jar ]]; then
    (cd "$t/classes" && jar xf "$f")
    continue
  fi
  mkdir "$t/aar/$n"
  (cd "$t/aar/$n" && jar xf "$f")
  for j in "$t/aar/$n"/classes.jar "$t/aar/$n"/libs/*.jar; do
    [[ -f $j ]] && (cd "$t/classes" && jar xf "$j")
  done
  [[ -d $t/aar/$n/res ]] && res+=(-S "$t/aar/$n/res")
done
rm -rf "$t/classes/module-info.class" "$t/classes/META-INF/versions"

# Debian's aapt (v1) reads neither <id name=".."/> nor android:lStar, an attribute newer than its
# framework-res; lStar becomes a local attribute that keeps the R.styleable names.
find "$t/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.core.viewtree:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup

cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.drademex.app
END
