#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies that Maven copied to target/archives, puts their classes
# on the class path (target/classes), and runs Debian's aapt over the app's and their resources:
# it writes R.java for every package and the binary resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/apklib $t/generated-sources/r
mkdir -p $t/aar $t/apklib/pulltorefresh $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
packages=()
resdirs=()
for a in $t/archives/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# pull-to-refresh ships as sources and resources; its WebView classes need the removed FloatMath
unzip -q -o $t/archives/library-*.apklib -d $t/apklib/pulltorefresh
rm -f $t/apklib/pulltorefresh/src/com/handmark/pulltorefresh/library/PullToRefreshWebView*.java \
      $t/apklib/pulltorefresh/src/com/handmark/pulltorefresh/library/extras/PullToRefreshWebView2.java
resdirs+=(-S $t/apklib/pulltorefresh/res)
packages+=(com.handmark.pulltorefresh.library)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.apk
# the manifest too, so that Robolectric registers the receivers it declares
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(pwd)/$t/resources.apk" "$(pwd)/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
