#!/bin/bash
# Unpacks target/aar/*.aar, runs aapt over the app's and the libraries' resources
# (R.java into target/generated-sources/r, resource table target/resources.ap_), and puts the
# libraries' classes into target/classes. Run from the project root (the pom does).
set -euo pipefail
T=target/aar
res=(); pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
mkdir -p target/classes target/generated-sources/r
for aar in "$T"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$aar")")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt (Android 10) knows neither <id name=".."/> nor android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
      -e 's# android:lStar="[^"]*"##g' {} +
    res+=(-S "$d/res")
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd target/classes && jar xf "../../$j")
  done
done
rm -rf target/classes/META-INF/MANIFEST.MF
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
