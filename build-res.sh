#!/bin/bash
# Unpacks the AAR libraries, puts their classes on the class path and compiles all resources with aapt.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar-x $T/aapt
RES=(); PK=""
for f in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $f .aar); rm -rf $d; mkdir -p $d; unzip -q -o $f -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' $(grep -rl '<id ' $d/res || true) 2>/dev/null || true
    RES+=(-S $d/res); PK="$PK:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
# The API 29 framework-res that aapt reads has no names for the microphone and camera service types.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m -J $T/generated-sources/r -M $T/aapt/AndroidManifest.xml -S src/main/res "${RES[@]}" --auto-add-overlay \
  --extra-packages ${PK#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
P
