#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on
# the class path (target/classes, target/test-classes), and runs Debian's aapt over the app's
# res and every AAR's res: R for the app and each library package, and target/resources.ap_.
# Also writes Robolectric's test_config.properties for binary resources.
set -e
T=target
rm -rf $T/aar-unpacked $T/assets $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/assets $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
for kind in aar aar-test; do
  out=$T/classes; [ $kind = aar-test ] && out=$T/test-classes
  for a in $T/$kind/*.aar; do
    [ -e "$a" ] || continue
    [ $kind = aar-test ] && [ -e $T/aar/$(basename "$a") ] && continue
    d=$T/aar-unpacked/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qq -o "$j" -d $out
    done
    [ $kind = aar-test ] && continue
    [ -d "$d/assets" ] && cp -r "$d"/assets/. $T/assets/
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" -A $T/assets \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.velberia.buno
P
