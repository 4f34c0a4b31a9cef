#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks each AAR, puts its classes on the class path,
# runs Debian's aapt over the app's and the AARs' resources to make rs.tp.snapi.R, the libraries' R classes and
# the resource table, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() packages=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}/
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  out=$T/classes
  case "$dir" in $T/test-aars/*) out=$T/test-classes ;; esac
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ -d "$dir"res ] && [ -n "$(ls -A "$dir"res)" ]; then
    res+=(-S "${dir}res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir"AndroidManifest.xml | head -1 | cut -d'"' -f2)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" "${assets[@]}" --extra-packages "$extra" -I "$FRAMEWORK" -F $T/resources.ap_
# The pom leaves src/main/java/androidx/cardview/R.java out, and its exclude pattern matches this copy too
javac -nowarn -d $T/classes $T/generated-sources/r/androidx/cardview/R.java
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=rs.tp.snapi
PROPS
