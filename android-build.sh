#!/bin/bash
# Runs in Maven's generate-sources phase (cwd = project dir): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), compiles the resources with aapt (R.java + resources.ap_), points
# Robolectric at them, and builds the JNI libraries into target/native.
set -euo pipefail
JDK=${1:-$(dirname $(dirname $(readlink -f $(which javac))))}
T=target
FW=/usr/share/android-framework-res/framework-res.apk
[ -f $FW ] && hash aapt unzip gcc make 2>/dev/null ||
  { echo "needs: apt-get install -y aapt android-framework-res unzip gcc make" >&2; exit 1; }
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools
res=() pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt (v1) predates three idioms of newer AARs: <id name=".."/>, re-declaring the format of an
# android: attr, and @id/x used before the @+id/x that defines it (layouts)
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
find $T/aar -path '*/res/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brinetix.sender
PROPS
if [ -d src/main/c ]; then make -s -C src/main/c OUT="$PWD/$T/native" JDK="$JDK"; fi
