#!/bin/bash
# Android part of the Maven build (generate-sources): unpacks the AARs, compiles res/ with Debian's aapt
# into R (and the app's other holder names), turns src/main/aidl into Java, and writes Robolectric's test config.
set -euo pipefail
T=${T:-target}
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.belrobex.dixim.android.dmp.panasonic.catv
rm -rf $T/aarx $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/aarx $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl
RES_ARGS=() ; EXTRA=()
for scope in main test; do
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aarx/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      if [ $scope = main ]; then unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
      else unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'; fi
    fi
    [ $scope = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 knows neither aapt2's <id name=".."/> nor API 31's lStar
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
      RES_ARGS+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
PKGS="com.belrobex.dixim.android.dmp:com.belrobex.dixim.android.dms:com.belrobex.dixim.android.player:com.belrobex.dixim.android.activation"
for p in "${EXTRA[@]}"; do PKGS="$PKGS:$p"; done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$PKGS" -F $T/app-res.ap_ 2>&1 | grep -v "^warning" || true
test -f $T/app-res.ap_
R=$T/generated-sources/r/com/belrobex/dixim/android
# core reads the API 31 field that aapt v1 cannot make
sed -i -E 's/public static final int ColorStateListItem_lStar = ([0-9]+);/&\n        public static final int ColorStateListItem_android_lStar = \1;/' $T/generated-sources/r/androidx/core/R.java
# the app names its one resource table under several holders
holder() { sed -e "s/^package .*;/package com.belrobex.dixim.android.$2;/" -e "s/public final class R /public final class $3 /" "$R/$1/R.java" > "$R/$2/$3.java"; }
holder dmp dmp AppResources; holder dmp dmp PAppResources; holder dmp dms AppResourceIds; holder dmp player AppResourceIds
shopt -s globstar nullglob
AIDL=(src/main/aidl/**/*.aidl)
[ ${#AIDL[@]} -eq 0 ] || aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl "${AIDL[@]}"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$(realpath $T)/app-res.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
EOP
