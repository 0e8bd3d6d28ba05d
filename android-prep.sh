#!/bin/sh
# Does what the Android Gradle plugin would: Capacitor from npm, AAR classes onto the class path, R.java,
# and a binary resource APK + test_config.properties for Robolectric. Run by Maven (generate-sources).
set -eu
[ -d node_modules/@capacitor/android ] || npm ci --silent --no-audit --no-fund
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk   # Debian: aapt + android-framework-res (API 29)
# Nothing to redo when no resource, asset, manifest or library changed since the last run
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars $T/aars-test -newer $T/resources.ap_ 2>/dev/null | head -n 1)" ]; then exit 0; fi
rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/classes $T/test-classes $T/generated-sources/r

ressets="-S src/main/res -S $CAP/res"; pkgs=com.getcapacitor.android
for f in $T/aars/*.aar $T/aars-test/*.aar; do
  [ -f $f ] || continue
  d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  case $f in $T/aars-test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $out; fi; done
  if [ -d $d/res ]; then ressets="$ressets -S $d/res"; fi
  # R.java for every library whose classes use R (non-empty R.txt); package name from its manifest
  if [ -s $d/R.txt ]; then pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
# aapt v1 fixes in the unpacked copies: <id name=".."/> (AAPT2-only) -> <item type="id" .../>; android:lStar
# (API 31, framework-res is API 29) -> a local attr that keeps R.styleable.ColorStateListItem_android_lStar.
grep -rlE 'android:lStar|<id name=' $T/aar/*/res | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|'

aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml \
  $ressets -A src/main/assets -A $CAP/assets --extra-packages $pkgs \
  -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralvabex.dustogo
P
