#!/bin/bash
# Unpacks the AARs, runs aapt (R.java + resource apk), writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target u=$PWD/target/aar/unpacked
res=() pkgs=()
[ -d src/main/res ] && res=(-S src/main/res)
[ -d src/main/assets ] && res+=(-A src/main/assets)
for f in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  d=$u/$(basename "$f" .aar) cls=$t/classes
  [[ $f == */test/* ]] && cls=$t/test-classes
  if [ ! -f "$d/.ok" ]; then
    rm -rf "$d" && mkdir -p "$d/res" "$cls" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$cls"; done
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id (name="[^"]*")\s*/>#<item type="id" \1/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    touch "$d/.ok"
  fi
  [[ $f == */main/* && -n $(ls -A "$d/res" 2>/dev/null) ]] || continue
  res+=(-S "$d/res") pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
apk=$t/resources.ap_ gen=$t/generated-sources/r
sum=$(ls -lR --time-style=full-iso src/main/AndroidManifest.xml src/main/res src/main/assets "$t/aar/main" 2>&1 | md5sum)
if [ ! -f "$apk" ] || [ "$sum" != "$(cat "$t/res.sum" 2>/dev/null)" ]; then
  rm -rf "$gen" "$apk" && mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk"
  echo "$sum" > "$t/res.sum"
fi
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.mitara.songfree\n' \
  "$PWD/src/main/AndroidManifest.xml" "$apk" > "$t/test-classes/com/android/tools/test_config.properties"
