#!/bin/bash
# Android libraries come as AARs, which Maven leaves off the class path: this unpacks their classes
# into the build's class folders and links their resources and the app's with aapt, which writes
# the R classes of every library package and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/generated-sources/r $T/classes $T/test-classes
S=(); P=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    if [ -d "$d/res" ]; then
      # aapt (v1) knows no <id name=".."/> and no android:lStar (newer than its framework-res.apk)
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
      S+=(-S "$d/res")
      P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
# Debian's framework-res.apk predates foregroundServiceType="microphone": aapt gets a copy without it
sed -E 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aar/x/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aar/x/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# the app's own R.java is a source file of the project, with its ids fixed in res/values/public.xml
[ -f "src/main/java/${app//.//}/R.java" ] && rm -f "$T/generated-sources/r/${app//.//}/R.java"
exit 0
