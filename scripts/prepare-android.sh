#!/usr/bin/env bash
# Build step run by Maven in generate-sources: puts the AARs' classes on the class path, makes R and
# the resource apk with Debian's aapt, and copies this machine's OpenCV library as libopencv_java4.so.
# Arguments: framework-res.apk, the org.openpnp opencv jar.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
opencv_jar=$2
t=target
mkdir -p $t/classes $t/test-classes $t/aar/res $t/generated-sources/r $t/android $t/native

res_dirs=(-S src/main/res)
packages=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$t/classes
  [ -f "$t/aar/main/$name.aar" ] || dest=$t/test-classes
  work=$t/aar/res/$name
  if [ ! -d "$work" ]; then
    mkdir -p "$work"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$work" || [ $? -eq 11 ]
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]; }
    done
    # aapt v1 rejects <id name="x"/> in values, as aapt2 writes it.
    [ -d "$work/res" ] && find "$work/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  [ "$dest" = $t/classes ] || continue
  [ -d "$work/res" ] && res_dirs+=(-S "$work/res")
  pkg=$(grep -o 'package="[^"]*"' "$work/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" \
  -I "$framework" --extra-packages "$extra" -J $t/generated-sources/r -F $t/android/resources.ap_

case "$(uname -m)" in
  aarch64|arm64) arch=ARMv8 ;;
  *) arch=x86_64 ;;
esac
unzip -qoj "$opencv_jar" "nu/pattern/opencv/linux/$arch/libopencv_java490.so" -d $t/native
mv -f $t/native/libopencv_java490.so $t/native/libopencv_java4.so
